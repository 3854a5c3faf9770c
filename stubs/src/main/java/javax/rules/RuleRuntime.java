// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules;

import java.util.Map;

public interface RuleRuntime {

  int STATEFUL_SESSION_TYPE = 0;

  RuleSession createRuleSession(String uri, Map properties, int ruleSessionType)
      throws RuleSessionTypeUnsupportedException, RuleSessionCreateException, RuleExecutionSetNotFoundException;

}
