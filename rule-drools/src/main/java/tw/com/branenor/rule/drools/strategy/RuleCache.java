/*
 * Wraps the Spring cache named RULE, delegating every Cache method to it, and adds rule queries
 * and removal for the singleton strategy. Under SINGLETON_RULES it reads the map from resource
 * code to that resource's rule names, which the singleton strategy fills. Existence checks look
 * those names up in the singleton container's KieBase, while removal deletes them, evicts the
 * codes and resets the container under the strategy's write lock. A counter tracks how many
 * resource codes are cached.
 */
package tw.com.branenor.rule.drools.strategy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.kie.api.KieBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import tw.com.branenor.rule.enums.RuleCacheKey;

@Component
@Lazy
public class RuleCache implements Cache {

	private final static Logger log = LoggerFactory.getLogger(RuleCache.class);

	/**
	 * Every lookup and removal uses this package, so rules declared in any other package are never
	 * found or removed.
	 */
	private final String DEFAULT_PKG = "defaultpkg";

	/**
	 * Raised by the singleton strategy when a new resource code is cached and lowered when a
	 * cached code is evicted.
	 */
	private AtomicInteger cachedRuleSize = new AtomicInteger(0);

	@Autowired
	private CacheManager cacheManager;
	private Cache cache;
	@Autowired
	private SingletonKieContainerCreateStrategy singletonStrategy;

	@PostConstruct
	public void init() {
		this.cache = cacheManager.getCache("RULE");
	}

	int increaseCachedRuleSize() {
		// Returns the count before the change, e.g. 3 as the count goes from 3 to 4; decrease
		// works the same way.
		return cachedRuleSize.getAndIncrement();
	}

	int decreaseCachedRuleSize() {
		return cachedRuleSize.getAndDecrement();
	}

	public int getCachedRuleSize() {
		return cachedRuleSize.get();
	}

	@Override
	public void put(Object key, Object value) {
		this.cache.put(key, value);
	}

	@Override
	public ValueWrapper get(Object key) {
		return this.cache.get(key);
	}

	@Override
	public <T> T get(Object key, Class<T> type) {
		return this.cache.get(key, type);
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		return this.cache.putIfAbsent(key, value);
	}

	@Override
	public void evict(Object key) {
		this.cache.evict(key);
	}

	@Override
	public void clear() {
		this.cache.clear();
	}

	@Override
	public String getName() {
		return this.cache.getName();
	}

	@Override
	public Object getNativeCache() {
		return this.cache.getNativeCache();
	}

	@SuppressWarnings("unchecked")
	public boolean isRuleResourceExists(String code) {
		boolean isRuleExists = false;
		if (this.singletonStrategy.isRuleInitial()) {
			// A resource exists only if it has an entry and every rule name in it is in the
			// KieBase; an entry with no names counts as existing, since allMatch is true on an
			// empty stream.
			Map<String, Set<String>> drls = this.get(RuleCacheKey.SINGLETON_RULES, (Class<Map<String, Set<String>>>) RuleCacheKey.SINGLETON_RULES.getClassType());
			isRuleExists = Optional.ofNullable(drls.get(code))
					.map(rules -> rules.stream().allMatch(this::isRuleExists))
					.orElse(false);
		} else {
			log.info("Rule is not initial in cache.");
		}
		return isRuleExists;
	}

	public boolean isRuleExists(String code) {
		boolean isRuleExists = false;
		// The read lock keeps removeRules and removeAllRules from resetting the container meanwhile.
		long stamp = this.singletonStrategy.getLock().readLock();
		try {
			if (this.singletonStrategy.isRuleInitial()) {
				KieBase kieBase = this.singletonStrategy.getkContainer().getKieBase();
				isRuleExists = kieBase.getRule(DEFAULT_PKG, code) != null;
			} else {
				log.info("Rule is not initial in cache.");
			}
		} finally {
			this.singletonStrategy.getLock().unlockRead(stamp);
		}
		return isRuleExists;
	}

	public void removeRules(String... codes) {
		Objects.requireNonNull(codes);
		removeRules(Arrays.asList(codes));
	}

	@SuppressWarnings("unchecked")
	public void removeRules(Collection<String> codes) {
		Objects.requireNonNull(codes);
		if (this.singletonStrategy.isRuleInitial()) {
			KieBase kieBase = this.singletonStrategy.getkContainer().getKieBase();
			Map<String, Set<String>> drls = this.get(RuleCacheKey.SINGLETON_RULES, (Class<Map<String, Set<String>>>) RuleCacheKey.SINGLETON_RULES.getClassType());
			StampedLock lock = this.singletonStrategy.getLock();

			long stamp = lock.writeLock();
			try {
				// Names under each code are removed from the current KieBase; codes without an
				// entry are skipped.
				codes.stream()
						.map(drls::get)
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.forEach(rule -> kieBase.removeRule(DEFAULT_PKG, rule));
				// Drops the codes from the map and the count and deletes their .drl files, so the
				// key set below holds only the remaining resources.
				this.singletonStrategy.evictCache(codes);
				// Discards the module, builder and container; buildAll then returns a present
				// Optional even with no resources left, so a new container is created unless the
				// build throws.
				this.singletonStrategy.reset();
				// 以剩下的規則重新建置 KieContainer
				drls.keySet().stream()
						.map(this.singletonStrategy::getPath)
						.collect(Collectors.collectingAndThen(Collectors.toSet(), this.singletonStrategy::buildAll))
						.ifPresent(this.singletonStrategy::newKieContainer);
			} finally {
				// A RuleCompileException from the rebuild still releases the lock here.
				lock.unlockWrite(stamp);
			}
		} else {
			log.info("Rule is not initial in cache.");
		}
	}

	@SuppressWarnings("unchecked")
	public void removeAllRules() {
		if (this.singletonStrategy.isRuleInitial()) {
			KieBase kieBase = this.singletonStrategy.getkContainer().getKieBase();
			Map<String, Set<String>> drls = this.get(RuleCacheKey.SINGLETON_RULES, (Class<Map<String, Set<String>>>) RuleCacheKey.SINGLETON_RULES.getClassType());
			StampedLock lock = this.singletonStrategy.getLock();

			long stamp = lock.writeLock();
			try {
				drls.values().stream()
						.flatMap(Collection::stream)
						.forEach(rule -> kieBase.removeRule(DEFAULT_PKG, rule));
				// The collector finishes the key set before evictCache removes entries from the
				// map, so removal never runs during iteration.
				drls.keySet()
						.stream()
						.collect(Collectors.collectingAndThen(Collectors.toSet(), this.singletonStrategy::evictCache));
				// No rebuild follows, so isRuleInitial stays false and the checks above return
				// false until the singleton strategy creates a container again.
				this.singletonStrategy.reset();
			} finally {
				lock.unlockWrite(stamp);
			}
		} else {
			log.info("Rule is not initial in cache.");
		}

	}
}
