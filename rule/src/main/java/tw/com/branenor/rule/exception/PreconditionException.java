package tw.com.branenor.rule.exception;

import tw.com.branenor.commons.message.MessageSupplier;

/**
 * Checked, so callers must handle unmet preconditions; the message is the collected messages.
 */
public class PreconditionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PreconditionException(MessageSupplier messages) {
    super(messages.get());
  }

}
