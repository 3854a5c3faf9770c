/*
 * Plain data for a factor definition: a source kind, of which STATIC is the only constant, and its
 * content text; the outer class is never instantiated.
 */
package tw.com.branenor.rule.factor;

/**
 * Factor definitions that FactorFactory turns into facts.
 */
public final class FactorContainer {

  private FactorContainer() {}

  public enum SourceType {
    STATIC
  }

  public static class Factor {

    private final SourceType sourceType;
    private final String content;

    /**
     * Neither argument is checked, so a null source type or content is stored as given.
     */
    public Factor(SourceType sourceType, String content) {
      this.sourceType = sourceType;
      this.content = content;
    }

    public SourceType getSourceType() {
      return sourceType;
    }

    public String getContent() {
      return content;
    }
  }

}
