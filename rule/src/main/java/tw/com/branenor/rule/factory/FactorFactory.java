/*
 * Builds a FactorSet by turning each factor into its content value and adding the non-null
 * results. The single-factor overload wraps the factor in a list and delegates to the collection
 * overload. The condition map is passed to the converter but never read by it.
 */
package tw.com.branenor.rule.factory;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.factor.FactorContainer.Factor;

@Component
public class FactorFactory {

  public FactorSet create(Map<String, Object> condition, Factor factor) {
    // Fails fast on a null factor before it is wrapped into a list.
    Objects.requireNonNull(factor);
    return create(condition, Stream.of(factor).collect(Collectors.toList()));
  }

  public FactorSet create(Map<String, Object> condition, Collection<Factor> factors) {
    Objects.requireNonNull(factors);

    FactorSet factorSet = new FactorSet();

    // An empty collection yields an empty set, and null contents are filtered out rather than
    // added.
    if (!factors.isEmpty()) {
      factors.stream().map(toFactor(condition)).filter(Objects::nonNull).forEach(factorSet::add);
    }

    return factorSet;
  }

  private Function<Factor, Object> toFactor(Map<String, Object> condition) {
    return new Function<Factor, Object>() {
      @Override
      public Object apply(Factor fm) {
        try {
          String content;
          // Only STATIC sources are supported, and their content string is returned unchanged. Any
          // other type throws, and the catch wraps that in a RuntimeException naming the content.
          switch (fm.getSourceType()) {
            case STATIC:
              content = fm.getContent();
              break;
            default:
              throw new UnsupportedOperationException(
                  "Unsupported SourceType: " + fm.getSourceType() + " to parse factor");
          }
          return content;
        } catch (Exception e) {
          throw new RuntimeException(
              "Faild parsing '" + fm.getContent() + "' the content: " + fm.getContent(), e);
        }
      }
    };
  }

}
