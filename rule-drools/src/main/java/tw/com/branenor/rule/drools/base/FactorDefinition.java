/*
 * Maps classes to values, where each registered class starts with a null value until
 * JavaRuleContent fills it with a matching argument; get casts the stored value to the requested
 * type.
 */
package tw.com.branenor.rule.drools.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import tw.com.branenor.commons.adapter.MapAdapter;

public class FactorDefinition extends MapAdapter<Class<?>, Object> {

  public FactorDefinition() {
    this(new HashSet<>());
  }

  public FactorDefinition(Set<Class<?>> definitions) {
    super(HashMap::new);
    Objects.requireNonNull(definitions, "definitions");
    definitions.forEach(this::add);
  }

  public void add(Class<?> definition) {
    this.put(definition, null);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Class<T> definition) {
    return (T) super.get(definition);
  }

  public <T> Optional<T> tryGet(Class<T> definition) {
    // Empty both for unregistered classes and for registered ones not yet filled.
    return Optional.ofNullable(get(definition));
  }

}
