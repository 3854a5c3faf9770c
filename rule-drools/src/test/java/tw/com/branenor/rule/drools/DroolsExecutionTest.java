/*
 * Runs rules end to end against one Spring context started once per class, using the Drools
 * executor reached through RuleServices. Tests run RuleSets over two persons and check fire
 * counts, the rule log as rendered by messages, and events, which reach the Events bean only when
 * the results' publisher publishes. The Events list is cleared after every test, but the singleton
 * rule cache is shared, so later tests see rules compiled by earlier ones. Other tests cover
 * PROTOTYPE and PRE_COMPILE strategies, reuse and combining of containers, compile hooks, agenda
 * filters, empty input and the RuleCache API.
 */
package tw.com.branenor.rule.drools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tw.com.branenor.rule.drools.TestApplication.GLOBALS;
import static tw.com.branenor.rule.drools.TestApplication.logRule;
import static tw.com.branenor.rule.drools.TestApplication.messages;
import static tw.com.branenor.rule.drools.TestApplication.set;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionException;

import org.apache.commons.lang3.time.StopWatch;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kie.api.KieServices;
import org.kie.api.builder.ReleaseId;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.builder.FactorSetBuilder;
import tw.com.branenor.rule.builder.RuleExecutor;
import tw.com.branenor.rule.builder.RuleServices;
import tw.com.branenor.rule.drools.base.DroolsRuleExecutionContainer;
import tw.com.branenor.rule.drools.base.DroolsRuleSet;
import tw.com.branenor.rule.drools.builder.DroolsCacheStrategy;
import tw.com.branenor.rule.drools.strategy.DefaultRuleAnalyzer;
import tw.com.branenor.rule.drools.strategy.RuleCache;
import tw.com.branenor.rule.enums.RuleCacheStrategy;
import tw.com.branenor.rule.exception.PreconditionException;
import tw.com.branenor.rule.exception.RuleCompileException;
import tw.com.branenor.rule.function.RuleMonitorAfterCompile;
import tw.com.branenor.rule.function.RuleMonitorBeforeCompile;
import tw.com.branenor.rule.function.RuleMonitorBeforeCompile.MemoryInfoKey;

public class DroolsExecutionTest {

  /**
   * Shared by all tests: set in start and closed in stop.
   */
  private static AnnotationConfigApplicationContext context;
  private static RuleServices services;
  private static TestApplication.Events events;

  @BeforeClass
  public static void start() {
    context = TestApplication.start();
    services = context.getBean(RuleServices.class);
    events = context.getBean(TestApplication.Events.class);
  }

  @AfterClass
  public static void stop() {
    context.close();
  }

  @After
  public void clearEvents() {
    // Events keeps accumulating across runs, so it is emptied after each test to keep the size
    // checks per test.
    events.clear();
  }

  /**
   * Ann (30) is an adult and Bob (10) a minor, so a logRule fires twice and the adult rule takes
   * each branch once.
   */
  private FactorSet people() {
    return services.getFactorSetBuilder().build(new Person("Ann", 30), new Person("Bob", 10));
  }

  @Test
  public void singletonRunGivesFiredCountRuleLogAndEvents() throws Exception {
    RuleSet rules = set(TestApplication.adultRule("adult").compile());

    RuleExecutionResults results = services.getRuleExecutor().rules(rules).factors(people()).execute();

    // each person fires the default consequence and one named branch
    assertEquals(4, results.getMatchingTimes());
    List<String> log = messages(results.getRuleLogger());
    // messages keeps the raw pattern and appends the argument array, so "adult {}[Ann]" is pattern
    // "adult {}" with argument Ann.
    assertTrue(log.contains("adult {}[Ann]"));
    assertTrue(log.contains("minor {}[Bob]"));
    // The generated branch code logs at debug that branch _1 is running, with no arguments.
    assertTrue(log.contains("rule adult [_1] is running.[]"));
    // Events stay in the publisher until publish is called.
    assertTrue(events.isEmpty());
    results.getPublisher().publish();
    assertEquals(1, events.size());
    assertEquals("ADULT", events.get(0).getCode());
    assertEquals("adult", events.get(0).get("kind"));
    assertEquals("Ann", ((Person) events.get(0).get("$p")).getName());
  }

