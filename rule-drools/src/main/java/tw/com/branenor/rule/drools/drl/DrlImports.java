/*
 * Collects the import entries of a DRL file, starting with GenericEvent and RuleResourceEnabled.
 * Each entry renders as a semicolon-terminated import or global statement, joined by newlines.
 */
package tw.com.branenor.rule.drools.drl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import tw.com.branenor.event.GenericEvent;
import tw.com.branenor.rule.base.RuleResourceEnabled;
import tw.com.branenor.util.StringUtils;

public class DrlImports {

  public final static String IMPORT_PREFIX = "import ";
  public final static String GLOBAL_PREFIX = "global";

  /*
   * <ul> <li>not begin with "import " & "global" -> import name;</li> <li>begin with "import " or
   * "global" -> name;</li> </ul>
   */
  public static Function<String, String> makeLine() {
    // java.util.List gives import java.util.List; and global Foo foo gives global Foo foo;. The
    // prefix test runs on the untrimmed input.
    return (input) -> {
      if (!input.startsWith(IMPORT_PREFIX) && !input.startsWith(GLOBAL_PREFIX)) {
        return new StringBuffer(IMPORT_PREFIX).append(StringUtils.trim(input)).append(";")
            .toString();
      }

      return new StringBuffer(StringUtils.trim(input)).append(";")
          .toString();
    };
  }

  /**
   * Kept as a list, so duplicates are rendered twice, in the order added.
   */
  public final Collection<String> imports = new ArrayList<>();

  public DrlImports() {
    imports.add(GenericEvent.class.getName());
    imports.add(RuleResourceEnabled.class.getName());
  }

  public DrlImports(Collection<String> imports) {
    // Defaults are added first. A null collection or a null element throws NullPointerException.
    this();
    Objects.requireNonNull(imports)
        .forEach(this::add);
  }

  public DrlImports add(String clz) {
    imports.add(Objects.requireNonNull(clz));
    return this;
  }

  public DrlImports add(Class<?> clz) {
    return add(clz.getName());
  }

  @Override
  public String toString() {
    return collect().stream()
        .collect(Collectors.joining("\n"));
  }

  public Collection<String> collect() {
    return this.imports.stream()
        .map(input -> DrlImports.makeLine()
            .apply(input))
        .collect(Collectors.toList());
  }

}
