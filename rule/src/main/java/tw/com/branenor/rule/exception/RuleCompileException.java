/*
 * Unchecked exception for rule compilation failures; each constructor passes straight to the
 * matching RuntimeException one.
 */
package tw.com.branenor.rule.exception;

public class RuleCompileException extends RuntimeException {

  private static final long serialVersionUID = -3574698616671250413L;

  public RuleCompileException() {
    super();
  }

  /**
   * Lets a caller turn off recording of suppressed exceptions and capture of the stack trace.
   */
  public RuleCompileException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public RuleCompileException(String message, Throwable cause) {
    super(message, cause);
  }

  public RuleCompileException(String message) {
    super(message);
  }

  public RuleCompileException(Throwable cause) {
    super(cause);
  }

}
