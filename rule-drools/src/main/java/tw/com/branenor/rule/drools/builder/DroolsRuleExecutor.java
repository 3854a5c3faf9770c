/*
 * Builds and runs Drools rule sessions through a fluent, Spring-aware executor. Callers set rules,
 * factors, a cache strategy and optional compile hooks, then call execute(). execute() validates
 * and merges the factors, compiles a container on first use, and opens a session. It sets globals,
 * inserts the factors and fires the rules. The container is shared state: once set, by compile()
 * or by ruleExecutionContainer(), later calls reuse it instead of recompiling.
 */
package tw.com.branenor.rule.drools.builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionException;

import org.apache.commons.lang3.time.StopWatch;
import org.kie.api.KieBase;
import org.kie.api.KieServices;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.commons.message.MessageSupplier;
import tw.com.branenor.event.EventPublisher;
import tw.com.branenor.formula.fn.FnCaller;
import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleResourceEnabled;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.builder.RuleExecutor;
import tw.com.branenor.rule.drools.RuleExecutePrecondition;
import tw.com.branenor.rule.drools.base.DroolsRuleExecutionContainer;
import tw.com.branenor.rule.drools.strategy.KieContainerCreateStrategy;
import tw.com.branenor.rule.drools.strategy.RuleAnalyzer;
import tw.com.branenor.rule.drools.strategy.SingletonKieContainerCreateStrategy;
import tw.com.branenor.rule.enums.RuleCacheStrategy;
import tw.com.branenor.rule.exception.PreconditionException;
import tw.com.branenor.rule.exception.RuleCompileException;
import tw.com.branenor.rule.function.AfterCompile;
import tw.com.branenor.rule.function.BeforeCompile;

public class DroolsRuleExecutor implements RuleExecutor, ApplicationContextAware {

  private static final Logger log = LoggerFactory.getLogger(DroolsRuleExecutor.class);

  /**
   * Injected by Spring through setApplicationContext; initialContainer, execute and
   * createRuleExecutionContainer all look up beans from it, so they fail before injection.
   */
  protected ApplicationContext context;
  protected RuleSet rules;
  protected FactorSet factors;
  protected DroolsRuleExecutionContainer ruleExecutionContainer;
  protected RuleCacheStrategy strategy;
  protected boolean ignoreEmptyRule;
  /**
   * Name of a KieBase to run instead of the container's default session; only allowed when the
   * analyzed strategy is PRE_COMPILE.
   */
  protected String base;

  protected BeforeCompile beforeCompile;
  protected AfterCompile afterCompile;

  @Override
  public DroolsRuleExecutor rules(RuleSet rules) {
    this.rules = Objects.requireNonNull(rules, RuleSet.class.getSimpleName() + " must not be null");
    return this;
  }

  @Override
  public DroolsRuleExecutor factors(FactorSet factors) {
    this.factors = factors;
    return this;
  }

  /**
   * Runs the precondition check first, so invalid input throws before any factor merging or
   * compilation happens.
   */
  protected void beforeBuild() throws PreconditionException {
    MessageSupplier error = new RuleExecutePrecondition(rules, factors, ruleExecutionContainer);
    if (!error.isEmpty()) {
      throw new PreconditionException(error);
    }

    // A null factor set becomes an empty one, so the session setup in execute can iterate and read
    // globals without null checks.
    factors = Optional.ofNullable(factors).orElseGet(FactorSet::new);
    if (rules != null) {
      // Collects the factors that each rule resource declares and adds each distinct one to the
      // caller's factors, so rules get their inputs without the caller listing them.
      rules.stream()
          .map(RuleResource::getFactorsOfResource)
          .flatMap(Collection::stream)
          .distinct()
          .forEach(factors::add);
    }
  }

  protected DroolsRuleExecutionContainer initialContainer() {
    if (rules == null) {
      rules = new RuleSet();
    }

    // The analyzer maps the requested cache strategy and the rules to one DroolsCacheStrategy,
    // which then supplies the matching container-creation bean.
    RuleAnalyzer ruleAnalyser = context.getBean(RuleAnalyzer.class);
    DroolsCacheStrategy droolsCacheStrategy = ruleAnalyser.analyze(strategy, rules);
    KieContainerCreateStrategy containerCreateStrategy =
        droolsCacheStrategy.getContainerCreateStrategy(context);

    // Rejects a base name under SINGLETON or PROTOTYPE before any compile work is done.
    if (base != null && !DroolsCacheStrategy.PRE_COMPILE.equals(droolsCacheStrategy)) {
      throw new RuleCompileException("The base argument is applicable in strategy=PRE_COMPILE.");
    }

    // The hook may replace the rule set, and the replacement is what gets compiled and stored in
    // the container.
    Optional.ofNullable(beforeCompile).ifPresent(b -> rules = b.apply(rules));

    Optional<KieContainer> kContainer = containerCreateStrategy.resolveCreate(rules, base);
    DroolsRuleExecutionContainer container =
        new DroolsRuleExecutionContainer(kContainer, rules, droolsCacheStrategy);
    if (afterCompile != null) {
      // The hook's result is cast back, so an afterCompile that returns any other container type
      // fails here with a ClassCastException.
      container = (DroolsRuleExecutionContainer) afterCompile.apply(container);
    }
    return container;
  }

