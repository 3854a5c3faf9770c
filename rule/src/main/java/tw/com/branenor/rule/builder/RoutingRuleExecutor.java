package tw.com.branenor.rule.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.enums.RuleCacheStrategy;
import tw.com.branenor.rule.exception.PreconditionException;
import tw.com.branenor.rule.exception.RuleCompileException;
import tw.com.branenor.rule.function.AfterCompile;
import tw.com.branenor.rule.function.BeforeCompile;

/**
 * 當用戶端需要在同個應用程式中使用不同的 {@link RuleExecutor}, 可以透過 {@link RoutingRuleExecutor} 來設置多個規則執行器, 接著透過
 * {@link #setDefaultTargetExecutor(RuleExecutor)} 和 {@link #setTargetExecutors(Map)} 來設置使用哪個規則執行器
 * 及其 key 配對(使用 {@link RuleExecutorContextHolder} 來指定).
 * <p>
 * 每次呼叫都會依當下的 lookup key 決定交由哪個規則執行器執行.
 * <p>
 * 若無法判斷要使用哪個規則執行器時, 會使用預設(default)的 {@link RuleExecutor}, 所以使用 {@link RoutingRuleExecutor} 時必需確保後台伺服器
 * 至少會有一個可用的 {@link RuleExecutor}.
 * 
 * @see tw.com.branenor.rule.builder.RuleExecutorContextHolder
 */
public class RoutingRuleExecutor implements RuleExecutor, InitializingBean, ApplicationContextAware {
  private ApplicationContext applicationContext;
  /**
   * This holds the raw value, a RuleExecutor or a bean-name String. It is resolved into
   * resolvedDefaultExecutor by afterPropertiesSet.
   */
  private Object defaultTargetExecutor;
  /**
   * The raw map values are resolved into resolvedExecutors once in afterPropertiesSet. Later
   * changes to this map have no effect until that method runs again.
   */
  private Map<Object, Object> targetExecutors;
  private boolean lenientFallback = true;
  private Map<Object, RuleExecutor> resolvedExecutors;
  private RuleExecutor resolvedDefaultExecutor;
  private final Supplier<Object> currentLookupKeySupplier;

  /**
   * The supplier is called on every delegated call, and its result must equal a key in
   * targetExecutors.
   */
  public RoutingRuleExecutor(final Supplier<Object> currentLookupKeySupplier) {
    this.currentLookupKeySupplier = Objects.requireNonNull(currentLookupKeySupplier);
  }

  /**
   * The default key is the thread's Class from RuleExecutorContextHolder. When none is set the key
   * is null, which always falls back to the default executor.
   */
  public RoutingRuleExecutor() {
    this(() -> RuleExecutorContextHolder.getExecutor().orElse(null));
  }

  /**
   * Each call re-routes, and the target is returned rather than this router, so chained calls go
   * straight to that target. If the key changes between rules(...) and execute(), the two calls
   * reach different executors.
   */
  @Override
  public RuleExecutor rules(RuleSet ruleSet) {
    return determineTargetExecutor()
        .rules(ruleSet);
  }

  @Override
  public RuleExecutor factors(FactorSet factorSet) {
    return determineTargetExecutor()
        .factors(factorSet);
  }

  @Override
  public RuleExecutionResults execute() throws ConfigurationException, PreconditionException, RuleExecutionException {
    return determineTargetExecutor()
        .execute();
  }

  /**
   * 當無法透過 Key 找到對應的 {@link RuleExecutor} 時, 是否使用預設的規則執行器 {@link #defaultTargetExecutor}
   * 
   * @param lenientFallback 預設為 {@code true}
   */
  public void setLenientFallback(boolean lenientFallback) {
    this.lenientFallback = lenientFallback;
  }

  /**
   * This requires afterPropertiesSet to have run, because resolvedExecutors is null before it. An
   * unmapped key uses the default only when lenientFallback is true. A null key always uses the
   * default. With no default, an IllegalStateException is thrown.
   */
  protected RuleExecutor determineTargetExecutor() {
    Object lookupKey = currentLookupKeySupplier.get();
    RuleExecutor executor = this.resolvedExecutors.get(lookupKey);

    if (executor == null && (this.lenientFallback || lookupKey == null)) {
      executor = this.resolvedDefaultExecutor;
    }

    if (executor == null) {
      throw new IllegalStateException("Cannot determine target " + RuleExecutor.class.getSimpleName() + " for lookup key [" + lookupKey + "]");
    }
    return executor;
  }

