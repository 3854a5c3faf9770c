/*
 * Covers the rule base classes through their visible effects. RuleResource reads rule names out of
 * DRL text, and RuleSet sorts and disposes content in place. Structures merge into one resource
 * while plain resources are kept. Enabled patterns match whole names and grow by combining.
 * FactorSet filters and finds by predicate and type.
 */
package tw.com.branenor.rule.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

public class RuleBaseTest {

  /**
   * Every structure built here shares the same import shape and the same global line, so two of
   * them are enough to check that the merge writes shared lines once.
   */
  private static RuleResourceStructure structure(String code, String imported) {
    return new RuleResourceStructure(code, "package p;", Arrays.asList("import " + imported + ";"),
        Arrays.asList("global org.slf4j.Logger log;"), Arrays.asList("rule \"" + code + "\" when then end"));
  }

  @Test
  public void ruleCodesComeFromTheRuleNames() {
    // Both the quoted lower-case rule and the unquoted upper-case RULE count as names, and the
    // text splits into two rules. The second ends in END in the source, yet its parsed content
    // ends with a newline, end, newline.
    RuleResource resource = new RuleResource("r1", "rule \"Disc\" salience 10\nwhen then end\n  RULE Two when then END");

    assertEquals(new HashSet<>(Arrays.asList("Disc", "Two")), resource.getRuleCodes());
    assertEquals(2, resource.getRules().size());
    assertTrue(resource.getRules().get(1).getContent().endsWith("\nend\n"));
  }

  @Test
  public void sortedReplacesTheBagAndDisposeContentKeepsTheResources() {
    RuleSet rules = new RuleSet(new HashSet<>(Arrays.asList(new RuleResource("b", ""), new RuleResource("a", ""),
        new RuleResource("c", ""))));

    // sorted reorders this same instance and returns it, replacing the unordered HashSet bag with
    // the order by resource code.
    RuleSet sorted = rules.sorted(Comparator.comparing(RuleResource::getResourceCode));

    assertSame(rules, sorted);
    assertEquals(Arrays.asList("a", "b", "c"), rules.stream().map(RuleResource::getResourceCode).collect(Collectors.toList()));
    // disposeContent keeps all three entries but clears each one's content to null.
    assertSame(rules, rules.disposeContent());
    assertEquals(3, rules.size());
    assertNull(rules.iterator().next().getResourceContent());
  }

  @Test
  public void combiningRulesMergesStructuresAndKeepsTheOthers() {
    RuleResource plain = new RuleResource("plain", "rule plain when then end");
    RuleSet rules = new RuleSet(new ArrayList<>(Arrays.asList(structure("s1", "a.A"), plain, structure("s2", "a.A"))));
    // The list keeps s1 first, so the fact is added to s1, and the merged resource is expected to
    // carry it.
    rules.iterator().next().getFactorsOfResource().add("fact");

    // The supplier gives the code of the merged resource.
    RuleSet huge = rules.combiningRules(() -> "huge");

    assertSame(rules.getRuleLogger(), huge.getRuleLogger());
    // Two resources remain: the merged one for s1 and s2, and the plain resource unchanged.
    assertEquals(2, huge.size());
    assertTrue(huge.contains(plain));
    RuleResource merged = huge.stream().filter(r -> r.getResourceCode().equals("huge")).findFirst().get();
    String content = merged.getResourceContent();
    // The shared import and global lines are deduplicated in the merged content, and the package
    // line is left out.
    assertEquals(content.indexOf("import a.A;"), content.lastIndexOf("import a.A;"));
    assertEquals(content.indexOf("global org.slf4j.Logger log;"), content.lastIndexOf("global org.slf4j.Logger log;"));
    assertFalse(content.contains("package"));
    assertEquals(new HashSet<>(Arrays.asList("s1", "s2")), merged.getRuleCodes());
    assertEquals(Collections.singletonList("fact"), merged.getFactorsOfResource());
    // A set with nothing to merge returns itself.
    RuleSet empty = new RuleSet();
    assertSame(empty, empty.combiningRules());
  }

  @Test
  public void enabledPatternsMatchWholeNamesAndCombine() {
    // The enabled names come from the two rules A and B, and matchName needs the whole name, so AB
    // does not match.
    RuleSetEnabled enabled = new RuleSetEnabled(new RuleSet(Arrays.asList(new RuleResource("r", "rule A when then end rule B when then end"))));

    assertTrue(enabled.matchName("A"));
    assertTrue(enabled.matchName("B"));
    assertFalse(enabled.matchName("AB"));
    // Combining adds C to the allowed names, and the earlier names A and B still match.
    enabled.combine(Pattern.compile("(C)"));
    assertTrue(enabled.matchName("C"));
    assertTrue(enabled.matchName("A"));

    RuleResourceEnabled byRegex = RuleResourceEnabled.ofRegex("(X.*)");
    assertTrue(byRegex.matchName("X1"));
    assertFalse(byRegex.matchName("Y"));
    // The combined pattern accepts a whole match of either the original regex or the added one.
    Pattern combined = byRegex.combine(Pattern.compile("(Y)"));
    assertTrue(combined.matcher("Y").matches());
    assertTrue(combined.matcher("X2").matches());
  }

  @Test
  public void factorSetFiltersAndFinds() {
    // A mixed list of strings and integers.
    FactorSet factors = new FactorSet(new ArrayList<>(Arrays.asList("a", 1, "bb", 2)));

    // filter keeps list order, so the result is a then bb.
    List<String> strings = new ArrayList<>(factors.filter(f -> f instanceof String, String.class));
    assertEquals(Arrays.asList("a", "bb"), strings);
    // findFirst takes the earliest Integer, which is 1 rather than 2.
    assertEquals(Integer.valueOf(1), factors.findFirst(f -> f instanceof Integer, Integer.class).get());
    assertTrue(factors.findAny(f -> f instanceof Integer, Integer.class).isPresent());
    // With no element of the type, the Optional is empty.
    assertFalse(factors.findFirst(f -> f instanceof Long, Long.class).isPresent());
  }
}
