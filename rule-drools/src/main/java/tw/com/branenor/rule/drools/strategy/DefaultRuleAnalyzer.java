/*
 * Turns a requested rule cache strategy into the matching Drools cache strategy, using the enum's
 * default when none is given, and logs the choice through a logger decorated with the rule set's
 * logger.
 */
package tw.com.branenor.rule.drools.strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.drools.builder.DroolsCacheStrategy;
import tw.com.branenor.rule.enums.RuleCacheStrategy;

@Component
public class DefaultRuleAnalyzer implements RuleAnalyzer {

	@Override
	public DroolsCacheStrategy analyze(RuleCacheStrategy strategy, RuleSet rules) {
		// rules must not be null, since its logger is read before the strategy is checked.
		final Logger log = new Slf4jLoggerDecorator(LoggerFactory.getLogger(getClass()), rules.getRuleLogger());
		DroolsCacheStrategy droolsCacheStrategy = null;
		RuleCacheStrategy ruleCreationStrategy = strategy == null ? RuleCacheStrategy.defaultCacheStrategy() : strategy;
		switch (ruleCreationStrategy) {
		// AUTO has no Drools counterpart and is treated as SINGLETON.
		case AUTO:
			droolsCacheStrategy = DroolsCacheStrategy.SINGLETON;
			break;
		case SINGLETON:
			droolsCacheStrategy = DroolsCacheStrategy.SINGLETON;
			break;
		case PROTOTYPE:
			droolsCacheStrategy = DroolsCacheStrategy.PROTOTYPE;
			break;
		case PRE_COMPILE:
			droolsCacheStrategy = DroolsCacheStrategy.PRE_COMPILE;
			break;
		default:
			// Reached for a constant not listed above.
			throw new IllegalArgumentException(String.format("Unsupported rule create strategy %s!", strategy));
		}

		log.debug("rule strategy: {}, return {}", ruleCreationStrategy, droolsCacheStrategy.name());

		return droolsCacheStrategy;
	}

}