  @Override
  public RuleExecutionResults execute()
      throws PreconditionException, RuleExecutionException {

    // Runs on every call, so factors are revalidated and merged again even when the container is
    // reused.
    beforeBuild();

    if (ruleExecutionContainer == null) {
      compile();
    }

    EventPublisher publisher = new EventPublisher(context);
    // An empty container either yields a zero-fired result when ignoreEmptyRule is set, or throws.
    if (ruleExecutionContainer.size() > 0) {
      // execute rule
      log.debug("begin execute rule.");

      StopWatch sw = new StopWatch();
      sw.start();
      KieSession kSession = null;
      // With a base name the session comes from that KieBase; otherwise the container creates its
      // default session.
      try {
        // wrapper start
        kSession =
            Optional.ofNullable(base)
                .map(ruleExecutionContainer::getKieBase)
                .map(KieBase::newKieSession)
                .orElseGet(ruleExecutionContainer::newKieSession);
        sw.split();
        log.info("session '{}' create finished. [{}]", kSession, sw.toSplitString());

        // global variable
        Map<String, Object> globalFactors = new HashMap<>();
        // Built-in globals are put first and caller globals after, so a caller global named log,
        // eventPublisher or fn replaces the built-in one.
        globalFactors.put(
            "log", new Slf4jLoggerDecorator(log, ruleExecutionContainer.getRuleLogger()));
        globalFactors.put("eventPublisher", publisher);
        globalFactors.put("fn", context.getBean(FnCaller.class));
        globalFactors.putAll(factors.getGlobalFactors());
        globalFactors.forEach(kSession::setGlobal);
        log.debug("set global values to this session finished.");
        // auto insert
        factors.forEach(kSession::insert);

        log.debug("factors insert into working memory finished.");

        RuleResourceEnabled ruleEnabled = ruleExecutionContainer.getRuleResourceEnabled();
        log.debug("determine rule enabled pattern: {}", ruleEnabled.pattern().pattern());
        // The enabled-rule pattern is inserted as a fact, so rules can match on it alongside the
        // caller's factors.
        kSession.insert(ruleEnabled);

        // do fire
        log.debug("begin fire all rules !");

        // When the container has an agenda filter only matching activations fire; otherwise all
        // fire. The count goes into the results.
        int fired =
            Optional.ofNullable(ruleExecutionContainer.getAgendaFilter())
                .map(kSession::fireAllRules)
                .orElseGet(kSession::fireAllRules);
        sw.stop();

        log.info("rule executing finished. [{}]", sw);

        return new RuleExecutionResults(
            fired, ruleExecutionContainer.getRuleLogger(), publisher);
      } finally {
        // wrapper end
        if (kSession != null) {
          // Under PROTOTYPE the compiled module is removed from the KIE repository after each run,
          // so it is not cached between executions; the session is disposed in every case.
          if (DroolsCacheStrategy.PROTOTYPE.equals(
              ruleExecutionContainer.getDroolsCacheStrategy())) {
            KieServices.Factory.get().getRepository().removeKieModule(
                ruleExecutionContainer.getReleaseId());
          }
          kSession.dispose();
        }
      }
    } else if (ignoreEmptyRule) {
      return new RuleExecutionResults(0, ruleExecutionContainer.getRuleLogger(), publisher);
    } else {
      throw new RuleExecutionException("Rule can not be empty.");
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    context = applicationContext;
  }

  @Override
  public RuleExecutor ruleExecutionContainer(RuleExecutionContainer ruleExecutionContainer) {
    // Whatever is passed must be a DroolsRuleExecutionContainer, or the cast throws; setting one
    // makes execute skip compilation.
    this.ruleExecutionContainer = (DroolsRuleExecutionContainer) ruleExecutionContainer;
    return this;
  }

  @Override
  public RuleExecutor strategy(RuleCacheStrategy strategy) {
    this.strategy = strategy;
    return this;
  }

  @Override
  public RuleExecutor compile() throws RuleCompileException {
    log.debug("begin compile rule.");
    StopWatch sw = new StopWatch();
    sw.start();
    // Keeps an existing container, so calling compile twice, or after ruleExecutionContainer(),
    // does not rebuild.
    this.ruleExecutionContainer = Optional.ofNullable(ruleExecutionContainer).orElseGet(this::initialContainer);
    sw.stop();
    log.info("rule compiling finished. [{}]", sw);
    return this;
  }

  @Override
  public RuleExecutionContainer getRuleExecutionContainer() {
    return ruleExecutionContainer;
  }

  @Override
  public RuleExecutor ignoreEmptyRule(boolean ignoreEmptyRule) {
    this.ignoreEmptyRule = ignoreEmptyRule;
    return this;
  }

  @Override
  public RuleExecutor base(String base) {
    this.base = base;
    return this;
  }

  @Override
  public RuleExecutionContainer createRuleExecutionContainer() throws ConfigurationException {
    // Reuses the singleton strategy's cached container together with the current rules, and fails
    // if that cache has not been filled yet.
    SingletonKieContainerCreateStrategy containerCreateStrategy =
        context.getBean(SingletonKieContainerCreateStrategy.class);
    if (!containerCreateStrategy.isRuleInitial()) {
      throw new ConfigurationException("Rule is not initial in cache.");
    }
    return new DroolsRuleExecutionContainer(
        Optional.ofNullable(containerCreateStrategy.getkContainer()),
        rules,
        DroolsCacheStrategy.SINGLETON);
  }

  @Override
  public RuleExecutor beforeCompile(BeforeCompile beforeCompile) {
    this.beforeCompile = beforeCompile;
    return this;
  }

  @Override
  public RuleExecutor afterCompile(AfterCompile afterCompile) {
    this.afterCompile = afterCompile;
    return this;
  }
}