  @Test
  public void ruleCompiledEarlierForAnotherSetDoesNotFire() throws Exception {
    // The earlier rule stays compiled in the singleton cache, yet only the later rule fires, once
    // per person, for a count of 2.
    services.getRuleExecutor().rules(set(logRule("earlier"))).factors(people()).execute();

    RuleExecutionResults results = services.getRuleExecutor().rules(set(logRule("later"))).factors(people()).execute();

    assertEquals(2, results.getMatchingTimes());
    assertTrue(messages(results.getRuleLogger()).contains("later {}[Ann]"));
    assertFalse(messages(results.getRuleLogger()).contains("earlier {}[Ann]"));
  }

  @Test
  public void factorSetBuilderAndGlobalFactorsReachTheSession() throws Exception {
    FactorSetBuilder builder = services.getFactorSetBuilder();
    // Building with no facts gives an empty set; building from a list keeps the facts in the same
    // order.
    assertTrue(builder.build().isEmpty());
    List<Object> facts = Arrays.asList(new Person("Cid", 40));
    FactorSet factors = builder.build(facts);
    assertEquals(facts, Arrays.asList(factors.toArray()));
    // A global factor reaches the session under its name, so the DRL has to declare a matching
    // global; that declaration is prepended ahead of the standard globals.
    factors.putGlobalFactor("greeting", "hello");
    RuleResource rule = TestApplication.rule("greet", "log.info(greeting + \" {}\", $p.getName());");
    rule.setResourceContent("global String greeting;\n" + rule.getResourceContent());

    RuleExecutionResults results = services.getRuleExecutor().rules(set(rule)).factors(factors).execute();

    // Cid is the only fact, so the rule fires once.
    assertEquals(1, results.getMatchingTimes());
    assertTrue(messages(results.getRuleLogger()).contains("hello {}[Cid]"));
  }

  @Test
  public void prototypeBuildsAFreshContainerAndRemovesItsModuleAfterTheRun() throws Exception {
    // Each PROTOTYPE executor compiles its own container with its own release id, and after the
    // run that KIE module is gone from the repository, hence getKieModule returns null.
    RuleExecutor first = services.getRuleExecutor().strategy(RuleCacheStrategy.PROTOTYPE);
    RuleExecutionResults results = first.rules(set(logRule("proto"))).factors(people()).execute();
    RuleExecutor second = services.getRuleExecutor().strategy(RuleCacheStrategy.PROTOTYPE);
    second.rules(set(logRule("proto"))).factors(people()).execute();

    assertEquals(2, results.getMatchingTimes());
    ReleaseId firstRelease = ((DroolsRuleExecutionContainer) first.getRuleExecutionContainer()).getReleaseId();
    ReleaseId secondRelease = ((DroolsRuleExecutionContainer) second.getRuleExecutionContainer()).getReleaseId();
    assertNotEquals(firstRelease, secondRelease);
    assertNull(KieServices.Factory.get().getRepository().getKieModule(firstRelease));
    assertEquals(DroolsCacheStrategy.PROTOTYPE, ((DroolsRuleExecutionContainer) first.getRuleExecutionContainer()).getDroolsCacheStrategy());
  }

  @Test
  public void preCompileRunsTheClasspathKieBaseAndBaseNeedsPreCompile() throws Exception {
    // With PRE_COMPILE and base kb, the run logs the classpath rule's message although the given
    // content has no log call, and the resource content is null afterwards. The base argument is
    // rejected with SINGLETON.
    RuleSet rules = set(new RuleResource("pc", "rule \"pc\" when then end"));

    RuleExecutionResults results = services.getRuleExecutor().strategy(RuleCacheStrategy.PRE_COMPILE).base("kb")
        .rules(rules).execute();

    assertEquals(1, results.getMatchingTimes());
    assertTrue(messages(results.getRuleLogger()).contains("precompiled rule fired[]"));
    assertNull(rules.iterator().next().getResourceContent());
    try {
      services.getRuleExecutor().strategy(RuleCacheStrategy.SINGLETON).base("kb").rules(set(logRule("b"))).execute();
      fail();
    } catch (RuleCompileException e) {
      assertEquals("The base argument is applicable in strategy=PRE_COMPILE.", e.getMessage());
    }
  }

