/*
 * Wraps an optional KIE container together with values taken from a rule set at construction: an
 * enabled-resource view, the agenda filter when the set is a DroolsRuleSet, the rule logger and
 * the rule count. Every KieContainer method except dispose delegates through tryOrElseThrow, so a
 * call fails with a RuntimeException when no container is present. combine merges another
 * container's enabled pattern and count into this one. dispose reaches the delegate only when one
 * exists.
 */
package tw.com.branenor.rule.drools.base;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.Results;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.runtime.Environment;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.KieSessionConfiguration;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.api.runtime.rule.AgendaFilter;

import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.base.RuleLogger;
import tw.com.branenor.rule.base.RuleResourceEnabled;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.base.RuleSetEnabled;
import tw.com.branenor.rule.drools.builder.DroolsCacheStrategy;

public class DroolsRuleExecutionContainer implements RuleExecutionContainer, KieContainer {

  /**
   * Empty when no KieContainer was built; the constructor accepts an empty Optional, so the
   * failure comes later, from each delegating call rather than from construction.
   */
  private final Optional<KieContainer> kieContainer;
  private final RuleResourceEnabled ruleResourceEnabled;
  /**
   * Not final because it is assigned only in one branch of the constructor, which stays null for
   * any rule set that is not a DroolsRuleSet.
   */
  private AgendaFilter agendaFilter;
  private final RuleLogger ruleLogger;
  /**
   * Starts as the rule set's size and is increased by combine, so after merging it counts the
   * rules of every combined container, not only the wrapped one.
   */
  private int size;
  /**
   * Stored as given, possibly null, and only exposed through getDroolsCacheStrategy.
   */
  private DroolsCacheStrategy droolsCacheStrategy;

  /**
   * @param kieContainer the {@link KieContainer} of this execution
   * @param ruleSet the original {@link RuleSet} of the {@link KieContainer}
   * @param droolsCacheStrategy the {@link DroolsCacheStrategy} used build {@link KieContainer}
   */
  public DroolsRuleExecutionContainer(Optional<KieContainer> kieContainer, RuleSet ruleSet, DroolsCacheStrategy droolsCacheStrategy) {
    // Only the Optional itself must be non-null; an empty Optional is allowed and later turns
    // every delegating method into a thrown exception.
    this.kieContainer = Objects.requireNonNull(kieContainer, "kieContainer");
    Objects.requireNonNull(ruleSet, "ruleSet");
    // The view is created once here and is later widened in place by combine.
    this.ruleResourceEnabled = new RuleSetEnabled(ruleSet);
    // Agenda filters exist only on DroolsRuleSet, so any other RuleSet leaves agendaFilter null.
    if (ruleSet instanceof DroolsRuleSet) {
      this.agendaFilter = ((DroolsRuleSet) ruleSet).getAgendaFilter();
    }
    this.ruleLogger = ruleSet.getRuleLogger();
    // A snapshot of the count: rules added to the set after construction do not change size.
    this.size = ruleSet.size();
    this.droolsCacheStrategy = droolsCacheStrategy;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public RuleResourceEnabled getRuleResourceEnabled() {
    return ruleResourceEnabled;
  }

  /**
   * Null when the source rule set was not a DroolsRuleSet or had no filter set on it.
   */
  public AgendaFilter getAgendaFilter() {
    return agendaFilter;
  }

  public RuleLogger getRuleLogger() {
    return ruleLogger;
  }

  @Override
  public ReleaseId getReleaseId() {
    // Each KieContainer method from here on delegates through tryOrElseThrow, passing either a
    // method reference or a lambda that forwards its own arguments unchanged.
    return tryOrElseThrow(KieContainer::getReleaseId);
  }

  @Override
  public Results verify() {
    return tryOrElseThrow(KieContainer::verify);
  }

  @Override
  public Results verify(String... kBaseNames) {
    return tryOrElseThrow(k -> k.verify(kBaseNames));
  }

  @Override
  public Results updateToVersion(ReleaseId version) {
    return tryOrElseThrow(k -> k.updateToVersion(version));
  }

  @Override
  public Collection<String> getKieBaseNames() {
    return tryOrElseThrow(KieContainer::getKieBaseNames);
  }

  @Override
  public Collection<String> getKieSessionNamesInKieBase(String kBaseName) {
    return tryOrElseThrow(k -> k.getKieSessionNamesInKieBase(kBaseName));
  }

  @Override
  public KieBase getKieBase() {
    return tryOrElseThrow(KieContainer::getKieBase);
  }

  @Override
  public KieBase getKieBase(String kBaseName) {
    return tryOrElseThrow(k -> k.getKieBase(kBaseName));
  }

  @Override
  public KieBase newKieBase(KieBaseConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieBase(conf));
  }

