/*
 * Builds a rule set in which every resource that is a RuleResourceStructure is folded into one new
 * RuleResource, while all other resources are copied over unchanged. The merged text holds the
 * deduplicated globals, a blank line, the deduplicated imports, a blank line, then each body in
 * order. The new resource also carries the factors of the merged ones. It shares the source set's
 * logger and leaves the source set untouched.
 */
package tw.com.branenor.rule.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class HugeRule extends RuleSet {

  private final Supplier<String> resourceCodeSupplier;

  /**
   * Empty input is rejected with IllegalArgumentException. The supplier field must be set before
   * combine runs, because combine reads it. Even with no combinable resources one resource is
   * added; its text is two newlines, which yields no rules and no codes.
   */
  HugeRule(Supplier<String> resourceCodeSupplier, RuleSet rules) {
    super(new ArrayList<>(), rules.getRuleLogger());
    this.resourceCodeSupplier = resourceCodeSupplier;
    if (rules.isEmpty()) {
      throw new IllegalArgumentException("rules must not be empty to combine to a huge rule");
    }

    Map<Boolean, List<RuleResource>> combineSupported = rules.stream()
        .collect(Collectors.partitioningBy(rule -> rule instanceof RuleResourceStructure));

    combineSupported.get(false).forEach(rule -> super.add(rule));

    RuleResource combined = this.combine(combineSupported.get(true).stream()
        .map(rule -> (RuleResourceStructure) rule)
        .collect(Collectors.toList()));

    super.add(combined);
  }

  private RuleResource combine(Collection<RuleResourceStructure> rules) {
    // The HashSets drop repeated globals and imports but give them no fixed order; bodies and
    // factors keep their order and duplicates.
    Collection<String> globals = new HashSet<>();
    Collection<String> imports = new HashSet<>();
    Collection<Object> factorsOfResource = new ArrayList<>();
    Collection<String> bodies = new ArrayList<>();
    for (RuleResourceStructure rule : rules) {
      globals.addAll(rule.getGlobals());
      imports.addAll(rule.getImports());
      bodies.addAll(rule.getBodies());
      factorsOfResource.addAll(rule.getFactorsOfResource());
    }

    StringBuffer combined = new StringBuffer();
    globals.forEach(g -> combined.append(g).append("\n"));
    combined.append("\n");
    imports.forEach(i -> combined.append(i).append("\n"));
    combined.append("\n");
    bodies.forEach(b -> combined.append(b).append("\n"));
    RuleResource resource = new RuleResource(resourceCodeSupplier, combined.toString());
    resource.getFactorsOfResource().addAll(factorsOfResource);
    return resource;
  }

}
