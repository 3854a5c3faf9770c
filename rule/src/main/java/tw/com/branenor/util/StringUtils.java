package tw.com.branenor.util;

import org.slf4j.helpers.MessageFormatter;

/**
 * commons-lang3 StringUtils plus slf4j-style formatting.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

  /**
   * Fills each {} of the pattern with the next argument, e.g. format("{}|{}", "a", "b") gives a|b.
   */
  public static String format(String pattern, Object... arguments) {
    return MessageFormatter.arrayFormat(pattern, arguments).getMessage();
  }

}
