// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules.admin;

public class RuleExecutionSetDeregistrationException extends Exception {

  public RuleExecutionSetDeregistrationException(String message) {
    super(message);
  }

  public RuleExecutionSetDeregistrationException(String message, Exception cause) {
    super(message, cause);
  }

}
