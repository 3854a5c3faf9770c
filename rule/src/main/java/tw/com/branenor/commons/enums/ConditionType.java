package tw.com.branenor.commons.enums;

/**
 * Branch kinds of a rule, each with its DRL words.
 */
public enum ConditionType {

  IF("if"),
  ELSE_IF("else if"),
  ELSE("else");

  private final String value;

  private ConditionType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
