/*
 * Compiles each rule set into its own new KieContainer. Every resolveCreate call gets a fresh
 * KieFileSystem and a release id whose version is a random UUID, writes each rule into it, builds
 * once, and creates a container only if some path was collected. init runs a single always-true
 * rule through this path at bean start-up and opens and disposes one session.
 */
package tw.com.branenor.rule.drools.strategy;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.runtime.KieContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.log.decorator.Slf4jLoggerDecorator;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;
import tw.com.branenor.rule.exception.RuleCompileException;

@Component
public class PrototypeKieContainerCreateStrategy extends AbstractKieContainerCreateStrategy {

  /**
   * 以一條空規則預先建立 KieContainer，並開啟一次 KieSession
   */
  @PostConstruct
  public void init() {
    RuleResource ruleResource = new RuleResource("init", "rule \"init\" when eval(true) then end");
    RuleSet rules = new RuleSet();
    rules.add(ruleResource);
    // With one rule a path is always collected, so get() finds a container.
    KieContainer kContainer = resolveCreate(rules).get();
    kContainer.newKieSession().dispose();
  }

  @Override
  public Optional<KieContainer> resolveCreate(RuleSet rules) {
    log.set(new Slf4jLoggerDecorator(LoggerFactory.getLogger(getClass()), rules.getRuleLogger()));
    KieFileSystem kFileSystem = kServices.newKieFileSystem();
    final ReleaseId releaseId = kServices.newReleaseId("tw.com.branenor", "rule-prototype",
        UUID.randomUUID().toString());
    // An empty rule set still builds, then yields an empty Optional because newKieContainer gets
    // no paths; get() only unwraps the outer Optional, which buildAll always fills.
    return rules.stream()
        .map(rule -> writeToKieFileSystem(kFileSystem, rule, releaseId))
        .collect(Collectors.collectingAndThen(Collectors.toSet(), paths -> buildAll(kFileSystem, paths)))
        .map(p -> newKieContainer(p, releaseId))
        .get();
  }

  /**
   * 
   * @param kFileSystem
   * @param rule
   * @param releaseId
   * @return the written path
   * @see KieFileSystem#write(String, String)
   */
  String writeToKieFileSystem(KieFileSystem kFileSystem, RuleResource rule, ReleaseId releaseId) {
    final Logger log = getLog();
    String resourceCode = rule.getResourceCode();
    String path = getPath(resourceCode);
    kFileSystem = kFileSystem.generateAndWritePomXML(releaseId);
    log.debug("no such rule {}, write to KieFileSystem.", resourceCode);
    try {
      kFileSystem.write(path, rule.getResourceContent());
    } catch (Exception e) {
      // A failed write is only logged; the path is still returned and the build goes on without
      // that file's content.
      log.error("write rule \"{" + resourceCode + "}\" error", e);
    }

    return path;
  }

  Optional<Set<String>> buildAll(KieFileSystem kFileSystem, Set<String> paths) {
    final Logger log = getLog();
    log.info("collect required build rules finished. rule size: {}", paths.size());
    KieBuilder kBuilder = kServices.newKieBuilder(kFileSystem);
    kBuilder.buildAll();
    // Any ERROR message aborts with the full build results; warnings alone let the build pass.
    if (kBuilder.getResults().hasMessages(Message.Level.ERROR)) {
      throw new RuleCompileException("Build Errors:\n" + kBuilder.getResults().toString());
    }
    log.info("build all rules finished.");
    return Optional.of(paths);
  }

  Optional<KieContainer> newKieContainer(Set<String> paths, ReleaseId releaseId) {
    final Logger log = getLog();
    Optional<KieContainer> kContainer = CollectionUtils.isNotEmpty(paths) ? Optional.of(kServices.newKieContainer(releaseId)) : Optional.empty();
    log.debug("KieContainer initial finished.");
    return kContainer;
  }
}
