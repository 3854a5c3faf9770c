/*
 * Keeps messages in the order they were added; isEmpty tells whether any failure was recorded.
 */
package tw.com.branenor.commons.message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Collects failure messages; supplies them joined, one per line.
 */
public class MessageSupplier implements Supplier<String> {

  private final List<String> messages = new ArrayList<>();

  public void add(String message) {
    messages.add(message);
  }

  public boolean isEmpty() {
    return messages.isEmpty();
  }

  @Override
  public String get() {
    // Example: adding "a" then "b" gives "a\nb", with no trailing newline.
    return String.join("\n", messages);
  }

}
