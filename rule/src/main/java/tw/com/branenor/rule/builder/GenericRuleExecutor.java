/*
 * Runs a rule set against a set of facts through a JSR-94 (javax.rules) provider looked up by the
 * URI given to the constructor. rules() and factors() store their arguments on the instance, and
 * execute() reads them, so rules() must be called before execute(). execute() proceeds in this
 * order: subclass precondition hook, provider lookup, session globals from the subclass,
 * registration of one execution set built from all rule resources, a stateful session fed with the
 * facts, firing, and then cleanup in finally. Calls that belong to the Drools executor throw
 * UnsupportedOperationException here.
 */
package tw.com.branenor.rule.builder;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatefulRuleSession;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.event.EventPublisher;
import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.base.RuleSetEnabled;
import tw.com.branenor.rule.enums.RuleCacheStrategy;
import tw.com.branenor.rule.exception.PreconditionException;
import tw.com.branenor.rule.exception.RuleCompileException;
import tw.com.branenor.rule.function.AfterCompile;
import tw.com.branenor.rule.function.BeforeCompile;

/**
 * 規則引擎執行器, 透過給予之 {@link RuleSet} 與 事實 {@link FactorSet}, 規則引擎執行器會將事實插入至記憶體中執行.
 * <p>
 * 執行完結束後會產出一個結果物件 {@link RuleExecutionResults}，包含: 規則的 logger, 事件號召 {@link EventPublisher}
 * 
 */
public abstract class GenericRuleExecutor implements RuleExecutor, ApplicationContextAware {
  /**
   * Replaced at the start of every execute() call, because the decorator wraps the rule logger of
   * whichever rule set is current at that moment.
   */
  protected Logger log;
  /**
   * Injected by Spring. It is handed to each execution's EventPublisher.
   */
  protected ApplicationContext context;
  /**
   * Fixed at construction. execute() passes it to RuleServiceProviderManager to pick the provider.
   */
  private final String ruleServiceProviderURI;

  protected RuleSet rules;
  protected FactorSet factors;
  protected boolean ignoreEmptyRule;

  public GenericRuleExecutor(final String ruleServiceProviderURI) {
    this.ruleServiceProviderURI = ruleServiceProviderURI;
  }

  @Override
  public GenericRuleExecutor rules(final RuleSet rules) {
    // Only the rule set is null-checked. A null fact set passes here and fails later, inside
    // execute's try block, where it becomes a RuleExecutionException.
    this.rules = Objects.requireNonNull(rules, RuleSet.class.getSimpleName() + " must not be null");
    return this;
  }

  @Override
  public GenericRuleExecutor factors(final FactorSet factors) {
    // Not validated. If no facts are set, the fact loop in execute() throws, and that error is
    // wrapped as a RuleExecutionException.
    this.factors = factors;
    return this;
  }

  /**
   * 用來做規則執行的預處理，包含:
   * 
   * <li>判斷指定執行規則的前置條件滿足了沒，在執行前檢測</li>
   * 
   */
  protected abstract void beforeBuild() throws PreconditionException;

