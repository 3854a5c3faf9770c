/*
 * A coded block of rule text that can hold several rules, each ending with the word end, plus
 * facts tied to the resource. Rules are recovered by splitting the text on end, and their names,
 * read through Rule, become the resource's rule codes once, at construction. The content can be
 * read as text or as a byte stream until dispose clears it.
 */
package tw.com.branenor.rule.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tw.com.branenor.commons.lang.Disposable;

/**
 * 規則資源 含資源編號、規則代碼(可多個)、規則內容與資源因子.
 */
public class RuleResource implements Serializable, Disposable {

  /**
   * 規則資源編號.
   */
  private final String resourceCode;

  /**
   * 規則內容, 可多筆規則, 每筆以 end 結尾.
   */
  private String resourceContent;

  private final Collection<Object> factorsOfResource;

  private Collection<String> ruleCodes;

  /**
   * Every rule split from the text needs a line starting with rule, or Optional.get throws
   * NoSuchElementException. Duplicate names collapse into one code.
   */
  public RuleResource(String ruleCode, String lineExpression) {
    this.resourceCode = Objects.requireNonNull(ruleCode);
    this.resourceContent = Objects.requireNonNull(lineExpression);
    this.factorsOfResource = new ArrayList<>();
    this.ruleCodes = this.getRules().stream()
        .map(Rule::getName)
        .map(Optional::get)
        .collect(Collectors.toSet());
  }

  public RuleResource(Supplier<String> resourceCodeGenerator, String lineExpression) {
    this(Objects.requireNonNull(resourceCodeGenerator).get(), lineExpression);
  }

  /**
   * @return 該 {@link RuleResource} 所承載的 InputStream 內容
   */
  public InputStream getResources() {
    // getBytes encodes with the platform default charset.
    return new ByteArrayInputStream(resourceContent.getBytes());
  }

  /**
   * @return 該 {@link RuleResource} 所 載明的 RESOURCE-CODE
   */
  public String getResourceCode() {
    return resourceCode;
  }

  /**
   * @return 該 {@link RuleResource} 所承載的 規則內容 String
   */
  public String getResourceContent() {
    return resourceContent;
  }

  /**
   * The rule codes are not recomputed when the content is replaced.
   */
  public void setResourceContent(String resourceContent) {
    this.resourceContent = resourceContent;
  }

  public Collection<Object> getFactorsOfResource() {
    return factorsOfResource;
  }

  public List<Rule> getRules() {
    // A standalone word end in any case splits the text wherever it appears. The pieces are
    // trimmed, blank ones are dropped, and each gets end appended back, so "rule a ... end rule b
    // ... end" yields two rules.
    String[] splited = resourceContent.split("\\b[eE][nN][dD]\\b");
    return Stream.of(splited)
        .map(String::trim)
        .filter(rule -> !rule.isEmpty())
        .map(StringBuffer::new)
        .map(sb -> sb.append("\n").append("end").append("\n")) // 每個規則結尾補上 end
        .map(Rule::new)
        .collect(Collectors.toList());
  }
  
  public Collection<String> getRuleCodes() {
    return ruleCodes;
  }

  @Override
  public void dispose() {
    // Afterwards getResources and getRules throw NullPointerException, and getResourceContent
    // returns null.
    resourceContent = null;
  }

}
