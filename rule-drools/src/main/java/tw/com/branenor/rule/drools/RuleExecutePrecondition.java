/*
 * Records one validation message through the inherited add when both the rule set and the KIE
 * container are null; if either one is present, no message is added.
 */
package tw.com.branenor.rule.drools;

import org.kie.api.runtime.KieContainer;

import tw.com.branenor.commons.message.MessageSupplier;
import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleSet;

public class RuleExecutePrecondition extends MessageSupplier {

  public RuleExecutePrecondition(RuleSet rules, FactorSet factors, KieContainer kieContainer) {
    if (rules == null && kieContainer == null) {
      add(RuleSet.class.getSimpleName() + " and " + RuleExecutionContainer.class.getSimpleName() + " must not be null at the same time!");
    }
  }

}
