/*
 * Holds one rule's text and takes its name from the first line that, once trimmed, starts with the
 * word rule in any case. The name is empty when no such line exists.
 */
package tw.com.branenor.rule.base;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class Rule {

  private final Optional<String> name;
  
  private String content;

  public Rule(CharSequence content) {
    this(Objects.requireNonNull(content).toString());
  }
  
  public Rule(String content) {
    this.content = Objects.requireNonNull(content);
    this.name = Stream.of(content.split("\n"))
        .map(RuleName::new)
        .filter(RuleName::containsName)
        .map(RuleName::getName)
        .findFirst();
  }
  
  /**
   * This constructor sets only the name.
   */
  public Rule(Optional<String> name) {
    this.name = name;
  }

  public Optional<String> getName() {
    return name;
  }

  public String getContent() {
    return content;
  }

  public boolean isEmpty() {
    return content.isEmpty();
  }

}