  @Override
  public KieBase newKieBase(String kBaseName, KieBaseConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieBase(kBaseName, conf));
  }

  @Override
  public KieSession newKieSession() {
    return tryOrElseThrow(KieContainer::newKieSession);
  }

  @Override
  public KieSession newKieSession(KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieSession(conf));
  }

  @Override
  public KieSession newKieSession(Environment environment) {
    return tryOrElseThrow(k -> k.newKieSession(environment));
  }

  @Override
  public KieSession newKieSession(Environment environment, KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieSession(environment, conf));
  }

  @Override
  public KieSession newKieSession(String kSessionName) {
    return tryOrElseThrow(k -> k.newKieSession(kSessionName));
  }

  @Override
  public KieSession newKieSession(String kSessionName, Environment environment) {
    return tryOrElseThrow(k -> k.newKieSession(kSessionName, environment));
  }

  @Override
  public KieSession newKieSession(String kSessionName, KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieSession(kSessionName, conf));
  }

  @Override
  public KieSession newKieSession(String kSessionName, Environment environment, KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newKieSession(kSessionName, environment, conf));
  }

  @Override
  public StatelessKieSession newStatelessKieSession() {
    return tryOrElseThrow(KieContainer::newStatelessKieSession);
  }

  @Override
  public StatelessKieSession newStatelessKieSession(KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newStatelessKieSession(conf));
  }

  @Override
  public StatelessKieSession newStatelessKieSession(String kSessionName) {
    return tryOrElseThrow(k -> k.newStatelessKieSession(kSessionName));
  }

  @Override
  public StatelessKieSession newStatelessKieSession(String kSessionName, KieSessionConfiguration conf) {
    return tryOrElseThrow(k -> k.newStatelessKieSession(kSessionName, conf));
  }

  @Override
  public ClassLoader getClassLoader() {
    return tryOrElseThrow(KieContainer::getClassLoader);
  }

  /**
   * Feeds the other container's enabled pattern into this container's RuleResourceEnabled and adds
   * its size, e.g. sizes 3 and 2 give 5. The other container's KieContainer, agenda filter and
   * logger are not taken over, and this same instance is returned.
   */
  public RuleExecutionContainer combine(RuleExecutionContainer ruleExecutionContainer) {
    getRuleResourceEnabled().combine(ruleExecutionContainer.getRuleResourceEnabled().pattern());
    this.size += ruleExecutionContainer.size();
    return this;
  }

  @Override
  public KieBaseModel getKieBaseModel(String kBaseName) {
    return tryOrElseThrow(k -> k.getKieBaseModel(kBaseName));
  }

  @Override
  public KieSessionConfiguration getKieSessionConfiguration() {
    return tryOrElseThrow(KieContainer::getKieSessionConfiguration);
  }

  @Override
  public KieSessionConfiguration getKieSessionConfiguration(String kSessionName) {
    return tryOrElseThrow(k -> k.getKieSessionConfiguration(kSessionName));
  }

  @Override
  public KieSessionModel getKieSessionModel(String kSessionName) {
    return tryOrElseThrow(k -> k.getKieSessionModel(kSessionName));
  }

  // an absent KieContainer means no rules were loaded
  private <T> T tryOrElseThrow(Function<? super KieContainer, ? extends T> mapper) {
    // Only an absent container throws; a null from the delegate is returned as it is.
    return mapper.apply(kieContainer
        .orElseThrow(() -> new RuntimeException("Rule size is zero.")));
  }

  @Override
  public void dispose() {
    // Unlike the delegating methods, dispose with no container does nothing instead of throwing.
    kieContainer.ifPresent(KieContainer::dispose);
  }

  public DroolsCacheStrategy getDroolsCacheStrategy() {
    return droolsCacheStrategy;
  }

}
