package tw.com.branenor.rule.compiler;

import tw.com.branenor.rule.base.RuleResource;

/**
 * {@link RuleResource} 編譯器
 */
@FunctionalInterface
public interface RuleResourceCompiler {

  /**
   * 編譯並產生 {@link RuleResource}
   * 
   * @return {@link RuleResource}
   */
  RuleResource compile();

}
