/*
 * Boots a Spring context from this configuration, builds a FactorSet of three people and composes
 * one DRL rule. The rule has an IF branch that logs and queues an ADULT event, and an ELSE branch
 * that logs a minor. The same compiled resource runs twice: first through the default executor,
 * then through Jsr94RuleExecutor inside a scope opened by RuleExecutorContextHolder. Each run's
 * results are printed, and publishing them hands the queued events to onEvent.
 */
package tw.com.branenor.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

import tw.com.branenor.commons.enums.ConditionType;
import tw.com.branenor.commons.lang.UncheckedCloseable;
import tw.com.branenor.event.GenericEvent;
import tw.com.branenor.rule.RuleExecutionResults;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.builder.RuleExecutorContextHolder;
import tw.com.branenor.rule.builder.RuleServices;
import tw.com.branenor.rule.config.RuleConfiguration;
import tw.com.branenor.rule.drools.base.RuleContainer;
import tw.com.branenor.rule.drools.builder.Jsr94RuleExecutor;
import tw.com.branenor.rule.drools.config.RuleDroolsConfiguration;
import tw.com.branenor.rule.drools.drl.DrlImports;
import tw.com.branenor.rule.drools.drl.DrlPackage;
import tw.com.branenor.rule.drools.drl.DrlThen;

/**
 * What an application does: imports the library's configurations, supplies a CacheManager and an
 * event listener, composes a rule and runs it with Drools and then through JSR-94.
 */
@Configuration
@Import({RuleConfiguration.class, RuleDroolsConfiguration.class})
public class RuleExample {

  // ConcurrentMapCacheManager creates each named cache lazily in memory, so no cache names have to
  // be declared here.
  @Bean
  public CacheManager cacheManager() {
    return new ConcurrentMapCacheManager();
  }

  // Receives every GenericEvent published in this context; the cast assumes the event carries the
  // matched Person under "$p", which the rendered publish code puts there from the $p binding.
  @EventListener
  public void onEvent(GenericEvent event) {
    System.out.println("  event " + event.getCode() + ": " + ((Person) event.get("$p")).getName());
  }

  public static void main(String[] args) throws Exception {
    // Closing the context at the end of the try block also closes its beans, after both runs have
    // finished.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RuleExample.class)) {
      RuleServices services = context.getBean(RuleServices.class);
      // Three facts: with the >= 18 condition, Ann (30) and Cid (45) take the IF branch and Bob
      // (12) takes the ELSE branch.
      FactorSet people = services.getFactorSetBuilder().build(new Person("Ann", 30), new Person("Bob", 12), new Person("Cid", 45));

      // PublishEvent is an inner class, so an enclosing DrlThen instance is needed to create one.
      DrlThen then = new DrlThen();
      // Builder calls apply to the branch set by the last conditionType, so condition, then and
      // addPublishEvent belong to IF until ELSE switches branch. The empty map adds no extra
      // pattern declarations. ${$p.age} is a placeholder that compile turns into a bound variable.
      RuleResource adults = new RuleContainer("adults", new DrlPackage("example"), new DrlImports().add(Person.class), new HashMap<>())
          .ruleName("adults")
          .addEntity("$p : Person")
          .conditionType(ConditionType.IF).condition("${$p.age} >= 18")
          .then("log.info(\"{} is an adult\", $p.getName());")
          .addPublishEvent(then.new PublishEvent("ADULT", GenericEvent.class, null, null))
          .conditionType(ConditionType.ELSE).then("log.info(\"{} is a minor\", $p.getName());")
          .compile();

      // The default executor compiles the set, inserts the facts and fires. With three people it
      // should report 6, because each person fires the default consequence and one branch, as the
      // test's count of 4 for two people shows.
      print("Drools", services.getRuleExecutor().rules(new RuleSet(new ArrayList<>(Collections.singleton(adults)))).factors(people).execute());
      // While this handle is open the router resolves getRuleExecutor to Jsr94RuleExecutor;
      // closing it restores default routing.
      try (UncheckedCloseable routed = RuleExecutorContextHolder.setExecutor(Jsr94RuleExecutor.class)) {
        // The same compiled resource and the same facts are wrapped in a new RuleSet and run
        // through the JSR-94 API.
        print("JSR-94", services.getRuleExecutor().rules(new RuleSet(new ArrayList<>(Collections.singleton(adults)))).factors(people).execute());
      }
    }
  }

  // Prints the fire count and each log line, with its {} placeholders filled by SLF4J's
  // MessageFormatter, then publishes the queued events. onEvent runs only at this publish step.
  private static void print(String engine, RuleExecutionResults results) {
    System.out.println(engine + ": fired " + results.getMatchingTimes());
    results.getRuleLogger().forEach(message -> System.out.println("  log " + message.getLevel() + " "
        + MessageFormatter.arrayFormat(message.getMessage(), message.getArguments()).getMessage()));
    results.getPublisher().publish();
  }
}
