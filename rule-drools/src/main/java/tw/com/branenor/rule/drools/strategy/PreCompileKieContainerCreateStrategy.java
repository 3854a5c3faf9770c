/*
 * Returns the container Drools builds from the classpath instead of compiling the given rules,
 * which only gate the call and supply the logger. An empty or null set gives an empty Optional;
 * otherwise the set's content is disposed, the thread's logger is set, and the named or default
 * KieBase is created before the container is returned.
 */
package tw.com.branenor.rule.drools.strategy;

import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.kie.api.KieServices;
import org.kie.api.runtime.KieContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.rule.base.RuleSet;

@Component
public class PreCompileKieContainerCreateStrategy extends AbstractKieContainerCreateStrategy {

	@Override
	public Optional<KieContainer> resolveCreate(RuleSet rules) {
		return resolveCreate(rules, null);
	}

	@Override
	public Optional<KieContainer> resolveCreate(RuleSet rules, String kbase) {
		if (CollectionUtils.isEmpty(rules)) {
			return Optional.empty();
		}
		this.clearContent(rules);
		log.set(new Slf4jLoggerDecorator(LoggerFactory.getLogger(getClass()), rules.getRuleLogger()));
		return Optional.of(this.innerCreate(kbase));
	}

	private void clearContent(RuleSet rules) {
		rules.disposeContent();
	}

	private KieContainer innerCreate(String kbase) {
		return Optional.of(kServices)
				.map(KieServices::getKieClasspathContainer)
				.map(kContainer -> buildAll(kContainer, kbase))
				.get();
	}

	private KieContainer buildAll(KieContainer kContainer, String kbase) {
		final Logger log = getLog();
		// getKieBase is called only to create the KieBase, and its result is discarded; a null
		// kbase picks the default KieBase.
		Optional.ofNullable(kbase)
				.map(kContainer::getKieBase)
				.orElseGet(kContainer::getKieBase);
		log.info("build all rules finished. kbase: {}", kbase);

		return kContainer;
	}
}
