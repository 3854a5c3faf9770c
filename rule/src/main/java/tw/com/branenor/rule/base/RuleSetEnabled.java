/*
 * Enables exactly the rule codes found in a rule set. It joins the codes of every resource into
 * one alternation, such as (a|b|c), and compiles it at construction.
 */
package tw.com.branenor.rule.base;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tw.com.branenor.util.StringUtils;

public class RuleSetEnabled extends RuleResourceEnabled {

  private Pattern pattern;

  public RuleSetEnabled(RuleSet rules) {
    // The codes are inserted as raw regex text, so any metacharacters in them act as regex. An
    // empty set gives (), which matches only the empty name.
    String regex = rules.stream()
        .map(this::enabledNames)
        .flatMap(Collection::stream)
        .collect(Collectors.joining("|", "(", ")"));

    this.pattern = Pattern.compile(regex);
  }

  private Collection<String> enabledNames(RuleResource ruleResource) {
    return ruleResource.getRuleCodes();
  }

  @Override
  public Pattern pattern() {
    return pattern;
  }

  @Override
  public Pattern combine(Pattern pattern) {
    String regex = StringUtils.format("{}|{}", StringUtils.substringBeforeLast(this.pattern.pattern(), ")"),
        StringUtils.substringAfter(pattern.pattern(), "("));
    this.pattern = Pattern.compile(regex);
    return this.pattern;
  }

}
