package tw.com.branenor.rule.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.stereotype.Component;

import tw.com.branenor.rule.base.FactorSet;

/**
 * Builds each {@link FactorSet} on a new list, so the facts given are not changed later.
 */
@Component
public class DefaultFactorSetBuilder implements FactorSetBuilder {

  @Override
  public FactorSet build() {
    return new FactorSet();
  }

  @Override
  public FactorSet build(final Object first, final Object... others) {
    FactorSet factorSet = build();
    factorSet.add(first);
    factorSet.addAll(Arrays.asList(others));
    return factorSet;
  }

  @Override
  public FactorSet build(final Collection<Object> clct) {
    return new FactorSet(new ArrayList<>(clct));
  }

}
