// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules.admin;

import java.util.Map;

public interface RuleAdministrator {

  LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map properties);

  void registerRuleExecutionSet(String bindUri, RuleExecutionSet set, Map properties) throws RuleExecutionSetRegisterException;

  void deregisterRuleExecutionSet(String bindUri, Map properties) throws RuleExecutionSetDeregistrationException;

}
