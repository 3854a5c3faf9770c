/*
 * Checks how RuleServices picks executors and builders, using one Spring context shared by the
 * class. The JSR-94 test routes a run to Jsr94RuleExecutor inside a RuleExecutorContextHolder
 * scope and expects the same log and events as Drools, with Drools back once the scope closes. The
 * routing test covers the default fallback, strict rejection of a key that has no target, targets
 * given as bean names, and clearing the holder. The last test checks bean lookup by name and that
 * RuleSetBuilderDecorator forwards each setting and build call to the mocked generic builder.
 */
package tw.com.branenor.rule.drools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static tw.com.branenor.rule.drools.TestApplication.logRule;
import static tw.com.branenor.rule.drools.TestApplication.messages;
import static tw.com.branenor.rule.drools.TestApplication.set;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.rules.RuleServiceProviderManager;

import org.drools.jsr94.rules.RuleRuntimeImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import tw.com.branenor.commons.lang.UncheckedCloseable;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.builder.DefaultFactorSetBuilder;
import tw.com.branenor.rule.builder.RoutingRuleExecutor;
import tw.com.branenor.rule.builder.RuleExecutor;
import tw.com.branenor.rule.builder.RuleExecutorContextHolder;
import tw.com.branenor.rule.builder.RuleServices;
import tw.com.branenor.rule.builder.RuleSetBuilder;
import tw.com.branenor.rule.builder.RuleSetBuilderDecorator;
import tw.com.branenor.rule.drools.builder.DroolsRuleExecutor;
import tw.com.branenor.rule.drools.builder.Jsr94RuleExecutor;

public class RoutingAndServicesTest {

  private static AnnotationConfigApplicationContext context;
  private static RuleServices services;

  @BeforeClass
  public static void start() {
    context = TestApplication.start();
    services = context.getBean(RuleServices.class);
  }

  @AfterClass
  public static void stop() {
    context.close();
  }

  @Test
  public void jsr94ExecutorRunsTheRulesWithTheSameGlobalsLogAndEvents() throws Exception {
    TestApplication.Events events = context.getBean(TestApplication.Events.class);
    events.clear();
    // The composed adult rule and a plain log rule run together in one JSR-94 rule execution set.
    RuleSet rules = set(TestApplication.adultRule("adultJsr").compile(), logRule("otherJsr"));
    RuleExecutionResults results;
    try (UncheckedCloseable routed = RuleExecutorContextHolder.setExecutor(Jsr94RuleExecutor.class)) {
      RuleExecutor executor = services.getRuleExecutor().rules(rules);
      assertTrue(executor instanceof Jsr94RuleExecutor);
      results = executor.factors(services.getFactorSetBuilder().build(new Person("Ann", 30), new Person("Bob", 10))).execute();
    }

    List<String> log = messages(results.getRuleLogger());
    // A frequency of exactly 1 shows the adult branch ran once for Ann.
    assertEquals(1, Collections.frequency(log, "adult {}[Ann]"));
    assertTrue(log.contains("minor {}[Bob]"));
    assertTrue(log.contains("otherJsr {}[Bob]"));
    results.getPublisher().publish();
    assertEquals(1, events.size());
    assertEquals("Ann", ((Person) events.get(0).get("$p")).getName());
    // Outside the scope, routing resolves to the Drools executor again.
    assertTrue(services.getRuleExecutor().rules(rules) instanceof DroolsRuleExecutor);
    // each run deregisters its rule execution set
    assertTrue(((RuleRuntimeImpl) RuleServiceProviderManager.getRuleServiceProvider("http://drools.org/").getRuleRuntime())
        .getRegistrations().isEmpty());
  }

  @Test
  public void jsr94ExecutorLeavesContainerWorkToDrools() {
    try {
      // Jsr94RuleExecutor rejects strategy outright, with the message shown below.
      context.getBean(Jsr94RuleExecutor.class).strategy(null);
      fail();
    } catch (UnsupportedOperationException e) {
      assertEquals("strategy only supported in DroolsRuleExecutor", e.getMessage());
    }
  }

