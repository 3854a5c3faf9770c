package tw.com.branenor.commons.lang;

/**
 * An {@link AutoCloseable} whose close throws no checked exception, for try-with-resources.
 */
@FunctionalInterface
public interface UncheckedCloseable extends AutoCloseable {

  @Override
  void close();

}
