package tw.com.branenor.event;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * The rule global eventPublisher: collects the events that fired rules raise, and publish hands
 * them to the Spring context's listeners.
 */
public class EventPublisher implements Publisher {

  private final ApplicationContext context;
  private final List<GenericEvent> events = new ArrayList<>();

  public EventPublisher(ApplicationContext context) {
    this.context = context;
  }

  public void add(GenericEvent event) {
    events.add(event);
  }

  /**
   * Each collected event is delivered once; the collection is emptied afterwards.
   */
  @Override
  public void publish() {
    events.forEach(context::publishEvent);
    events.clear();
  }

}
