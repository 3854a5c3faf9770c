/*
 * Ends the measurement begun by RuleMonitorBeforeCompile. It stops the shared stop watch and logs
 * elapsed compile time, then logs how much used heap grew. The container is returned unchanged.
 */
package tw.com.branenor.rule.function;

import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.branenor.rule.RuleExecutionContainer;
import tw.com.branenor.rule.function.RuleMonitorBeforeCompile.MemoryInfoKey;

public class RuleMonitorAfterCompile implements AfterCompile {

  private final Logger log = LoggerFactory.getLogger(RuleMonitorAfterCompile.class);

  private StopWatch stopWatch;
  private Map<MemoryInfoKey, Long> memoryInfo;

  public RuleMonitorAfterCompile(StopWatch stopWatch, Map<MemoryInfoKey, Long> memoryInfo) {
    this.stopWatch = stopWatch;
    this.memoryInfo = memoryInfo;
  }

  @Override
  public RuleExecutionContainer afterCompile(RuleExecutionContainer ruleContainer) {
    // The StopWatch must be the one the before hook started; stopping a watch that is not running
    // throws.
    stopWatch.stop();
    log.info("compile finished [{}]", stopWatch);

    // Memory
    System.gc();
    memoryInfo.put(MemoryInfoKey.AFTER,
        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    // Needs a BEFORE entry in the shared map, or unboxing null throws. For example, 120000000
    // before and 150000000 after logs 30000000.
    log.info("Memory increase:\t" + (memoryInfo.get(MemoryInfoKey.AFTER)
        - memoryInfo.get(MemoryInfoKey.BEFORE)));

    return ruleContainer;
  }

}
