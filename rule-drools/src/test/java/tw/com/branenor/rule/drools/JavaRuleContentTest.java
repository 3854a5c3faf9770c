/*
 * Checks a JavaRuleContent written in Java: factors declares the wanted fact types, and action
 * builds an event from them. accept takes the publisher and a mixed argument list, fills the
 * FactorDefinition by matching each argument's type, and runs the action. Here 7 is an Integer,
 * which is not a declared type, and no Long is passed, so tryGet(Long) is empty and the event
 * records missing as false.
 */
package tw.com.branenor.rule.drools;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

import tw.com.branenor.event.EventPublisher;
import tw.com.branenor.event.GenericEvent;
import tw.com.branenor.rule.drools.base.FactorDefinition;
import tw.com.branenor.rule.drools.base.JavaRuleContent;

public class JavaRuleContentTest {

  @Test
  public void acceptFillsTheDefinitionByTypeAndRunsTheActionWithThePublisher() {
    JavaRuleContent content = new JavaRuleContent("greet") {
      @Override
      public FactorDefinition factors() {
        return new FactorDefinition(new HashSet<>(Arrays.asList(Person.class, String.class, Long.class)));
      }

      @Override
      public BiConsumer<EventPublisher, FactorDefinition> action() {
        return (publisher, factors) -> publisher.add(new GenericEvent(factors.get(String.class))
            .put("person", factors.get(Person.class))
            .put("missing", factors.tryGet(Long.class).isPresent()));
      }
    };

    // A bare StaticApplicationContext with the Events listener registered is enough for
    // EventPublisher to deliver events.
    StaticApplicationContext context = new StaticApplicationContext();
    TestApplication.Events events = new TestApplication.Events();
    context.addApplicationListener(events);
    context.refresh();
    EventPublisher publisher = new EventPublisher(context);
    Person ann = new Person("Ann", 30);

    content.accept(publisher, 7, ann, "HELLO");
    publisher.publish();
    // The second publish adds nothing, so only one event arrives in total.
    publisher.publish();

    assertEquals(1, events.size());
    assertEquals("HELLO", events.get(0).getCode());
    assertEquals(ann, events.get(0).get("person"));
    assertEquals(false, events.get(0).get("missing"));
  }
}
