/*
 * Hook that may rework the RuleSet before compilation. apply forwards to beforeCompile, so it acts
 * as a UnaryOperator.
 */
package tw.com.branenor.rule.function;

import java.util.function.UnaryOperator;

import tw.com.branenor.rule.base.RuleSet;

/**
 * 編譯之前 (Before Compile) 對 {@link RuleSet} 加工或擴充時使用
 */
@FunctionalInterface
public interface BeforeCompile extends UnaryOperator<RuleSet> {

  @Override
  default RuleSet apply(RuleSet rules) {
    return beforeCompile(rules);
  }

  RuleSet beforeCompile(RuleSet rules);

}
