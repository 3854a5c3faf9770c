/*
 * A RuleSet that also carries a Drools AgendaFilter; every constructor funnels into the
 * two-argument one, defaulting to a new HashSet of rules and a new RuleLogger.
 */
package tw.com.branenor.rule.drools.base;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import org.kie.api.runtime.rule.AgendaFilter;

import tw.com.branenor.rule.base.RuleLogger;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;

public class DroolsRuleSet extends RuleSet {

  /**
   * Null until setAgendaFilter is called; DroolsRuleExecutionContainer copies it once at
   * construction, so setting it afterwards does not reach an existing container.
   */
  private AgendaFilter agendaFilter;

  public DroolsRuleSet(int initialRuleCapacity) {
    this(new HashSet<>(initialRuleCapacity), new RuleLogger());
  }

  public DroolsRuleSet() {
    this(new HashSet<>(), new RuleLogger());
  }

  public DroolsRuleSet(Collection<RuleResource> rules) {
    this(rules, new RuleLogger());
  }

  public DroolsRuleSet(RuleLogger ruleLogger) {
    this(new HashSet<>(), ruleLogger);
  }

  public DroolsRuleSet(Collection<RuleResource> rules, RuleLogger ruleLogger) {
    super(Objects.requireNonNull(rules, "rules"), ruleLogger);
  }

  public AgendaFilter getAgendaFilter() {
    return agendaFilter;
  }

  public void setAgendaFilter(AgendaFilter agendaFilter) {
    this.agendaFilter = agendaFilter;
  }

}
