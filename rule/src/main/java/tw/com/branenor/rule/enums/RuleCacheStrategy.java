/*
 * Cache strategies for rules, plus one default shared by every caller.
 */
package tw.com.branenor.rule.enums;

public enum RuleCacheStrategy {

  AUTO,
  SINGLETON,
  PROTOTYPE,
  PRE_COMPILE;

  /**
   * Starts as SINGLETON; the setter replaces it globally, and null is accepted.
   */
  private static RuleCacheStrategy defaultCacheStrategy = SINGLETON;

  public static RuleCacheStrategy defaultCacheStrategy() {
    return defaultCacheStrategy;
  }

  public static void setDefaultCacheStrategy(RuleCacheStrategy defaultCacheStrategy) {
    RuleCacheStrategy.defaultCacheStrategy = defaultCacheStrategy;
  }
}
