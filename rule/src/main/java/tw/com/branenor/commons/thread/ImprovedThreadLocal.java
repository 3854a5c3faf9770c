package tw.com.branenor.commons.thread;

import java.util.Optional;
import java.util.function.Supplier;

import tw.com.branenor.commons.lang.UncheckedCloseable;

/**
 * A thread-local value read as an {@link Optional} and set for the span of a try-with-resources.
 */
public class ImprovedThreadLocal<T> {

  private final ThreadLocal<T> threadLocal;

  public ImprovedThreadLocal(Supplier<ThreadLocal<T>> threadLocalSupplier) {
    this.threadLocal = threadLocalSupplier.get();
  }

  public Optional<T> tryGet() {
    return Optional.ofNullable(threadLocal.get());
  }

  /**
   * Closing the returned handle removes the value again.
   */
  public UncheckedCloseable set(T value) {
    threadLocal.set(value);
    return this::remove;
  }

  public void remove() {
    threadLocal.remove();
  }

}
