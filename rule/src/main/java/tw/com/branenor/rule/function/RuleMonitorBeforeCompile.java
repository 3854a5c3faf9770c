/*
 * Records used heap (total minus free) after a GC request, then starts the stop watch, passing
 * rules through unchanged. RuleMonitorAfterCompile must receive the same StopWatch and map.
 */
package tw.com.branenor.rule.function;

import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;

import tw.com.branenor.rule.base.RuleSet;

public class RuleMonitorBeforeCompile implements BeforeCompile {

  private StopWatch stopWatch;
  private Map<MemoryInfoKey, Long> memoryInfo;

  public RuleMonitorBeforeCompile(StopWatch stopWatch, Map<MemoryInfoKey, Long> memoryInfo) {
    this.stopWatch = stopWatch;
    this.memoryInfo = memoryInfo;
  }

  @Override
  public RuleSet beforeCompile(RuleSet rules) {
    System.gc();
    memoryInfo.put(MemoryInfoKey.BEFORE,
        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    // Starting after the GC keeps collection time out of the measured compile time. Starting an
    // already running watch throws.
    stopWatch.start();
    return rules;
  }

  public enum MemoryInfoKey {
    BEFORE, AFTER
  }

}
