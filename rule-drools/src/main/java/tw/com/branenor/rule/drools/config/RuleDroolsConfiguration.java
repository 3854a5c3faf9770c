/*
 * Declares the Spring beans for rule execution. The primary RuleExecutor is a RoutingRuleExecutor
 * whose default target is a DroolsRuleExecutor and whose extra targets map the Jsr94RuleExecutor
 * class to a Jsr94RuleExecutor. The class is lazy and abstract, and its component scan picks up
 * only @Component-annotated classes in the strategy package.
 */
package tw.com.branenor.rule.drools.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.config.BaseConfiguration;
import tw.com.branenor.rule.builder.RoutingRuleExecutor;
import tw.com.branenor.rule.builder.RuleExecutor;
import tw.com.branenor.rule.drools.builder.DroolsRuleExecutor;
import tw.com.branenor.rule.drools.builder.Jsr94RuleExecutor;

@Configuration
@Lazy
@ComponentScan(
    basePackages = "tw.com.branenor.rule.drools.strategy", 
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(Component.class))
public abstract class RuleDroolsConfiguration extends BaseConfiguration {

  @Scope("prototype")
  @Bean
  @Primary
  public RuleExecutor ruleExecutor() {
    final RoutingRuleExecutor builder = new RoutingRuleExecutor();
    // All three beans are prototypes, and inside a @Configuration class these calls go through the
    // Spring proxy. So each new router gets its own fresh pair of executors.
    builder.setDefaultTargetExecutor(droolsRuleExecutor());
    final Map<Object, Object> others = new HashMap<>();
    others.put(Jsr94RuleExecutor.class, jsr94RuleExecutor());
    builder.setTargetExecutors(others);
    return builder;
  }

  @Scope("prototype")
  @Bean
  public DroolsRuleExecutor droolsRuleExecutor() {
    return new DroolsRuleExecutor();
  }
  
  @Scope("prototype")
  @Bean
  public Jsr94RuleExecutor jsr94RuleExecutor() {
    return new Jsr94RuleExecutor();
  }

}
