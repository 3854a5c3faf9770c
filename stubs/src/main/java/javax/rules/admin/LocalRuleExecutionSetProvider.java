// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules.admin;

import java.io.InputStream;
import java.util.Map;

public interface LocalRuleExecutionSetProvider {

  RuleExecutionSet createRuleExecutionSet(InputStream source, Map properties) throws RuleExecutionSetCreateException;

}
