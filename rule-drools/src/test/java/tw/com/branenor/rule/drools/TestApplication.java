/*
 * Spring configuration and static helpers shared by the Drools tests. start boots a context from
 * this class together with the imported rule configurations. rule writes raw DRL with the standard
 * globals, the Person import and a RuleResourceEnabled guard on the rule's own name; logRule
 * builds on it, and set wraps resources. adultRule returns an uncompiled RuleContainer for callers
 * to compile. messages flattens a RuleLogger into comparable strings, and Events collects each
 * GenericEvent that the context publishes.
 */
package tw.com.branenor.rule.drools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mockito.Mockito;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import tw.com.branenor.commons.enums.ConditionType;
import tw.com.branenor.event.GenericEvent;
import tw.com.branenor.rule.base.RuleLogger;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleResourceEnabled;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.builder.RuleSetBuilder;
import tw.com.branenor.rule.config.RuleConfiguration;
import tw.com.branenor.rule.drools.base.RuleContainer;
import tw.com.branenor.rule.drools.config.RuleDroolsConfiguration;
import tw.com.branenor.rule.drools.drl.DrlImports;
import tw.com.branenor.rule.drools.drl.DrlPackage;
import tw.com.branenor.rule.drools.drl.DrlThen;

/**
 * What an application supplies around the library's configurations: a CacheManager, its
 * genericRuleSetBuilder (a mock here) and a listener for the raised events.
 */
@Configuration
@Import({RuleConfiguration.class, RuleDroolsConfiguration.class})
public class TestApplication {

  // These are the three globals that hand-written rules declare; they match what RuleContainer
  // renders, as DrlComposeTest checks.
  public static final String GLOBALS = "global org.slf4j.Logger log;\n"
      + "global tw.com.branenor.event.EventPublisher eventPublisher;\n"
      + "global tw.com.branenor.formula.fn.FnCaller fn;\n";

  // Each call builds a new context with its own beans and caches, which the caller must close.
  public static AnnotationConfigApplicationContext start() {
    return new AnnotationConfigApplicationContext(TestApplication.class);
  }

  @Bean
  public CacheManager cacheManager() {
    return new ConcurrentMapCacheManager();
  }

  @Bean(name = RuleSetBuilder.DEFAULT_BUILDER_BEAN_NAME)
  public RuleSetBuilder<?> genericRuleSetBuilder() {
    // A mock, so the decorator's forwarding can be verified; unstubbed methods return Mockito
    // defaults.
    return Mockito.mock(RuleSetBuilder.class);
  }

  @Bean
  public Events events() {
    return new Events();
  }

  // As both a list and a listener, this bean records events in arrival order and never clears
  // itself.
  public static class Events extends ArrayList<GenericEvent> implements ApplicationListener<GenericEvent> {
    @Override
    public void onApplicationEvent(GenericEvent event) {
      add(event);
    }
  }

  public static RuleSet set(RuleResource... resources) {
    // Copies into an ArrayList, since Arrays.asList alone returns a fixed-size list.
    return new RuleSet(new ArrayList<>(Arrays.asList(resources)));
  }

  /** A guarded rule that logs a line with the name of the person it fires for. */
  public static RuleResource logRule(String name) {
    // The message keeps a {} placeholder, so messages renders a firing for Ann as "name {}[Ann]".
    return rule(name, "log.info(\"" + name + " {}\", $p.getName());");
  }

  public static RuleResource rule(String name, String then) {
    // The matchName guard ties firing to the resource name being enabled for the run. For example,
    // rule("greet", ...) yields: rule "greet" when RuleResourceEnabled(matchName("greet")) $p :
    // Person() then ... end.
    return new RuleResource(name, GLOBALS + "import " + Person.class.getName() + ";\nimport " + RuleResourceEnabled.class.getName()
        + ";\nrule \"" + name + "\" when RuleResourceEnabled(matchName(\"" + name + "\")) $p : Person() then " + then + " end");
  }

  /** Adults raise an ADULT event, the others log that they are minors. */
  public static RuleContainer adultRule(String name) {
    DrlThen then = new DrlThen();
    // Left uncompiled so callers can extend it; the package rules.person and the Person import
    // appear in the compiled DRL.
    return new RuleContainer(name, new DrlPackage("rules.person"), new DrlImports().add(Person.class), new java.util.HashMap<>())
        .ruleName(name)
        .addEntity("$p : Person")
        .conditionType(ConditionType.IF).condition("${$p.age} >= 18")
        .then("log.info(\"adult {}\", $p.getName());")
        .addPublishEvent(then.new PublishEvent("ADULT", GenericEvent.class, "event.put(\"kind\", \"adult\");", null))
        .conditionType(ConditionType.ELSE).then("log.info(\"minor {}\", $p.getName());");
  }

  public static List<String> messages(RuleLogger ruleLogger) {
    List<String> messages = new ArrayList<>();
    // Pattern and arguments are joined without formatting: pattern "adult {}" with argument Ann
    // gives "adult {}[Ann]", and no arguments give "[]".
    ruleLogger.forEach(m -> messages.add(m.getMessage() + Arrays.toString(m.getArguments())));
    return messages;
  }
}
