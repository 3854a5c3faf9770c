/*
 * Mirrors an slf4j Logger. Each trace, debug, info, warn and error overload first writes to the
 * wrapped logger, then calls pass with that level's enabled check and a lambda that repeats the
 * same call on the LoggerConsumer, tagged with the matching logback Level. pass is the single
 * place that decides whether the consumer gets the call. The is*Enabled methods only delegate, so
 * the decorator reports exactly the wrapped logger's levels. Marker overloads come from
 * MarkerIgnoringBase, which drops the marker and reaches these methods.
 */
package tw.com.branenor.commons.log.decorator;

import ch.qos.logback.classic.Level;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Writes every call through to the wrapped logger and hands it to the consumer too: always when
 * the consumer's mandatoryOn is true, else only when the wrapped logger has that level enabled.
 */
public class Slf4jLoggerDecorator extends MarkerIgnoringBase {

  private static final long serialVersionUID = 1L;

  private final Logger logger;
  private final LoggerConsumer consumer;

  public Slf4jLoggerDecorator(Logger logger, LoggerConsumer consumer) {
    this.logger = logger;
    this.consumer = consumer;
    // name is the field inherited from slf4j's named logger base, so getName on the decorator
    // returns the wrapped logger's name.
    this.name = logger.getName();
  }

  /**
   * mandatoryOn is asked on every call, so a consumer can change its answer at runtime, and when
   * it is true the enabled flag is ignored. Example: with the wrapped logger at WARN, a debug call
   * gives enabled false, so the lambda runs only if mandatoryOn returns true.
   */
  private void pass(boolean enabled, Consumer<LoggerConsumer> call) {
    if (consumer.mandatoryOn() || enabled) {
      call.accept(consumer);
    }
  }

  @Override
  public boolean isTraceEnabled() {
    // The level is read on each call, not cached, so level changes on the wrapped logger apply at
    // once.
    return logger.isTraceEnabled();
  }

  @Override
  public void trace(String msg) {
    // The message is written before the hand-off. If the wrapped logger throws, the consumer never
    // sees the call; if the consumer throws, the write has already happened.
    logger.trace(msg);
    pass(isTraceEnabled(), c -> c.accept(Level.TRACE, msg));
  }

  @Override
  public void trace(String format, Object arg) {
    logger.trace(format, arg);
    pass(isTraceEnabled(), c -> c.accept(Level.TRACE, format, arg));
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    logger.trace(format, arg1, arg2);
    pass(isTraceEnabled(), c -> c.accept(Level.TRACE, format, arg1, arg2));
  }

  @Override
  public void trace(String format, Object... arguments) {
    logger.trace(format, arguments);
    // The same array reference goes to both. Its static type is Object[], so overload resolution
    // picks the consumer's varargs accept rather than the single-Object one.
    pass(isTraceEnabled(), c -> c.accept(Level.TRACE, format, arguments));
  }

  @Override
  public void trace(String msg, Throwable t) {
    logger.trace(msg, t);
    // Throwable is more specific than Object, so the consumer's Throwable overload receives t
    // rather than an argument array.
    pass(isTraceEnabled(), c -> c.accept(Level.TRACE, msg, t));
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @Override
  public void debug(String msg) {
    logger.debug(msg);
    pass(isDebugEnabled(), c -> c.accept(Level.DEBUG, msg));
  }

  @Override
  public void debug(String format, Object arg) {
    logger.debug(format, arg);
    pass(isDebugEnabled(), c -> c.accept(Level.DEBUG, format, arg));
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    logger.debug(format, arg1, arg2);
    pass(isDebugEnabled(), c -> c.accept(Level.DEBUG, format, arg1, arg2));
  }

  @Override
  public void debug(String format, Object... arguments) {
    logger.debug(format, arguments);
    pass(isDebugEnabled(), c -> c.accept(Level.DEBUG, format, arguments));
  }

  @Override
  public void debug(String msg, Throwable t) {
    logger.debug(msg, t);
    pass(isDebugEnabled(), c -> c.accept(Level.DEBUG, msg, t));
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public void info(String msg) {
    logger.info(msg);
    pass(isInfoEnabled(), c -> c.accept(Level.INFO, msg));
  }

  @Override
  public void info(String format, Object arg) {
    logger.info(format, arg);
    pass(isInfoEnabled(), c -> c.accept(Level.INFO, format, arg));
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    logger.info(format, arg1, arg2);
    pass(isInfoEnabled(), c -> c.accept(Level.INFO, format, arg1, arg2));
  }

  @Override
  public void info(String format, Object... arguments) {
    logger.info(format, arguments);
    pass(isInfoEnabled(), c -> c.accept(Level.INFO, format, arguments));
  }

  @Override
  public void info(String msg, Throwable t) {
    logger.info(msg, t);
    pass(isInfoEnabled(), c -> c.accept(Level.INFO, msg, t));
  }

  @Override
  public boolean isWarnEnabled() {
    return logger.isWarnEnabled();
  }

  @Override
  public void warn(String msg) {
    logger.warn(msg);
    pass(isWarnEnabled(), c -> c.accept(Level.WARN, msg));
  }

  @Override
  public void warn(String format, Object arg) {
    logger.warn(format, arg);
    pass(isWarnEnabled(), c -> c.accept(Level.WARN, format, arg));
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    logger.warn(format, arg1, arg2);
    pass(isWarnEnabled(), c -> c.accept(Level.WARN, format, arg1, arg2));
  }

  @Override
  public void warn(String format, Object... arguments) {
    logger.warn(format, arguments);
    pass(isWarnEnabled(), c -> c.accept(Level.WARN, format, arguments));
  }

  @Override
  public void warn(String msg, Throwable t) {
    logger.warn(msg, t);
    pass(isWarnEnabled(), c -> c.accept(Level.WARN, msg, t));
  }

  @Override
  public boolean isErrorEnabled() {
    // ERROR is the highest slf4j level, so with the wrapped logger at WARN, as in the test, error
    // calls reach the consumer whether or not mandatoryOn is set.
    return logger.isErrorEnabled();
  }

  @Override
  public void error(String msg) {
    logger.error(msg);
    pass(isErrorEnabled(), c -> c.accept(Level.ERROR, msg));
  }

  @Override
  public void error(String format, Object arg) {
    logger.error(format, arg);
    pass(isErrorEnabled(), c -> c.accept(Level.ERROR, format, arg));
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    logger.error(format, arg1, arg2);
    pass(isErrorEnabled(), c -> c.accept(Level.ERROR, format, arg1, arg2));
  }

  @Override
  public void error(String format, Object... arguments) {
    logger.error(format, arguments);
    pass(isErrorEnabled(), c -> c.accept(Level.ERROR, format, arguments));
  }

  @Override
  public void error(String msg, Throwable t) {
    logger.error(msg, t);
    pass(isErrorEnabled(), c -> c.accept(Level.ERROR, msg, t));
  }

}
