/*
 * Extracts a rule name from one trimmed line of rule text. containsName tests whether the line
 * starts with the whole word rule in any case, and getName strips the keyword and the quotes
 * through four regex replacements applied in order.
 */
package tw.com.branenor.rule.base;

import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RuleName {

  private static final Logger log = LoggerFactory.getLogger(RuleName.class);

  static final Function<String, String> removeRuleKeyword = line -> line.replaceFirst("^\\b[rR][uU][lL][eE]\\b\\s{1,}", "");

  static final Function<String, String> removeFirstQuotation = line -> line.replaceFirst("^\"", "");

  static final Function<String, String> removeAfterSpace = line -> line.replaceFirst("\\s{1,}.*$", "");

  static final Function<String, String> removeLastQuotation = line -> line.replaceFirst("\"$", "");

  private final String line;

  RuleName(String line) {
    this.line = Objects.requireNonNull(line).trim();
  }

  /**
   * Example: the line rule "age-check" when loses the keyword, then the leading quote, then
   * everything from the first space, then the trailing quote, leaving age-check. A quoted name
   * that holds a space keeps only its first word.
   */
  public String getName() {
    String ruleName = removeRuleKeyword
        .andThen(removeFirstQuotation)
        .andThen(removeAfterSpace)
        .andThen(removeLastQuotation)
        .apply(line);
    log.trace("Returing rule name [{}]", ruleName);
    return ruleName;
  }

  public boolean containsName() {
    // The \b after the keyword means a line starting with rules or ruleset does not count.
    boolean matched = line.matches("^\\b[rR][uU][lL][eE]\\b.*");
    log.trace("Detecting line '{}', contains rule name? {}", line, matched);
    return matched;
  }

}
