package tw.com.branenor.util;

import java.util.Collection;

public final class CollectionUtils {

  private CollectionUtils() {}

  /**
   * True when the collection is not null and holds at least one element.
   */
  public static boolean isNotNullAndEmpty(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }

}
