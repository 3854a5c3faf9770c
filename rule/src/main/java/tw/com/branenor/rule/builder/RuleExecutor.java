package tw.com.branenor.rule.builder;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionException;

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
 * 規則執行器建構流程為: 規則資源({@link RuleResource}) -> 規則集({@link RuleSet}) -> 規則執行器({@link RuleExecutor})
 * 
 * @see tw.com.branenor.rule.builder.RuleSetBuilder
 * 
 */
public interface RuleExecutor {

  /**
   * 給予執行的規則集。
   * 
   * @param ruleSet 透過{@link RuleSetBuilder}產出
   */
  RuleExecutor rules(final RuleSet ruleSet);

  /**
   * 給予操作的事實
   * 
   * @param factorSet 透過{@link FactorSetBuilder}產出
   */
  RuleExecutor factors(final FactorSet factorSet);

  /**
   * 僅用於 Drools 基礎的規則執行器. 應該在 {@link #execute()} 之前呼叫, 指定要使用的 {@link RuleExecutionContainer}.
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   * @see #getRuleExecutionContainer()
   */
  public RuleExecutor ruleExecutionContainer(RuleExecutionContainer ruleExecutionContainer);

  /**
   * 僅用於 Drools 基礎的規則執行器. 用來指定編譯快取策略. 相關策略有 {@link RuleCacheStrategy}
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutor strategy(RuleCacheStrategy strategy);

  /**
   * 僅用於 Drools 基礎的規則執行器. 強制重新編譯 {@link #rules(RuleSet)} (或
   * {@link #ruleExecutionContainer(RuleExecutionContainer)}) 給予的規則
   * 
   * @throws RuleCompileException compile fail
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutor compile() throws RuleCompileException;

  /**
   * 開始執行
   */
  RuleExecutionResults execute() throws PreconditionException, ConfigurationException, RuleExecutionException;

  /**
   * 取得可操作的內部規則執行容器
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutionContainer getRuleExecutionContainer();

  /**
   * 是否忽略空的規則資源
   */
  public RuleExecutor ignoreEmptyRule(boolean ignoreEmptyRule);

  /**
   * 僅用於 Drools 基礎的規則執行器. 指定 base rule name
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   * @see #rules(RuleSet)
   */
  public RuleExecutor base(String base);

  /**
   * 僅用於 Drools 基礎的規則執行器. 建立新的規則執行容器
   * 
   * @return new {@link RuleExecutionContainer}
   * @throws ConfigurationException Exception compile condition
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutionContainer createRuleExecutionContainer() throws ConfigurationException;

  /**
   * 僅用於 Drools 基礎的規則執行器. 在編譯之前執行一些前置作業
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutor beforeCompile(BeforeCompile beforeCompile);

  /**
   * 僅用於 Drools 基礎的規則執行器. 在編譯之後執行一些後續作業
   * 
   * @throws UnsupportedOperationException something other than {@code DroolsRuleExecutor} occur it
   */
  public RuleExecutor afterCompile(AfterCompile afterCompile);
}
