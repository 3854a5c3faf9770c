/*
 * Base for a rule written in Java: a subclass supplies the factor classes it needs and an action,
 * and accept fills each factor with an argument that is an instance of its class, then runs the
 * action with the publisher.
 */
package tw.com.branenor.rule.drools.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import tw.com.branenor.event.EventPublisher;

public abstract class JavaRuleContent {

  private String ruleName;

  public JavaRuleContent() {}

  public JavaRuleContent(String ruleName) {
    this.ruleName = Objects.requireNonNull(ruleName, "ruleName");
  }

  public final void accept(EventPublisher publisher, Object... args) {
    // A null action skips everything, including the factor lookup.
    Optional.ofNullable(action()).ifPresent(action -> {
      FactorDefinition factors = Optional.ofNullable(factors()).orElseGet(FactorDefinition::new);
      List<Object> values = Optional.ofNullable(args).map(Arrays::asList).orElseGet(ArrayList::new);
      // Iterates a copy of the key set because put writes into the same map; with args ("a", 5),
      // String and Integer keys are filled while a Double key keeps its null value.
      new HashSet<>(factors.keySet()).forEach(key -> values.stream().filter(v -> key.isInstance(v)).findAny().ifPresent(value -> factors.put(key, value)));
      action.accept(publisher, factors);
    });

  }

  public abstract FactorDefinition factors();

  public abstract BiConsumer<EventPublisher, FactorDefinition> action();

  public final String getRuleName() {
    return ruleName;
  }

}
