/*
 * A collection of rule resources together with a logger that derived sets share. Resources sit in
 * a HashSet by default, so their order is unspecified until sorted replaces the storage with a
 * list. combiningRules merges the resources into a HugeRule under a generated or supplied resource
 * code, and disposeContent clears the text of every resource.
 */
package tw.com.branenor.rule.base;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tw.com.branenor.commons.adapter.CollectionAdapter;

public class RuleSet extends CollectionAdapter<RuleResource> implements Serializable {

  private RuleLogger ruleLogger;

  public RuleSet(int initialRuleCapacity) {
    this(new HashSet<>(initialRuleCapacity), new RuleLogger());
  }

  public RuleSet() {
    this(new HashSet<>(), new RuleLogger());
  }

  public RuleSet(Collection<RuleResource> rules) {
    this(rules, new RuleLogger());
  }

  public RuleSet(RuleLogger ruleLogger) {
    this(new HashSet<>(), ruleLogger);
  }

  public RuleSet(Collection<RuleResource> rules, RuleLogger ruleLogger) {
    super(Objects.requireNonNull(rules, "rules"));
    this.ruleLogger = Objects.requireNonNull(ruleLogger);
  }

  /**
   * Changes this set in place and returns it rather than a copy.
   */
  public RuleSet sorted(Comparator<? super RuleResource> comparator) {
    super.bag = super.bag.stream()
        .sorted(Objects.requireNonNull(comparator))
        .collect(Collectors.toList());

    return this;
  }

  public RuleLogger getRuleLogger() {
    return ruleLogger;
  }

  public void setRuleLogger(RuleLogger ruleLogger) {
    this.ruleLogger = ruleLogger;
  }

  public RuleSet combiningRules() {
    // Each call draws a fresh random UUID for the resource code.
    return this.combiningRules(UUID.randomUUID()::toString);
  }

  public RuleSet combiningRules(Supplier<String> resourceCodeSupplier) {
    // An empty set is returned as itself, because HugeRule rejects empty input.
    if (this.isEmpty()) {
      return this;
    }
    return new HugeRule(resourceCodeSupplier, this);
  }

  public RuleSet disposeContent() {
    // Sets every resource's content to null, so later getRules or getResources calls on them throw
    // NullPointerException.
    this.stream().forEach(RuleResource::dispose);
    return this;
  }

}
