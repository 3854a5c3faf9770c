/*
 * Holds one branch of a rule's conditional chain and renders it as a DRL conditional that jumps to
 * a numbered consequence label.
 */
package tw.com.branenor.rule.drools.drl;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tw.com.branenor.commons.enums.ConditionType;

public class DrlCondition implements Drl {

  private ConditionType conditionType;

  private String condition;

  public DrlCondition conditionType(ConditionType conditionType) {
    this.conditionType = Objects.requireNonNull(conditionType,
        "ConditionType can not be null.");
    return this;
  }

  public DrlCondition condition(String condition) {
    this.condition = condition;
    return this;
  }

  /**
   * IF and ELSE_IF render as value (text) do[_n], with each further line of the condition indented
   * by three tabs. For example, IF with sequence 3 gives value (a > 1) do[_3]. The indented text
   * is written back into the field. ELSE renders without text. Other types throw, and a null type
   * throws NullPointerException, as does a null condition for IF and ELSE_IF.
   */
  public String compile(int sequence) {
    
    switch (conditionType) {
    case IF:
    case ELSE_IF:
      String[] conditions = condition.split("\n");
      condition = Stream.of(conditions).collect(Collectors.joining("\n\t\t\t")); 
      return conditionType.getValue() + " (" + condition + ") do[_" + sequence + "]"; 
    case ELSE:
      return conditionType.getValue() + " do[_" + sequence + "]";
    default:
      throw new UnsupportedOperationException(conditionType + " is unsupported operation.");
    }
  }

  public ConditionType getConditionType() {
    return this.conditionType;
  }

  public String getCondition() {
    return this.condition;
  }
  
}
