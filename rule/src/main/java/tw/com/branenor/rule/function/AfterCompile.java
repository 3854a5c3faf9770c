/*
 * Hook run on the RuleExecutionContainer after compilation. apply forwards to afterCompile, so an
 * implementation can be used wherever a UnaryOperator is expected.
 */
package tw.com.branenor.rule.function;

import java.util.function.UnaryOperator;

import tw.com.branenor.rule.RuleExecutionContainer;

/**
 * 編譯之後 (After Compile) 對 {@link RuleExecutionContainer} 加工或擴充時使用
 */
@FunctionalInterface
public interface AfterCompile extends UnaryOperator<RuleExecutionContainer> {

  @Override
  default RuleExecutionContainer apply(RuleExecutionContainer ruleContainer) {
    return afterCompile(ruleContainer);
  }

  RuleExecutionContainer afterCompile(RuleExecutionContainer ruleContainer);

}
