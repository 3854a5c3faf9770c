// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules;

public class RuleSessionCreateException extends Exception {

  public RuleSessionCreateException(String message) {
    super(message);
  }

  public RuleSessionCreateException(String message, Exception cause) {
    super(message, cause);
  }

}
