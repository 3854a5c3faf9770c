package tw.com.branenor.rule.drools.strategy;

import java.util.Optional;

import org.kie.api.runtime.KieContainer;

import tw.com.branenor.rule.base.RuleSet;

/**
 * Builds a KieContainer from a RuleSet. An empty Optional means no container was built.
 */
public interface KieContainerCreateStrategy {

	Optional<KieContainer> resolveCreate(RuleSet rules);

	/**
	 * @param rules
	 *            定義 Rule 來源的集合
	 * @param kbase
	 *            KieBase 名稱，可為 null
	 * @return a KieContainer
	 */
	Optional<KieContainer> resolveCreate(RuleSet rules, String kbase);
}
