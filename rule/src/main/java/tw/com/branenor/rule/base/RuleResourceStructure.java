package tw.com.branenor.rule.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link RuleResource} that also keeps its import, global and rule body lines, so that
 * {@link HugeRule} can merge several of them into one resource. The content is the package line,
 * the imports, the globals and the bodies, one per line.
 */
public class RuleResourceStructure extends RuleResource {

  private final Collection<String> imports;

  private final Collection<String> globals;

  private final Collection<String> bodies;

  public RuleResourceStructure(String resourceCode, String drlPackage, Collection<String> imports,
      Collection<String> globals, Collection<String> bodies) {
    super(resourceCode, Stream.of(Stream.of(drlPackage), imports.stream(), globals.stream(), bodies.stream())
        .flatMap(lines -> lines)
        .collect(Collectors.joining("\n")));
    this.imports = new ArrayList<>(imports);
    this.globals = new ArrayList<>(globals);
    this.bodies = new ArrayList<>(bodies);
  }

  public Collection<String> getImports() {
    return imports;
  }

  public Collection<String> getGlobals() {
    return globals;
  }

  public Collection<String> getBodies() {
    return bodies;
  }

}