  /**
   * 指定預設的 {@link RuleExecutor}
   * <p>
   * 當 lookup key 找不到對應的規則執行器時, 會使用此規則執行器
   * 
   * @param defaultTargetBuilder the default target executor object
   * @see #setTargetExecutors(Map)
   */
  public void setDefaultTargetExecutor(RuleExecutor defaultTargetBuilder) {
    this.defaultTargetExecutor = defaultTargetBuilder;
  }

  /**
   * 指定 key 值與規則執行器的配對, 這些配對值如果想要對應到 {@link RuleExecutorContextHolder} 來指定關聯, key 只需傳入規則執行器的 Class 即可.
   * <p>
   * 值只接受 {@link String} (bean 名稱) 或 {@link RuleExecutor} 型態.
   * 
   * @param targetExecutors a Map with the lookup key as key as the
   *        {@link RuleExecutor} or String bean name
   *        as value. If there's a need to support other types
   *        as values, subclass this routing executor and override {@link #resolveSpecifiedExecutor(Object)}
   * @see #determineTargetExecutor()
   * @see #resolveSpecifiedExecutor(Object)
   */
  public void setTargetExecutors(Map<Object, Object> targetExecutors) {
    this.targetExecutors = targetExecutors;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // An empty map is accepted; every call then goes to the default executor.
    if (this.targetExecutors == null) {
      throw new IllegalArgumentException("Property 'targetExecutors' is required");
    }
    this.resolvedExecutors = new HashMap<>(this.targetExecutors.size());
    for (Map.Entry<Object, Object> entry : this.targetExecutors.entrySet()) {
      // String values are looked up in the context. Spring calls setApplicationContext before
      // afterPropertiesSet, so applicationContext is set by this point.
      this.resolvedExecutors.put(entry.getKey(), resolveSpecifiedExecutor(entry.getValue()));
    }
    // The default is optional. Without it, a null or unmapped key throws.
    if (this.defaultTargetExecutor != null) {
      this.resolvedDefaultExecutor = resolveSpecifiedExecutor(this.defaultTargetExecutor);
    }
  }

  /**
   * Resolve the specified executor object into a RuleExecutor instance.
   * <p>
   * The default implementation handles RuleExecutor instances and RuleExecutor names (to be resolved from the Spring ApplicationContext).
   * Can be overridden in subclasses to support other executor types.
   *
   * @param executor the executor object as specified in the targetExecutors map
   * @return the resolved RuleExecutor
   * @throws IllegalArgumentException in case of an unsupported executor type
   */
  protected RuleExecutor resolveSpecifiedExecutor(Object executor) {
    // Any other value type throws IllegalArgumentException, which fails bean initialisation.
    if (executor instanceof RuleExecutor) {
      return (RuleExecutor) executor;
    } else if (executor instanceof String) {
      return applicationContext.getBean((String) executor, RuleExecutor.class);
    } else {
      throw new IllegalArgumentException("Illegal executor value - only [" + RuleExecutor.class.getName() + "] and String supported: " + executor);
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public RuleExecutor ruleExecutionContainer(RuleExecutionContainer ruleExecutionContainer) {
    return determineTargetExecutor()
        .ruleExecutionContainer(ruleExecutionContainer);
  }

  @Override
  public RuleExecutor strategy(RuleCacheStrategy strategy) {
    return determineTargetExecutor()
        .strategy(strategy);
  }

  @Override
  public RuleExecutor compile() throws RuleCompileException {
    return determineTargetExecutor()
        .compile();
  }

  @Override
  public RuleExecutionContainer getRuleExecutionContainer() {
    return determineTargetExecutor()
        .getRuleExecutionContainer();
  }

  @Override
  public RuleExecutor ignoreEmptyRule(boolean ignoreEmptyRule) {
    return determineTargetExecutor()
        .ignoreEmptyRule(ignoreEmptyRule);
  }

  @Override
  public RuleExecutor base(String base) {
    return determineTargetExecutor()
        .base(base);
  }

  @Override
  public RuleExecutionContainer createRuleExecutionContainer() throws ConfigurationException {
    return determineTargetExecutor()
        .createRuleExecutionContainer();
  }

  @Override
  public RuleExecutor beforeCompile(BeforeCompile beforeCompile) {
    return determineTargetExecutor()
        .beforeCompile(beforeCompile);
  }

  @Override
  public RuleExecutor afterCompile(AfterCompile afterCompile) {
    return determineTargetExecutor()
        .afterCompile(afterCompile);
  }

}
