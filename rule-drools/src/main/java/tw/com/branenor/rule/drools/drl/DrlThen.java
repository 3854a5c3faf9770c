/*
 * Holds one branch's consequence text and the events it publishes, and renders them into the
 * consequence template. compile fills in the branch number, a debug log line, one event block per
 * PublishEvent with put calls copying each aliased entity into the event, and finally the
 * consequence text. A placeholder left without a value is removed together with the whitespace
 * before it. then must be called before events are added, because it creates the event list.
 */
package tw.com.branenor.rule.drools.drl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tw.com.branenor.util.CollectionUtils;

public class DrlThen implements Drl {

  // "then" block and event block templates read from classpath resources
  private static final String THEN_TEMPLATE;
  private static final String THEN_EVENT_TEMPLATE;

  static {
    // Both templates are read whole when the class loads. A missing or empty resource fails class
    // initialisation.
    Scanner scanner = null;
    try {
      scanner = new Scanner(DrlContent.class.getResourceAsStream("/RuleThenTemplate.drl"));
      THEN_TEMPLATE = scanner.useDelimiter("\\A").next();
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
    try {
      scanner = new Scanner(DrlContent.class.getResourceAsStream("/RuleThenEventTemplate.drl"));
      THEN_EVENT_TEMPLATE = scanner.useDelimiter("\\A").next();
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  private String then;

  /**
   * Null until then() is called; that call also discards any events added before.
   */
  private Collection<PublishEvent> publishEvents;

  private final static String PUT_ENTITY_TEMPLATE = "${eventName}.put(\"${key}\", ${value});";
  private final static String LOG_TEMPLATE = "log.debug(\"rule ${ruleName} [_${sequence}] is running.\");";

  public DrlThen then(String then) {
    this.then = then;
    this.publishEvents = new ArrayList<>();
    return this;
  }

  public DrlThen addPublishEvent(PublishEvent publishEvent) {
    this.publishEvents.add(publishEvent);
    return this;
  }

  public DrlThen addPublishEvents(Collection<PublishEvent> publishEvents) {
    this.publishEvents.addAll(publishEvents);
    return this;
  }

  /**
   * Inner, not static, so an instance is created through a DrlThen, as drlThen.new
   * PublishEvent(...).
   */
  public class PublishEvent {
    private String eventCode;
    private Class<?> eventClass;
    private String eventDefaultRule;
    private String otherRule;

    public PublishEvent(String eventCode, Class<?> eventClass, String eventDefaultRule, String otherRule) {
      super();
      this.eventCode = eventCode;
      this.eventClass = eventClass;
      this.eventDefaultRule = eventDefaultRule;
      this.otherRule = otherRule;
    }

    public String getEventCode() {
      return eventCode;
    }

    public void setEventCode(String eventCode) {
      this.eventCode = eventCode;
    }

    public Class<?> getEventClass() {
      return eventClass;
    }

    public void setEventClass(Class<?> eventClass) {
      this.eventClass = eventClass;
    }


    public String getEventDefaultRule() {
      return eventDefaultRule;
    }

    public void setEventDefaultRule(String eventDefaultRule) {
      this.eventDefaultRule = eventDefaultRule;
    }

    public String getOtherRule() {
      return otherRule;
    }

    public void setOtherRule(String otherRule) {
      this.otherRule = otherRule;
    }

  }

  /**
   * Names event variables event1, event2 and so on across all compile calls of this instance,
   * independent of the branch sequence.
   */
  private final AtomicInteger sequence = new AtomicInteger();

  private Integer getSequence() {
    return this.sequence.incrementAndGet();
  }

  /**
   * entitys holds the aliased entity names from DrlContent, and sequence matches the do[_n] label
   * of the branch's condition.
   */
  public String compile(int sequence, List<String> entitys, String ruleName) {
    String content = StringUtils.replace(THEN_TEMPLATE, "${sequence}", Integer.toString(sequence));

    // compile ${log}
    String log = LOG_TEMPLATE.replace("${ruleName}", ruleName)
        .replace("${sequence}", Integer.toString(sequence));
    // For rule R and sequence 2, the line is log.debug("rule R [_2] is running.");
    content = StringUtils.replace(content, "${log}", "\t"+log);
    
    // compile ${event}
    if (CollectionUtils.isNotNullAndEmpty(publishEvents)) {
      String eventContent = publishEvents.stream().map(publishEvent -> {
        String eventName = "event" + getSequence();
        String eventDeclareContent = StringUtils.replace(THEN_EVENT_TEMPLATE, "${eventCode}", publishEvent.getEventCode());
        eventDeclareContent = StringUtils.replace(eventDeclareContent, "${GenericEvent}", 
            publishEvent.getEventClass().getSimpleName());

        // Every occurrence of the text event, also inside longer words, becomes this event's
        // variable name. A null rule stays null, and its slot is then removed.
        String eventDefaultRule = StringUtils.replace(publishEvent.getEventDefaultRule(), 
            "event", eventName);
        eventDeclareContent = replaceElseTrimToEmpty(eventDeclareContent, "eventDefaultRule", eventDefaultRule, "\r\n\t\t");

        String otherRule = StringUtils.replace(publishEvent.getOtherRule(), 
            "event", eventName);
        eventDeclareContent = replaceElseTrimToEmpty(eventDeclareContent, "otherRule", otherRule, "\r\n\t\t");

        eventDeclareContent = StringUtils.replace(eventDeclareContent, "${eventName}", eventName);

        // Each block is the filled template followed by one put line per aliased entity, e.g.
        // event1.put("o", o);. Blocks are separated by a blank line.
        return new StringBuilder("\t").append(eventDeclareContent)
            .append("\n").append("\t").append("\t")
            .append(entitys.stream().map(entity -> 
              PUT_ENTITY_TEMPLATE.replace("${eventName}", eventName)
              .replace("${key}", entity)
              .replace("${value}", entity)).collect(Collectors.joining("\n\t\t")));
      }).collect(Collectors.joining("\n\n\t"));

      content = StringUtils.replace(content, "${event}", eventContent);
    } else {
      // Without events, the ${event} slot is removed with no surrounding whitespace.
      content = replaceElseTrimToEmpty(content, "event", null, "");
    }

    // compile ${then}
    content = StringUtils.replace(content, "${then}", 
        new StringBuilder("\t")
        .append(
            tw.com.branenor.util.StringUtils.isNotEmpty(then) ?
                then : "")
        .toString());
    return content;
  }

  /**
   * A non-empty replacement is inserted literally. Otherwise the placeholder is deleted together
   * with the preceding trimPattern, which is used as a regex and must match the template's
   * whitespace exactly, or the placeholder stays in the output.
   */
  private String replaceElseTrimToEmpty(String content, String searchString, String replacement, String trimPattern) {
    if (tw.com.branenor.util.StringUtils.isNotEmpty(replacement)) {
      return StringUtils.replace(content, "${" + searchString + "}", replacement);
    }
    return content.replaceAll(trimPattern + "\\$\\{" + searchString + "\\}", "");
  }
}