  @Test
  public void routingFallsBackRejectsUnmappedKeysResolvesBeanNamesAndClears() throws Exception {
    // getRuleExecutor returns the router, whose builder calls resolve the current key and return
    // the target executor, hence the instanceof checks.
    RoutingRuleExecutor router = (RoutingRuleExecutor) services.getRuleExecutor();
    assertTrue(router.ignoreEmptyRule(true) instanceof DroolsRuleExecutor);
    // DroolsRuleExecutor is a key with no mapped target. With lenient fallback the call still
    // reaches the default executor; after setLenientFallback(false) it throws
    // IllegalStateException naming the key.
    try (UncheckedCloseable routed = RuleExecutorContextHolder.setExecutor(DroolsRuleExecutor.class)) {
      assertTrue(router.ignoreEmptyRule(true) instanceof DroolsRuleExecutor);
      router.setLenientFallback(false);
      router.ignoreEmptyRule(true);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage().contains(DroolsRuleExecutor.class.getName()));
    }

    // The key supplier here always returns jsr, and the target is a bean name, resolved against
    // the context set before afterPropertiesSet.
    RoutingRuleExecutor byName = new RoutingRuleExecutor(() -> "jsr");
    byName.setTargetExecutors(Collections.singletonMap("jsr", "jsr94RuleExecutor"));
    byName.setApplicationContext(context);
    byName.afterPropertiesSet();
    assertTrue(byName.ignoreEmptyRule(true) instanceof Jsr94RuleExecutor);

    // Setting a key without keeping the handle and then calling clearExecutor also ends the
    // routing.
    RuleExecutorContextHolder.setExecutor(Jsr94RuleExecutor.class);
    RuleExecutorContextHolder.clearExecutor();
    assertTrue(services.getRuleExecutor().ignoreEmptyRule(true) instanceof DroolsRuleExecutor);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void servicesLookUpBeansAndTheDecoratorForwardsToTheGenericBuilder() {
    // Lookups without a name return the default beans, and by-name lookups return the same
    // instances.
    assertTrue(services.getFactorSetBuilder() instanceof DefaultFactorSetBuilder);
    assertSame(services.getFactorSetBuilder(), services.getFactorSetBuilder("defaultFactorSetBuilder"));
    assertTrue(services.getRuleExecutor("droolsRuleExecutor") instanceof DroolsRuleExecutor);
    RuleSetBuilder<String> generic = services.getRuleSetBuilder(RuleSetBuilder.DEFAULT_BUILDER_BEAN_NAME);
    assertSame(generic, services.getRuleSetBuilder());

    // createBean autowires the decorator with the generic builder, which TestApplication supplies
    // as a Mockito mock, so verify can see each forwarded call.
    RuleSetBuilderDecorator<String> decorator = context.getAutowireCapableBeanFactory().createBean(RuleSetBuilderDecorator.class);
    List<Class<?>> imports = Collections.singletonList(String.class);
    Map<String, String> declares = Collections.singletonMap("$n", "Number");
    LocalDateTime time = LocalDateTime.now();
    Function<String, String> contentDecorator = Function.identity();
    Comparator<RuleResource> sequence = Comparator.comparing(RuleResource::getResourceCode);
    // Each setter returns the decorator itself, which lets the calls chain.
    assertSame(decorator, decorator.imports(imports).declares(declares).versionTime(time).revisionTime(time).revision("r1")
        .contentDecorator(contentDecorator).fireSequence(sequence).enableRecursionRule(true).group(true).decorate(true));
    verify(generic).imports(imports);
    verify(generic).declares(declares);
    verify(generic).versionTime(time);
    verify(generic).revisionTime(time);
    verify(generic).revision("r1");
    verify(generic).contentDecorator(contentDecorator);
    verify(generic).fireSequence(sequence);
    verify(generic).enableRecursionRule(true);
    verify(generic).group(true);
    verify(generic).decorate(true);

    RuleSet built = new RuleSet();
    List<String> codes = Collections.singletonList("c1");
    // Stubbing the mock shows that both build overloads, list and varargs, return whatever the
    // generic builder returns.
    when(generic.build("MAIN", codes)).thenReturn(built);
    when(generic.build("MAIN", "c1", "c2")).thenReturn(built);
    assertSame(built, decorator.build("MAIN", codes));
    assertSame(built, decorator.build("MAIN", "c1", "c2"));
  }
}