  @Test
  public void compiledContainersAreReusedAndCombined() throws Exception {
    // compile builds the container without running it; ruleExecutionContainer then runs that
    // container directly.
    RuleExecutor compiler = services.getRuleExecutor().rules(set(logRule("reused"))).compile();
    RuleExecutionContainer container = compiler.getRuleExecutionContainer();

    RuleExecutionResults results = services.getRuleExecutor().ruleExecutionContainer(container).factors(people()).execute();
    assertEquals(2, results.getMatchingTimes());

    // createRuleExecutionContainer takes the container from the singleton cache rather than
    // compiling, which needs the earlier compile (see the test below); it reports size 1 and
    // enables only reused.
    RuleExecutionContainer fromCache = services.getRuleExecutor().rules(set(logRule("reused"))).createRuleExecutionContainer();
    assertTrue(fromCache.getRuleResourceEnabled().matchName("reused"));
    assertEquals(1, fromCache.size());

    RuleExecutionContainer other = services.getRuleExecutor().rules(set(logRule("other"), logRule("third"))).compile()
        .getRuleExecutionContainer();
    // combine merges other into container and returns container itself: 3 rules enabled, each
    // firing for both persons, so 3 x 2 = 6.
    RuleExecutionContainer combined = ((DroolsRuleExecutionContainer) container).combine(other);
    assertSame(container, combined);
    assertEquals(3, combined.size());
    assertTrue(combined.getRuleResourceEnabled().matchName("third"));
    assertTrue(combined.getRuleResourceEnabled().matchName("reused"));
    assertEquals(6, services.getRuleExecutor().ruleExecutionContainer(combined).factors(people()).execute().getMatchingTimes());
  }

  /**
   * A fresh context starts with an empty singleton cache, so asking for a container before any
   * compile throws ConfigurationException.
   */
  @Test(expected = ConfigurationException.class)
  public void createRuleExecutionContainerFailsBeforeTheSingletonCacheExists() throws Exception {
    try (AnnotationConfigApplicationContext fresh = TestApplication.start()) {
      fresh.getBean(RuleServices.class).getRuleExecutor().rules(set(logRule("none"))).createRuleExecutionContainer();
    }
  }

  @Test
  public void compileHooksRunAroundTheCompile() throws Exception {
    StopWatch stopWatch = new StopWatch();
    Map<MemoryInfoKey, Long> memory = new EnumMap<>(MemoryInfoKey.class);
    RuleMonitorBeforeCompile monitor = new RuleMonitorBeforeCompile(stopWatch, memory);

    // The beforeCompile lambda ignores its argument and returns the hooked set, which is what gets
    // compiled, so unhooked never fires. Between them the two monitor hooks leave a stopped watch
    // and two memory entries.
    RuleExecutionResults results = services.getRuleExecutor()
        .beforeCompile(rules -> monitor.beforeCompile(set(logRule("hooked"))))
        .afterCompile(new RuleMonitorAfterCompile(stopWatch, memory))
        .rules(set(logRule("unhooked"))).factors(people()).execute();

    assertTrue(stopWatch.isStopped());
    assertEquals(2, memory.size());
    assertTrue(messages(results.getRuleLogger()).contains("hooked {}[Ann]"));
  }

  @Test
  public void agendaFilterLimitsWhatFires() throws Exception {
    // The filter admits only matches of the rule named kept, giving 2 firings out of a possible 4.
    DroolsRuleSet rules = new DroolsRuleSet(Arrays.asList(logRule("kept"), logRule("filtered")));
    rules.setAgendaFilter(match -> match.getRule().getName().equals("kept"));

    RuleExecutionResults results = services.getRuleExecutor().rules(rules).factors(people()).execute();

    assertEquals(2, results.getMatchingTimes());
    assertFalse(messages(results.getRuleLogger()).contains("filtered {}[Ann]"));
  }

