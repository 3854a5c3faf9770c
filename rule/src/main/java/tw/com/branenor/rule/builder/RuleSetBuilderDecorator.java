/*
 * Forwards every rule-set builder call to the builder bean injected under the default builder
 * name. Subclasses override single methods to change behaviour. The fluent setters pass their
 * argument on and return this decorator, not the underlying builder's result, so a chained call
 * keeps going through any overrides. Configuration set here ends up on the injected builder, and
 * build() returns that builder's result unchanged.
 */
package tw.com.branenor.rule.builder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;

/**
 * 規則集建構器的裝飾器, 所有呼叫都會委派給名為 {@link RuleSetBuilder#DEFAULT_BUILDER_BEAN_NAME} 的底層
 * {@link #ruleSetBuilder}. 子類別可覆寫個別方法以裝飾其行為.
 * 
 * @param <ID> 該 {@link RuleSetBuilder} 的主鍵, 這裡限定為可序列化 {@link Serializable}
 */
@SuppressFBWarnings({"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"})
public class RuleSetBuilderDecorator<ID extends Serializable> implements RuleSetBuilder<ID> {

  // Spring resolves this by the qualifier DEFAULT_BUILDER_BEAN_NAME. An instance created outside
  // Spring leaves it null, and every call then fails.
  @Qualifier(value = DEFAULT_BUILDER_BEAN_NAME)
  @Autowired
  private RuleSetBuilder<ID> ruleSetBuilder;

  // Lets subclasses reach the target directly, bypassing their own overrides.
  protected RuleSetBuilder<ID> getUnderlyingRuleSetBuilder() {
    return this.ruleSetBuilder;
  }

  @Override
  public RuleSet build(final String revisionType, final Collection<String> ruleRepositoryCodes) {
    // The RuleSet comes straight from the underlying builder, so settings applied earlier through
    // the setters take effect here.
    return this.ruleSetBuilder.build(revisionType, ruleRepositoryCodes);
  }

  @Override
  public RuleSet build(final String revisionType, final String... ruleRepositoryCodes) {
    return this.ruleSetBuilder.build(revisionType, ruleRepositoryCodes);
  }

  @Override
  public RuleSetBuilder<ID> imports(final List<Class<?>> imports) {
    // The underlying builder's return value is dropped, and the chain continues on this decorator.
    this.ruleSetBuilder.imports(imports);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> declares(final Map<String, String> declares) {
    this.ruleSetBuilder.declares(declares);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> versionTime(final LocalDateTime versionTime) {
    // The deprecated setter is still forwarded as is. It is not redirected to revisionTime.
    this.ruleSetBuilder.versionTime(versionTime);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> revision(final String revision) {
    this.ruleSetBuilder.revision(revision);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> contentDecorator(final Function<String, String> contentDecorator) {
    this.ruleSetBuilder.contentDecorator(contentDecorator);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> fireSequence(final Comparator<RuleResource> fireSequence) {
    this.ruleSetBuilder.fireSequence(fireSequence);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> enableRecursionRule(final boolean enabled) {
    this.ruleSetBuilder.enableRecursionRule(enabled);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> group(final boolean isGroup) {
    this.ruleSetBuilder.group(isGroup);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> decorate(boolean decorate) {
    this.ruleSetBuilder.decorate(decorate);
    return this;
  }

  @Override
  public RuleSetBuilder<ID> revisionTime(LocalDateTime revisionTime) {
    this.ruleSetBuilder.revisionTime(revisionTime);
    return this;
  }

}