  @Override
  public RuleExecutionResults execute() throws PreconditionException, ConfigurationException, RuleExecutionException {
    // Built before beforeBuild() so that the hook can already log through the decorated logger. A
    // null rule set fails here with NullPointerException.
    this.log = new Slf4jLoggerDecorator(LoggerFactory.getLogger(this.getClass()), rules.getRuleLogger());

    // Runs outside the try block, so a PreconditionException reaches the caller unwrapped and no
    // provider work is started.
    beforeBuild();

    // Also outside the try block: an unknown URI surfaces as the ConfigurationException declared
    // by the JSR-94 API.
    final RuleServiceProvider ruleServiceProvider = RuleServiceProviderManager.getRuleServiceProvider(ruleServiceProviderURI);

    final EventPublisher publisher = new EventPublisher(this.context);
    // The publisher is created per call and returned in the results, so anything the rules publish
    // through the globals reaches the caller.
    final Map<String, Object> globalList = getGlobalList(publisher);

    log.debug("begin execute rule.");
    StatefulRuleSession session = null;
    // Set only after registration succeeds, so finally deregisters only an execution set that
    // actually exists.
    String registeredCode = null;
    try {
      final RuleAdministrator ruleAdministrator = ruleServiceProvider.getRuleAdministrator();
      // No provider-specific properties are passed. The same holds for the execution-set and
      // registration calls below.
      final LocalRuleExecutionSetProvider ruleExecutionSetProvider = ruleAdministrator.getLocalRuleExecutionSetProvider(null);
      final RuleRuntime ruleRuntime = ruleServiceProvider.getRuleRuntime();

      // A fresh random binding URI per call keeps each execution's rule execution set apart from
      // other executions; it is deregistered once the session is released.
      final String sessionCode = UUID.randomUUID().toString();

      // Yields one resource stream per rule, in the rule set's iteration order, which is the order
      // the streams are concatenated below.
      final List<InputStream> ruleStream = rules.stream().map(rule -> {

        log.debug("register rule '{}'", rule.getResourceCode());

        return rule.getResources();

      }).collect(Collectors.toList());

      // 所有規則資源串接成單一輸入流後註冊為同一個規則執行集
      final RuleExecutionSet ruleExecutionSet = ruleExecutionSetProvider.createRuleExecutionSet(new SequenceInputStream(Collections.enumeration(ruleStream)), null);

      // Registered under the per-call UUID, which is also the URI the session is created from.
      ruleAdministrator.registerRuleExecutionSet(sessionCode, ruleExecutionSet, null);
      registeredCode = sessionCode;
      log.debug("register rules with session id \"{}\" finished.", sessionCode);

      // The global map is passed as the session properties. The cast relies on the
      // STATEFUL_SESSION_TYPE request.
      session = (StatefulRuleSession) ruleRuntime.createRuleSession(sessionCode, globalList, RuleRuntime.STATEFUL_SESSION_TYPE);

      for (final Object factor : factors) {
        session.addObject(factor);
      }
      // As in the Drools executor, the enabled pattern lets only this set's rules fire.
      session.addObject(new RuleSetEnabled(rules));
      log.debug("factors insert to working memory.");

      log.debug("begin fire rules \"{}\" !");
      session.executeRules();
      log.debug("fire rules finished !");
    } catch (final Exception e) {
      // Any failure inside the try, checked or not, is rethrown as a RuleExecutionException with
      // the original as its cause.
      throw new RuleExecutionException(e.getMessage(), e);
    } finally {
      // The session is released before its execution set is deregistered. Failures here become
      // RuntimeExceptions. If release throws, the deregistration below does not run.
      Optional.ofNullable(session).ifPresent(s -> {
        try {
          s.release();
        } catch (final Exception e) {
          throw new RuntimeException(e.getMessage(), e);
        }
      });
      if (registeredCode != null) {
        try {
          // The administrator is fetched again because the earlier local variable only exists
          // inside the try block.
          ruleServiceProvider.getRuleAdministrator().deregisterRuleExecutionSet(registeredCode, null);
        } catch (final Exception e) {
          throw new RuntimeException(e.getMessage(), e);
        }
      }
    }

    // The results carry the rule set's logger and the same publisher that was given to
    // getGlobalList.
    return new RuleExecutionResults(0, rules.getRuleLogger(), publisher);
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.context = applicationContext;
  }

  /**
   * 建立規則 session 時使用的全域變數
   */
  protected abstract Map<String, Object> getGlobalList(final EventPublisher publisher);

  /**
   * This method, and every following override except ignoreEmptyRule, throws
   * UnsupportedOperationException.
   */
  @Override
  public RuleExecutor ruleExecutionContainer(final RuleExecutionContainer ruleExecutionContainer) {
    throw new UnsupportedOperationException("ruleExecutionContainer only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutor strategy(final RuleCacheStrategy strategy) {
    throw new UnsupportedOperationException("strategy only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutor compile() throws RuleCompileException {
    throw new UnsupportedOperationException("compile only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutionContainer getRuleExecutionContainer() {
    throw new UnsupportedOperationException("getRuleExecutionContainer only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutor ignoreEmptyRule(final boolean ignoreEmptyRule) {
    // The flag is only stored here. execute() does not read it.
    this.ignoreEmptyRule = ignoreEmptyRule;
    return this;
  }

  @Override
  public RuleExecutor base(final String base) {
    throw new UnsupportedOperationException("base only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutionContainer createRuleExecutionContainer() throws ConfigurationException {
    throw new UnsupportedOperationException("createRuleExecutionContainer only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutor beforeCompile(BeforeCompile beforeCompile) {
    throw new UnsupportedOperationException("beforeCompile only supported in DroolsRuleExecutor");
  }

  @Override
  public RuleExecutor afterCompile(AfterCompile afterCompile) {
    throw new UnsupportedOperationException("afterCompile only supported in DroolsRuleExecutor");
  }
}
