/*
 * Builds the text of one DRL resource. The package, imports and declares are fixed at
 * construction, and globals start empty. Each ruleName call starts a new DrlContent and appends
 * it, and the fluent calls after it (entities, condition type, condition, then, publish events)
 * edit that most recent rule. compile turns the header parts and each rule's string form into a
 * RuleResourceStructure.
 */
package tw.com.branenor.rule.drools.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import tw.com.branenor.commons.adapter.CollectionAdapter;
import tw.com.branenor.commons.enums.ConditionType;
import tw.com.branenor.rule.base.RuleResourceStructure;
import tw.com.branenor.rule.compiler.RuleResourceCompiler;
import tw.com.branenor.rule.drools.drl.DrlContent;
import tw.com.branenor.rule.drools.drl.DrlGlobals;
import tw.com.branenor.rule.drools.drl.DrlImports;
import tw.com.branenor.rule.drools.drl.DrlPackage;
import tw.com.branenor.rule.drools.drl.DrlThen;

public class RuleContainer extends CollectionAdapter<DrlContent> implements RuleResourceCompiler {

  private final String drlName;
  private DrlPackage drlPackage;
  private DrlImports drlImports;
  private Map<String, String> drlDeclares;
  private DrlGlobals drlGlobals;
  private DrlContent drlContent;

  /**
   * Sets only the name and an empty rule list; package, imports, declares and globals are left
   * unset.
   */
  public RuleContainer(String drlFilePath) {
    super(new ArrayList<>());
    this.drlName = drlFilePath;
  }

  public RuleContainer(String drlName, DrlPackage drlPackage, DrlImports drlImports, Map<String, String> drlDeclares) {
    super(new ArrayList<DrlContent>());
    this.drlName = drlName;
    this.drlPackage = drlPackage;
    this.drlImports = drlImports;
    this.drlDeclares = drlDeclares;
    // Globals always start empty here rather than being passed in.
    this.drlGlobals = new DrlGlobals();
  }

  /**
   * Must come before any other builder call, because those all write to drlContent, which stays
   * null until the first rule is started; each call creates and appends a new rule, and later
   * calls edit only that rule.
   */
  public RuleContainer ruleName(String ruleName) {
    Objects.requireNonNull(ruleName, "Rule name can not be null.");
    // The container's declares map is handed to every rule created here.
    this.drlContent = new DrlContent(drlDeclares);
    this.drlContent.ruleName(ruleName);
    this.add(this.drlContent);
    return this;
  }

  public RuleContainer addEntity(String name) {
    this.drlContent.addEntity(name);
    return this;
  }

  public RuleContainer addEntity(Collection<String> name) {
    this.drlContent.addEntity(name);
    return this;
  }

  public RuleContainer conditionType(ConditionType conditionType) {
    this.drlContent.conditionType(conditionType);
    return this;
  }

  public RuleContainer condition(String condition) {
    this.drlContent.condition(condition);
    return this;
  }

  public RuleContainer then(String then) {
    this.drlContent.then(then);
    return this;
  }

  public RuleContainer addPublishEvent(DrlThen.PublishEvent publishEvent) {
    this.drlContent.addPublishEvent(publishEvent);
    return this;
  }

  public RuleContainer addPublishEvents(Collection<DrlThen.PublishEvent> publishEvents) {
    this.drlContent.addPublishEvents(publishEvents);
    return this;
  }

  public String getDrlName() {
    return drlName;
  }

  public DrlPackage getDrlPackage() {
    return drlPackage;
  }

  public DrlImports getDrlImports() {
    return drlImports;
  }

  public Map<String, String> getDrlDeclares() {
    return drlDeclares;
  }

  public DrlGlobals getDrlGlobals() {
    return drlGlobals;
  }

  /**
   * Returns the then-part of the most recent rule only.
   */
  public DrlThen getThen() {
    return drlContent.getThen();
  }

  /**
   * Compiles the package, imports, globals and every rule into one resource named by the drl name.
   */
  @Override
  public RuleResourceStructure compile() {
    // Rules go into an ArrayList, so they appear in the resource in the order ruleName was called.
    return new RuleResourceStructure(drlName, drlPackage.toString(), drlImports.collect(), drlGlobals.collect(),
        this.stream().map(DrlContent::toString).collect(Collectors.toList()));
  }
}
