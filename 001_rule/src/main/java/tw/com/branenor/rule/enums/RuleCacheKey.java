package tw.com.branenor.rule.enums;

import java.util.Map;

public enum RuleCacheKey {

  SINGLETON_RULES(Map.class);

  private Class<?> classType;

  private <T> RuleCacheKey(Class<T> classType) {
    this.classType = classType;
  }

  /**
   * Unchecked cast: T is chosen by the caller and never checked against the stored class.
   */
  @SuppressWarnings("unchecked")
  public <T> Class<T> getClassType() {
    return (Class<T>) classType;
  }
}
