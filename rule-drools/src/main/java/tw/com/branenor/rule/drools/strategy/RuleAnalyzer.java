/*
 * Contract for picking the Drools cache strategy from a requested strategy and its rule set.
 */
package tw.com.branenor.rule.drools.strategy;

import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.drools.builder.DroolsCacheStrategy;
import tw.com.branenor.rule.enums.RuleCacheStrategy;

public interface RuleAnalyzer {

  DroolsCacheStrategy analyze(RuleCacheStrategy strategy, RuleSet rules);
}