  @Test
  public void emptyAndMissingRules() throws Exception {
    // An empty set gives zero firings only with ignoreEmptyRule(true); without it execute throws
    // RuleExecutionException. Facts with neither rules nor a container fail the precondition
    // check.
    RuleExecutionResults results = services.getRuleExecutor().ignoreEmptyRule(true).rules(new RuleSet()).execute();
    assertEquals(0, results.getMatchingTimes());
    try {
      services.getRuleExecutor().rules(new RuleSet()).execute();
      fail();
    } catch (RuleExecutionException e) {
      assertEquals("Rule can not be empty.", e.getMessage());
    }
    try {
      services.getRuleExecutor().factors(people()).execute();
      fail();
    } catch (PreconditionException e) {
      assertEquals("RuleSet and RuleExecutionContainer must not be null at the same time!", e.getMessage());
    }
  }

  @Test
  public void singletonDropsABadFileSoTheNextBuildPasses() throws Exception {
    // NoSuchType cannot be resolved, so the build fails and the error names the resource file
    // bad.drl.
    RuleResource bad = new RuleResource("bad", GLOBALS + "rule \"bad\" when NoSuchType() then end");
    try {
      services.getRuleExecutor().rules(set(bad)).execute();
      fail();
    } catch (RuleCompileException e) {
      assertTrue(e.getMessage().contains("bad.drl"));
    }

    // After the failure the singleton cache no longer holds bad, so the next build passes.
    assertEquals(2, services.getRuleExecutor().rules(set(logRule("good"))).factors(people()).execute().getMatchingTimes());
    assertFalse(context.getBean(RuleCache.class).isRuleResourceExists("bad"));
  }

  @Test
  public void ruleCacheFindsAndRemovesRules() throws Exception {
    RuleCache cache = context.getBean(RuleCache.class);
    // One run caches both resources; isRuleResourceExists looks up by resource code and
    // isRuleExists by rule name.
    services.getRuleExecutor().rules(set(logRule("kept1"), logRule("removed1"))).factors(people()).execute();
    assertTrue(cache.isRuleResourceExists("kept1"));
    assertTrue(cache.isRuleExists("removed1"));
    assertFalse(cache.isRuleResourceExists("never"));
    int cached = cache.getCachedRuleSize();
    // Removing an unknown code changes nothing, so the cached size stays the same.
    cache.removeRules("never");
    assertEquals(cached, cache.getCachedRuleSize());
    assertTrue(cache.isRuleResourceExists("kept1"));

    // an updated resource that renames its rule is found and removed by its new rule name
    services.getRuleExecutor().rules(set(logRule("renamed"))).factors(people()).execute();
    // Same resource code, but the content now declares the rule renamedNew.
    services.getRuleExecutor().rules(set(new RuleResource("renamed", logRule("renamedNew").getResourceContent()))).factors(people()).execute();
    assertTrue(cache.isRuleResourceExists("renamed"));
    cache.removeRules("renamed");
    assertFalse(cache.isRuleExists("renamedNew"));

    cache.removeRules("removed1");
    assertFalse(cache.isRuleExists("removed1"));
    assertTrue(cache.isRuleExists("kept1"));
    // kept1 still runs after removed1 is taken out, firing once per person.
    assertEquals(2, services.getRuleExecutor().rules(set(logRule("kept1"))).factors(people()).execute().getMatchingTimes());

    // removeAllRules empties both the resource and the rule lookups.
    cache.removeAllRules();
    assertFalse(cache.isRuleExists("kept1"));
    assertFalse(cache.isRuleResourceExists("kept1"));
  }

  @Test
  public void nullStrategyMeansTheDefaultAndAutoMeansSingleton() {
    // analyze maps a requested strategy to a Drools strategy: null uses the static default and
    // AUTO gives SINGLETON for this empty set. Because the default is static, finally restores
    // SINGLETON for the other tests.
    DefaultRuleAnalyzer analyzer = context.getBean(DefaultRuleAnalyzer.class);
    try {
      RuleCacheStrategy.setDefaultCacheStrategy(RuleCacheStrategy.PROTOTYPE);
      assertEquals(DroolsCacheStrategy.PROTOTYPE, analyzer.analyze(null, new RuleSet()));
      assertEquals(DroolsCacheStrategy.SINGLETON, analyzer.analyze(RuleCacheStrategy.AUTO, new RuleSet()));
    } finally {
      RuleCacheStrategy.setDefaultCacheStrategy(RuleCacheStrategy.SINGLETON);
    }
  }
}
