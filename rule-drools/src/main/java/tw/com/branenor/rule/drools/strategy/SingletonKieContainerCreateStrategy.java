/*
 * Keeps one long-lived KieFileSystem, builder and KieContainer under a fixed release id and
 * updates them incrementally as rule sets arrive. Each resolveCreate takes the write lock, writes
 * every rule, keeps only paths whose content is new or changed, and runs an incremental build. It
 * then creates the container on first use or updates it to the same release id. Compile errors
 * evict the failing resources from the file system and the RULE cache before a
 * RuleCompileException is thrown. RuleCache uses the lock, the container and the evict, rebuild
 * and reset methods to remove rules.
 */
package tw.com.branenor.rule.drools.strategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.Results;
import org.kie.api.runtime.KieContainer;
import org.kie.internal.builder.IncrementalResults;
import org.kie.internal.builder.InternalKieBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.collect.Maps;
import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.enums.RuleCacheKey;
import tw.com.branenor.rule.exception.RuleCompileException;

@Component
@Lazy
public class SingletonKieContainerCreateStrategy extends AbstractKieContainerCreateStrategy {

	/**
	 * The version never changes, so every rebuild replaces the same module and updateToVersion
	 * reloads it.
	 */
	private final ReleaseId releaseId = kServices.newReleaseId("tw.com.branenor", "rule-singleton", "1.0-SNAPSHOT");
	/**
	 * Shared with RuleCache: creation and removal take the write lock, and isRuleExists takes the
	 * read lock.
	 */
	private final StampedLock lock = new StampedLock();
	/**
	 * Never replaced; reset keeps it, so written .drl files survive a reset until evicted.
	 */
	private KieFileSystem kFileSystem = kServices.newKieFileSystem().generateAndWritePomXML(releaseId);
	private InternalKieBuilder kBuilder = (InternalKieBuilder)kServices.newKieBuilder(kFileSystem);
	/**
	 * Null until the first newKieContainer and again after reset; isRuleInitial tests it.
	 */
	private KieContainer kContainer;
	@Autowired
	private RuleCache ruleCache;

	@Override
	public Optional<KieContainer> resolveCreate(RuleSet rules) {
		// Set before innerCreate, because the helpers it calls read the logger through getLog.
		log.set(new Slf4jLoggerDecorator(LoggerFactory.getLogger(getClass()), rules.getRuleLogger()));
		return innerCreate(rules);
	}

