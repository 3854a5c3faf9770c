/*
 * Records one slf4j-style logging call as a serializable value. Each public constructor reduces
 * its overload to one shape: a level, a pattern, an argument array that is empty when there are
 * none, and a throwable that is null unless one is given. All of them go through the private
 * constructor. Serializing succeeds only if every argument and the throwable are themselves
 * serializable.
 */
package tw.com.branenor.commons.log;

import ch.qos.logback.classic.Level;

import java.io.Serializable;

/**
 * One log call kept as given: level, message pattern, arguments and throwable.
 */
public class LoggerMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Level level;
  private final String message;
  private final Object[] arguments;
  private final Throwable throwable;

  public LoggerMessage(Level level, String message) {
    this(level, message, new Object[0], null);
  }

  public LoggerMessage(Level level, String message, Object argument) {
    this(level, message, new Object[] {argument}, null);
  }

  public LoggerMessage(Level level, String message, Object argument1, Object argument2) {
    this(level, message, new Object[] {argument1, argument2}, null);
  }

  /**
   * The caller's array is stored as given, without a copy.
   */
  public LoggerMessage(Level level, String message, Object... arguments) {
    this(level, message, arguments, null);
  }

  /**
   * When a lone Throwable follows the message, this overload is chosen over the single-Object one
   * because Throwable is the more specific type, so the value lands in throwable rather than in
   * arguments.
   */
  public LoggerMessage(Level level, String message, Throwable throwable) {
    this(level, message, new Object[0], throwable);
  }

  private LoggerMessage(Level level, String message, Object[] arguments, Throwable throwable) {
    this.level = level;
    this.message = message;
    this.arguments = arguments;
    this.throwable = throwable;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Returns the stored array itself, so writing to it changes this message.
   */
  public Object[] getArguments() {
    return arguments;
  }

  public Throwable getThrowable() {
    return throwable;
  }

}
