package tw.com.branenor.commons.log.decorator;

import ch.qos.logback.classic.Level;

/**
 * Receives the log calls that a {@link Slf4jLoggerDecorator} passes on.
 */
public interface LoggerConsumer {

  void accept(Level level, String msg);

  void accept(Level level, String msg, Object arg);

  void accept(Level level, String msg, Object arg1, Object arg2);

  void accept(Level level, String msg, Object... arguments);

  void accept(Level level, String msg, Throwable t);

  /**
   * True when every call is passed on, whatever level the wrapped logger has enabled.
   */
  boolean mandatoryOn();

}