	private Optional<KieContainer> innerCreate(RuleSet rules) {
		long stamp = lock.writeLock();
		try {
			// Null paths mark unchanged rules and are dropped; even when none remain, the
			// incremental build runs and the existing container is updated.
			return rules.stream()
					.map(this::writeToKieFileSystem)
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.collectingAndThen(Collectors.toSet(), this::buildAll))
					.map(this::newKieContainer)
					.get();
		} finally {
			lock.unlockWrite(stamp);
		}
	}

	/**
	 * 
	 * @param rule
	 * @return the written path, or null if the rule is unchanged
	 * @see KieFileSystem#write(String, String)
	 */
	private String writeToKieFileSystem(RuleResource rule) {
		final Logger log = getLog();
		String resourceCode = rule.getResourceCode();
		String path = getPath(resourceCode);
		InputStream resource = rule.getResources();
		try {
			byte[] cachedFile = readFromKieFileSystem(path);
			// The new content is written whether or not it changed; the bytes read first are what
			// the comparison uses.
			writeToKieFileSystem(path, rule.getResourceContent());
			if (cachedFile == null) {
				log.debug("no such rule {}, write to KieFileSystem.", resourceCode);
				putCache(rule);
			} else if (!IOUtils.contentEquals(resource, new ByteArrayInputStream(cachedFile))) {
				log.debug("rule changed {}, write to KieFileSystem.", resourceCode);
				updateCache(rule);
			} else {
				log.debug("{} \"{}\" loaded.", rule.getClass().getSimpleName(), resourceCode);
				path = null;
			}
		} catch (Exception e) {
			// On any failure the path is still returned, so the rule stays in the build.
			log.error("write rule \"{" + resourceCode + "}\" error", e);
		} finally {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					log.error("close rule \"{" + resourceCode + "}\" error", e);
				}
			}
		}

		return path;
	}

	Optional<Set<String>> buildAll(Set<String> paths) {
		final Logger log = getLog();
		log.info("collect required build rules finished. rule size: {}", paths.size());
		IncrementalResults results = kBuilder.incrementalBuild();
		Results initialBuildResults = kBuilder.getResults();
		// Errors in the builder's whole results evict each resource named by the part of the
		// message path before ".drl", then abort.
		if (initialBuildResults.hasMessages(Message.Level.ERROR)) {
			List<Message> errorMessages = initialBuildResults.getMessages(Message.Level.ERROR);
			errorMessages.stream()
					.map(Message::getPath)
					.map(f -> StringUtils.substringBefore(f, ".drl"))
					.distinct()
					.collect(Collectors.collectingAndThen(Collectors.toSet(), this::evictCache));
			throw new RuleCompileException("Initial Build Rule Errors:\n" + errorMessages
					.stream()
					.map(Object::toString)
					.collect(Collectors.joining("\n")));
		}
		// Only ERROR messages added by this incremental build are checked here; they are evicted
		// and reported the same way.
		List<Message> errorAddMessages = results.getAddedMessages()
				.stream()
				.filter(m -> Message.Level.ERROR.equals(m.getLevel()))
				.collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(errorAddMessages)) {
			errorAddMessages.stream()
					.map(Message::getPath)
					.map(f -> StringUtils.substringBefore(f, ".drl"))
					.distinct()
					.collect(Collectors.collectingAndThen(Collectors.toSet(), this::evictCache));
			throw new RuleCompileException("Build Rule Errors:\n" + errorAddMessages);
		}
		log.info("build all rules finished, total cached rule size: {}", this.ruleCache.getCachedRuleSize());

		return Optional.of(paths);
	}

	Optional<KieContainer> newKieContainer(Set<String> paths) {
		final Logger log = getLog();
		if (kContainer == null) {
			kContainer = kServices.newKieContainer(releaseId);
			kContainer.newKieSession().dispose();// 預先建立並釋放一次 KieSession
			log.debug("KieContainer initial finished.");
		} else {
			// Same release id: the container swaps in the module just rebuilt.
			kContainer.updateToVersion(releaseId);
			log.debug("KieContainer update finished.");
		}

		return Optional.ofNullable(kContainer);
	}

	@SuppressWarnings("unchecked")
	private void putCache(RuleResource rule) {
		Map<String, Set<String>> drls = this.ruleCache.get(RuleCacheKey.SINGLETON_RULES, (Class<Map<String, Set<String>>>) RuleCacheKey.SINGLETON_RULES.getClassType());
		if (drls == null) {
			drls = Maps.newHashMap();
			this.ruleCache.put(RuleCacheKey.SINGLETON_RULES, drls);
		}
		// Rule names are added here; updateCache replaces them and evictCache drops them.
		drls.computeIfAbsent(rule.getResourceCode(), k -> new HashSet<>()).addAll(rule.getRuleCodes());
		// Counted once per new resource code, however many rule names it holds; updateCache leaves
		// the count unchanged.
		this.ruleCache.increaseCachedRuleSize();
	}

	@SuppressWarnings("unchecked")
	private void updateCache(RuleResource rule) {
		Map<String, Set<String>> drls = this.ruleCache.get(RuleCacheKey.SINGLETON_RULES, (Class<Map<String, Set<String>>>) RuleCacheKey.SINGLETON_RULES.getClassType());
		// The changed content's rule names replace the old ones.
		drls.put(rule.getResourceCode(), new HashSet<>(rule.getRuleCodes()));
	}

	/**
	 * Returns Void so it can serve as a collectingAndThen finisher.
	 */
	Void evictCache(Collection<String> codes) {
		final Logger log = getLog();
		codes.stream()
				.forEach(this::evictCache);
		log.info("rule remove from cache. {} ", codes);
		log.info("total cached rule size change to: {}", this.ruleCache.getCachedRuleSize());
		return null;
	}

	@SuppressWarnings("unchecked")
	void evictCache(String code) {
		// A code that was never cached leaves the count as it is.
		if (this.ruleCache.get(RuleCacheKey.SINGLETON_RULES, Map.class)
				.remove(code) != null) {
			ruleCache.decreaseCachedRuleSize();
		}
		// The .drl file is deleted even when the code was not in the map.
		this.deleteFromKieFileSystem(getPath(code));
	}

	private byte[] readFromKieFileSystem(String path) {
		return this.kFileSystem.read(path);
	}

	private void writeToKieFileSystem(String path, String content) {
		this.kFileSystem.write(path, content);
	}

	private void deleteFromKieFileSystem(String path) {
		this.kFileSystem.delete(path);
	}

	public KieContainer getkContainer() {
		return kContainer;
	}

	public boolean isRuleInitial() {
		return getkContainer() != null;
	}

	StampedLock getLock() {
		return lock;
	}

	void removeRepository() {
		removeRepository(releaseId);
	}

	void removeRepository(ReleaseId releaseId) {
		kServices.getRepository().removeKieModule(releaseId);
	}

	/**
	 * Removes the module from the repository and starts a new builder over the same file system;
	 * with kContainer null, the next newKieContainer creates a new container.
	 */
	void reset() {
		this.removeRepository();
		this.kBuilder = (InternalKieBuilder) kServices.newKieBuilder(this.kFileSystem);
		this.kContainer = null;
	}
}
