/*
 * Shared base for the KieContainer creation strategies: one KieServices for all subclasses, a
 * per-thread logger that each subclass sets before building, and the mapping from a resource code
 * to its .drl path.
 */
package tw.com.branenor.rule.drools.strategy;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.kie.api.KieServices;
import org.kie.api.runtime.KieContainer;
import org.slf4j.Logger;

import tw.com.branenor.rule.base.RuleSet;

public abstract class AbstractKieContainerCreateStrategy implements KieContainerCreateStrategy {

	protected final static ThreadLocal<Logger> log = new ThreadLocal<Logger>();
	protected final static KieServices kServices = KieServices.Factory.get();

	protected String getPath(String code) {
		// E.g. "loan" becomes "src/main/resources/loan.drl", while "loan.DRL" keeps its suffix
		// because the check ignores case.
		return "src/main/resources/" + (StringUtils.endsWithIgnoreCase(code, ".drl") ? code : code + ".drl");
	}

	protected Logger getLog() {
		return log.get();
	}

	@Override
	public Optional<KieContainer> resolveCreate(RuleSet rules, String kbase) {
		return resolveCreate(rules);
	}

}
