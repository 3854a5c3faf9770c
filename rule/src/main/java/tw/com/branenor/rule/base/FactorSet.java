/*
 * Holds the facts handed to a rule run as a collection, plus a separate map of named global
 * values. Each query streams the facts through a predicate and casts the matches to the requested
 * type.
 */
package tw.com.branenor.rule.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import tw.com.branenor.commons.adapter.CollectionAdapter;

public class FactorSet extends CollectionAdapter<Object> implements Serializable {

  private Map<String, Object> globalFactors = new HashMap<>();

  public FactorSet(Collection<Object> facts) {
    super(facts);
  }

  public FactorSet() {
    super(ArrayList::new);
  }

  /**
   * castTo only fixes the result type and no element is checked against it, so a mismatch surfaces
   * as ClassCastException where the caller reads the element.
   */
  public <C> Collection<C> filter(Predicate<Object> filter, Class<C> castTo) {
    Objects.requireNonNull(filter);
    Objects.requireNonNull(castTo);
    return stream()
        .filter(filter)
        .map(input -> (C) input)
        .collect(Collectors.toList());
  }

  /**
   * Stream.findFirst, like findAny below, throws NullPointerException when the element it picks is
   * null, so filters must reject null facts.
   */
  public <C> Optional<C> findFirst(Predicate<Object> filter, Class<C> castTo) {
    Objects.requireNonNull(filter);
    Objects.requireNonNull(castTo);
    return stream()
        .filter(filter)
        .findFirst()
        .map(input -> (C) input);
  }

  public <C> Optional<C> findAny(Predicate<Object> filter, Class<C> castTo) {
    Objects.requireNonNull(filter);
    Objects.requireNonNull(castTo);
    return stream()
        .filter(filter)
        .findAny()
        .map(input -> (C) input);
  }

  public void putGlobalFactor(String key, Object value) {
    globalFactors.put(key, value);
  }
  
  public void removeGlobalFactor(String key) {
    globalFactors.remove(key);
  }
  
  /**
   * Returns the live map, so changes made by callers show up in this set.
   */
  public Map<String, Object> getGlobalFactors() {
    return globalFactors;
  }

}
