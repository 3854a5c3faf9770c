/*
 * Decides which rule names are enabled by matching them against a regular expression. Subclasses
 * supply the pattern and a way to merge another pattern into it.
 */
package tw.com.branenor.rule.base;

import java.util.regex.Pattern;

import tw.com.branenor.util.StringUtils;

public abstract class RuleResourceEnabled {

  public static RuleResourceEnabled ofRegex(String regex) {
    // This class recompiles the regex on each pattern() call. Its combine returns a new pattern
    // without changing what pattern() returns later.
    return new RuleResourceEnabled() {
      @Override
      public Pattern pattern() {
        return Pattern.compile(regex);
      }
      
      @Override
      public Pattern combine(Pattern pattern) {
        String newRegex = StringUtils.format("{}|{}", StringUtils.substringBeforeLast(regex, ")"),
            StringUtils.substringAfter(pattern.pattern(), "("));
        return Pattern.compile(newRegex);
      }
    };
  }

  /**
   * Uses matches(), so the whole name must match, not just a part of it.
   */
  public boolean matchName(String name) {
    return pattern().matcher(name).matches();
  }

  public abstract Pattern pattern();
  
  public abstract Pattern combine(Pattern pattern);

}
