/*
 * Spring component that looks up the factor-set builder, rule-set builder and rule executor beans
 * from the application context, either by type or by bean name. Spring must inject the context
 * before any getter is called.
 */
package tw.com.branenor.rule.builder;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 常用 Spring-bean 的庫, 以便於從 Spring 取得規則相關的建構器與執行器
 */
@Component
public class RuleServices implements ApplicationContextAware {

  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public FactorSetBuilder getFactorSetBuilder() {
    // Lookup by type fails in Spring when there is no bean of the type or more than one, so the
    // named overload is needed in that case.
    return applicationContext.getBean(FactorSetBuilder.class);
  }

  public FactorSetBuilder getFactorSetBuilder(String factorSetBuilderBeanName) {
    return applicationContext.getBean(factorSetBuilderBeanName, FactorSetBuilder.class);
  }

  @SuppressWarnings("unchecked")
  public <ID extends Serializable> RuleSetBuilder<ID> getRuleSetBuilder() {
    // The cast is unchecked because the class token carries no ID type argument. The ID type is
    // never verified at runtime.
    return (RuleSetBuilder<ID>) applicationContext.getBean(RuleSetBuilder.class);
  }

  @SuppressWarnings("unchecked")
  public <ID extends Serializable> RuleSetBuilder<ID> getRuleSetBuilder(String ruleSetBuilderBeanName) {
    return (RuleSetBuilder<ID>) applicationContext.getBean(ruleSetBuilderBeanName, RuleSetBuilder.class);
  }

  public RuleExecutor getRuleExecutor() {
    return applicationContext.getBean(RuleExecutor.class);
  }

  public RuleExecutor getRuleExecutor(String ruleExecutorBeanName) {
    // The bean must be assignable to RuleExecutor, otherwise Spring throws.
    return applicationContext.getBean(ruleExecutorBeanName, RuleExecutor.class);
  }

}
