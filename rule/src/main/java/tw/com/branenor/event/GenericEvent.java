package tw.com.branenor.event;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * An event raised by a fired rule: its code and the values the rule put in it.
 */
public class GenericEvent extends ApplicationEvent {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> values = new HashMap<>();

  public GenericEvent(String code) {
    super(code);
  }

  public String getCode() {
    return (String) getSource();
  }

  public GenericEvent put(String key, Object value) {
    values.put(key, value);
    return this;
  }

  public Object get(String key) {
    return values.get(key);
  }

}
