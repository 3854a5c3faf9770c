/*
 * Collects DRL global declarations keyed by Java class, starting with a logger, an event publisher
 * and a function caller named log, eventPublisher and fn. It renders one global line per entry,
 * joined by newlines.
 */
package tw.com.branenor.rule.drools.drl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import tw.com.branenor.event.EventPublisher;
import tw.com.branenor.formula.fn.FnCaller;

public class DrlGlobals {

  public static final String EVENT_PUBLISHER = "eventPublisher";
  public static final String LOG = "log";
  public static final String FN = "fn";
  private static final String PREFIX = "global ";

  /**
   * Keyed by class, so adding a class again replaces its alias. HashMap iteration gives no fixed
   * line order.
   */
  public final Map<Class<?>, String> globals = new HashMap<>();

  public DrlGlobals() {
    globals.put(Logger.class, LOG);
    globals.put(EventPublisher.class, EVENT_PUBLISHER);
    globals.put(FnCaller.class, FN);
  }

  /**
   * A null class or alias throws NullPointerException.
   */
  public DrlGlobals add(Class<?> clz, String alias) {
    globals.put(Objects.requireNonNull(clz), Objects.requireNonNull(alias));
    return this;
  }

  @Override
  public String toString() {
    return collect().stream()
        .collect(Collectors.joining("\n"));
  }

  /**
   * 
   * @return global declaration lines, example: "global org.slf4j.Logger log;".
   */
  public Collection<String> collect() {
    return globals.entrySet().stream()
        .map(input -> new StringBuffer()
            .append(PREFIX)
            .append(input.getKey().getName())
            .append(" ")
            .append(input.getValue())
            .append(";")
            .toString())
        .collect(Collectors.toList());
  }
}
