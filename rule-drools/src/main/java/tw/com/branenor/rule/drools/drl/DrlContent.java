/*
 * Builds one DRL rule by filling a classpath template with the rule name, entity patterns and an
 * ordered chain of condition-consequence branches. For each branch, callers call conditionType
 * first; it creates the DrlCondition and DrlThen that the following condition, then and
 * publish-event calls change. The first toString compiles the branches in insertion order,
 * numbering them 1, 2 and so on. Entity attribute placeholders in conditions become numbered bind
 * variables, which are then written into the matching entity patterns, and the text is cached.
 */
package tw.com.branenor.rule.drools.drl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

import tw.com.branenor.commons.enums.ConditionType;
import tw.com.branenor.util.StringUtils;

public class DrlContent implements Drl {

  // rule skeleton read from the classpath resource /RuleContentTemplate.drl
  private static final String CONTENT_TEMPLATE;

  static {
    // The start-of-input delimiter returns the whole resource as one token. A missing resource
    // makes the Scanner constructor throw, and an empty one makes next() throw; either way class
    // initialisation fails.
    Scanner scanner = null;
    try {
      scanner = new Scanner(DrlContent.class.getResourceAsStream("/RuleContentTemplate.drl"));
      CONTENT_TEMPLATE = scanner.useDelimiter("\\A").next();
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  private String ruleName;

  /**
   * Maps an alias to its object type, or plain entity text to the EMPTY marker. Insertion order
   * fixes the index used in bind variable names.
   */
  private final Map<String, String> entitys;

  /**
   * DrlCondition keeps Object identity equality, so every conditionType call adds a new branch,
   * and branches compile in the order added.
   */
  private final LinkedHashMap<DrlCondition, DrlThen> conditionThens;

  /**
   * Current branch targets for condition, then and the publish-event methods; they stay null until
   * conditionType is first called.
   */
  private DrlCondition condition;

  /**
   * Extra name-to-type declarations, rendered without constraints before the entity patterns. This
   * map must not be null at compile time.
   */
  private final Map<String, String> declares;

  private DrlThen then;

  /**
   * Once set, later builder calls no longer change what toString returns.
   */
  private String content;

  private static final String EMPTY = "EMPTY";
  
  private static final String ENTITY_DECLARE_TEMPLATE = "${name} : ${object}(${attribute})";

  public DrlContent(Map<String, String> declares) {
    this.entitys = new LinkedHashMap<>();
    this.conditionThens = new LinkedHashMap<>();
    this.declares = declares;
  }

  public DrlContent ruleName(String ruleName) {
    // The name is checked after trimming but stored as given.
    Objects.requireNonNull(StringUtils.trimToNull(ruleName), "Rule name can not be null.");
    this.ruleName = ruleName;
    return this;
  }

  /**
   * add entity to rule content.
   * 
   * <ul>
   * <li><p>with alias -> alias : entity_object</p></li>
   * <li><p>without alias -> entity_name</p></li>
   * </ul>
   * 
   * @param name
   * @return this content
   */
  public DrlContent addEntity(String name) {
    // "o : Order" stores o to Order, and "Order" stores Order to EMPTY. With more than one colon,
    // only the trimmed text before the first colon is kept, as a plain entity. Re-adding a key
    // replaces its value but keeps its first position.
    Objects.requireNonNull(StringUtils.trimToNull(name), "Entity name can not be null.");
    String[] entityAlias = name.split(":");
    if (entityAlias.length == 2) {
      this.entitys.put(StringUtils.trimToEmpty(entityAlias[0]), 
          StringUtils.trimToEmpty(entityAlias[1]));
    } else {
      String entity = StringUtils.trimToEmpty(entityAlias[0]);
      this.entitys.put(entity, EMPTY);
    }
    return this;
  }

  public DrlContent addEntity(Collection<String> ruleEntitys) {
    if (ruleEntitys != null) {
      ruleEntitys.forEach(this::addEntity);
    }
    return this;
  }

  public DrlContent conditionType(ConditionType conditionType) {
    Objects.requireNonNull(conditionType, "ConditionType can not be null.");
    this.condition = new DrlCondition();
    this.then = new DrlThen();
    this.conditionThens.put(this.condition.conditionType(conditionType), this.then);
    return this;
  }

  public DrlContent condition(String condition) {
    this.condition.condition(condition);
    return this;
  }

  /**
   * Call this before the publish-event methods, since DrlThen.then creates the event list and a
   * later call drops events already added.
   */
  public DrlContent then(String then) {
    this.then.then(then);
    return this;
  }

  public DrlContent addPublishEvent(DrlThen.PublishEvent publishEvent) {
    this.then.addPublishEvent(publishEvent);
    return this;
  }

  public DrlContent addPublishEvents(Collection<DrlThen.PublishEvent> publishEvents) {
    this.then.addPublishEvents(publishEvents);
    return this;
  }

  /**
   * Branch numbers; the counter belongs to the instance, so it keeps counting across compile
   * calls.
   */
  private final AtomicInteger sequence = new AtomicInteger();

  private Integer getSequence() {
    return this.sequence.incrementAndGet();
  }

  /**
   * Alias to attribute to variable name. It is filled while conditions are merged and read when
   * the entity patterns are built.
   */
  private final Map<String, Map<String, String>> vars = new HashMap<>();

  @Override
  public String toString() {
    if (StringUtils.isEmpty(content)) {
      this.content = compile();
    }

    return content;
  }

  private String compile() {
    String content = org.apache.commons.lang3.StringUtils.replace(CONTENT_TEMPLATE, "${ruleName}", ruleName);
    StringBuilder ifContent = new StringBuilder();
    StringBuilder thenContent = new StringBuilder();
    // Branches must compile before the entity patterns below, because mergeVariable fills vars,
    // which the attribute lists read.
    conditionThens.forEach((condition, then) -> {

      // One number links the condition's do[_n] to the label of its consequence.
      int sequence = getSequence();

      String origCondition = condition.compile(sequence);
      ifContent.append(mergeVariable(origCondition))
          .append("\n").append("\t").append("\t");

      // Only aliased entities are passed, so only they are copied into published events.
      String origThen = then.compile(sequence, entitys.keySet().stream().filter(key -> !EMPTY.equals(entitys.get(key)))
          .collect(Collectors.toList()), ruleName);
      thenContent.append(origThen).append("\n").append("\t");
    });

    // compile ${if}
    content = org.apache.commons.lang3.StringUtils.replace(content, "${if}", 
        org.apache.commons.lang3.StringUtils.substringBeforeLast(ifContent.toString(), "\n"));
    // compile ${then}
    content = org.apache.commons.lang3.StringUtils.replace(content, "${then}",
        org.apache.commons.lang3.StringUtils.substringBeforeLast(thenContent.toString(), "\n"));

    // Each declaration becomes name : type with the attribute slot removed, followed by a newline
    // and two tabs.
    StringBuilder entityContent = new StringBuilder();
    if (!declares.isEmpty()) {
      declares.forEach((key, value) -> 
        entityContent.append(ENTITY_DECLARE_TEMPLATE.replace("${name}", key)
          .replace("${object}", value)
          .replace("(${attribute})", ""))
        .append("\n").append("\t").append("\t"));
    }
    
    // compile ${entityDeclare}
    String entityDeclares = entitys.entrySet().stream()
      .map(entry -> {
        // Plain entities are written as given.
        String entityDeclare = EMPTY.equals(entry.getValue()) ? entry.getKey() 
            : ENTITY_DECLARE_TEMPLATE.replace("${name}", entry.getKey())
              .replace("${object}", entry.getValue());

        // A type already ending in ")" keeps its own constraints and the slot is dropped.
        // Otherwise the slot receives the collected bindings, e.g. o : Order($amount1:amount), or
        // becomes empty parentheses.
        if (StringUtils.endsWith(entry.getValue(), ")")) {
          entityDeclare = org.apache.commons.lang3.StringUtils.replace(entityDeclare, "(${attribute})", "");  
        } else {
          entityDeclare = org.apache.commons.lang3.StringUtils.replace(entityDeclare, "${attribute}",
              !MapUtils.isEmpty(vars.get(entry.getKey())) ?
                  combineAttribute(vars.get(entry.getKey())) : "");
        }

        return entityDeclare;
      })
      .collect(Collectors.joining("\n\t\t"));
    
    entityContent.append(entityDeclares);
    
    // With no declarations and no entities, the pattern section becomes eval(true).
    if (StringUtils.isNotEmpty(entityContent)) {
      content = org.apache.commons.lang3.StringUtils.replace(content, "${entityDeclare}",
          StringUtils.substringBeforeLast(entityContent.toString(), ";"));
    } else {
     content =  org.apache.commons.lang3.StringUtils.replace(content, "${entityDeclare}", "eval(true)");
    }

    return content;
  }

  /**
   * {amount=$amount1} gives $amount1:amount. Entries are joined with a comma and space in HashMap
   * order.
   */
  private String combineAttribute(Map<String, String> attributes) {
    return attributes.entrySet().stream()
        .map(entry -> new StringBuilder(entry.getValue()).append(":").append(entry.getKey()))
        .collect(Collectors.joining(", "));
  }

  private String mergeVariable(String origStr) {
    String[] mergedStr = {origStr};
    int[] i = {0};
    // Entity keys are numbered 1, 2 and so on in insertion order, one rewrite pass per entity.
    entitys.keySet().forEach(entityAlias -> {
      mergedStr[0] = mergeVariable(mergedStr[0], entityAlias, ++i[0]);
    });

    return mergedStr[0];
  }

  /**
   * Each ${alias.attr} placeholder whose alias equals entityName, ignoring case, becomes $attr
   * followed by the index and is recorded in vars. Example: with o as the first entity,
   * ${o.amount} > 100 becomes $amount1 > 100 and vars gets o to amount to $amount1. Placeholders
   * without a dot or naming other entities stay unchanged, and only the part after the first dot
   * is used.
   */
  private String mergeVariable(String str, String entityName, int index) {
    String[] strs = {str};
    Optional.ofNullable(StringUtils.substringsBetween(strs[0], "${", "}"))
        .map(Arrays::stream)
        .ifPresent(arrays -> {
          arrays
          .forEach(s -> {
            String[] attrToken = s.split("[.]");
            if (attrToken.length > 1 && attrToken[0].equalsIgnoreCase(entityName)) {
                String newVar = "$" + attrToken[1] + index;
                vars.compute(entityName, (k, oldVars) -> oldVars == null ?
                    new HashMap<>() : oldVars)
                      .put(attrToken[1], newVar);
                strs[0] = org.apache.commons.lang3.StringUtils.replace(strs[0], 
                    "${" + s + "}", newVar);
            }
          });
        });

    return strs[0];
  }

  public String getRuleName() {
    return ruleName;
  }

  public Map<String, String> getEntitys() {
    return entitys;
  }

  public LinkedHashMap<DrlCondition, DrlThen> getConditionThens() {
    return conditionThens;
  }

  public DrlThen getThen() {
    return then;
  }

}
