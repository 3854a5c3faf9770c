/*
 * Checks the DRL text that RuleContainer.compile renders, without starting Spring or Drools. The
 * first test compiles TestApplication.adultRule and checks the resource code, rule codes, package
 * line, imports and the three standard globals. It also checks the RuleResourceEnabled guard, the
 * attribute binding, the do/then branch labels and the published event. The second test covers an
 * empty package, a declares map, entities with a constraint or without an alias, and a multi-line
 * IF followed by ELSE_IF. Both tests require that no ${ placeholder survives.
 */
package tw.com.branenor.rule.drools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import tw.com.branenor.commons.enums.ConditionType;
import tw.com.branenor.event.GenericEvent;
import tw.com.branenor.rule.base.RuleResourceStructure;
import tw.com.branenor.rule.drools.base.RuleContainer;
import tw.com.branenor.rule.drools.drl.DrlImports;
import tw.com.branenor.rule.drools.drl.DrlPackage;
import tw.com.branenor.rule.drools.drl.DrlThen;

public class DrlComposeTest {

  @Test
  public void ruleContainerCompilesPackageImportsGlobalsAndBranches() {
    RuleResourceStructure resource = TestApplication.adultRule("adult").compile();
    String drl = resource.getResourceContent();

    assertEquals("adult", resource.getResourceCode());
    assertEquals(Collections.singleton("adult"), resource.getRuleCodes());
    assertTrue(drl.startsWith("package rules.person;\n"));
    assertTrue(resource.getImports().contains("import " + Person.class.getName() + ";"));
    assertTrue(resource.getImports().contains("import " + GenericEvent.class.getName() + ";"));
    assertTrue(resource.getGlobals().contains("global org.slf4j.Logger log;"));
    assertTrue(resource.getGlobals().contains("global tw.com.branenor.event.EventPublisher eventPublisher;"));
    assertTrue(resource.getGlobals().contains("global tw.com.branenor.formula.fn.FnCaller fn;"));
    assertTrue(drl.contains("RuleResourceEnabled(matchName(\"adult\"))"));
    // ${$p.age} becomes the binding $age1 on the Person pattern, and the condition then refers to
    // $age1.
    assertTrue(drl.contains("$p : Person($age1:age)"));
    assertTrue(drl.contains("if ($age1 >= 18) do[_1]\n\t\telse do[_2]"));
    assertTrue(drl.contains("then[_1]\n\t\tlog.debug(\"rule adult [_1] is running.\");"));
    // The event is built, given the extra code from adultRule, queued, and then given the $p
    // binding. When extra code is present the constructor line ends in \r\n; when it is null, as
    // in the second test, it ends in \n.
    assertTrue(drl.contains("GenericEvent event1 = new GenericEvent(\"ADULT\");\r\n\t\tevent1.put(\"kind\", \"adult\");"
        + "\n\t\teventPublisher.add(event1);\n\t\tevent1.put(\"$p\", $p);"));
    assertTrue(drl.contains("then[_2]"));
    assertFalse(drl.contains("${"));
  }

  @Test
  public void elseIfBranchesAndEntitiesWithoutAliasOrWithConstraints() {
    DrlThen then = new DrlThen();
    // An empty package name drops the package line; the declares entry $n -> Number is rendered as
    // the first pattern, ahead of the entities.
    String drl = new RuleContainer("r", new DrlPackage(""), new DrlImports(), Collections.singletonMap("$n", "Number"))
        .ruleName("r")
        .addEntity("$a : Person")
        .addEntity("$b : Person(age > 1)")
        .addEntity("String()")
        .conditionType(ConditionType.IF).condition("${$a.age} > 60\n&& ${$b.age} < 10").then("")
        .addPublishEvent(then.new PublishEvent("OLD", GenericEvent.class, null, null))
        .conditionType(ConditionType.ELSE_IF).condition("${$a.age} > 18").then(null)
        .compile().getResourceContent();

    assertFalse(drl.contains("package"));
    assertTrue(drl.contains("$n : Number\n\t\t$a : Person($age1:age)\n\t\t$b : Person(age > 1)\n\t\tString()"));
    assertTrue(drl.contains("if ($age1 > 60\n\t\t\t&& $age2 < 10) do[_1]\n\t\telse if ($age1 > 18) do[_2]"));
    // Both aliased entities, $a and $b, are put on the event after it is queued.
    assertTrue(drl.contains("GenericEvent event1 = new GenericEvent(\"OLD\");\n\t\teventPublisher.add(event1);"
        + "\n\t\tevent1.put(\"$a\", $a);\n\t\tevent1.put(\"$b\", $b);"));
    assertFalse(drl.contains("${"));
  }
}
