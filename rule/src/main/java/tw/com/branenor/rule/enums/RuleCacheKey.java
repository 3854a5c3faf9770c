package tw.com.branenor.rule.enums;

import java.util.Map;

public enum RuleCacheKey {

  SINGLETON_RULES(Map.class);

  private Class<?> classType;

  private <T> RuleCacheKey(Class<T> classType) {
    this.classType = classType;
  }

  /**
   * Callers cast the result to the class type they expect; it is never checked against the stored
   * class.
   */
  public Class<?> getClassType() {
    return classType;
  }
}
