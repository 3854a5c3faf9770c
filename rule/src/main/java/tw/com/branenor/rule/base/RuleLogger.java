/*
 * Logger sink that stores each message as a LoggerMessage in its own collection instead of writing
 * it out, so the messages can be read back later. Every accept overload passes the level, the text
 * and any arguments or throwable into a new LoggerMessage unchanged. The mandatory flag is true
 * unless the two-argument constructor sets it otherwise.
 */
package tw.com.branenor.rule.base;

import ch.qos.logback.classic.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import tw.com.branenor.commons.adapter.CollectionAdapter;
import tw.com.branenor.commons.log.LoggerMessage;
import tw.com.branenor.commons.log.decorator.LoggerConsumer;

public class RuleLogger extends CollectionAdapter<LoggerMessage> implements LoggerConsumer, Serializable {

  private final boolean mandatoryOn;

  public RuleLogger(Collection<LoggerMessage> bag) {
    super(bag);
    this.mandatoryOn = true;
  }

  public RuleLogger(boolean mandatoryOn, Collection<LoggerMessage> bag) {
    super(bag);
    this.mandatoryOn = mandatoryOn;
  }

  public RuleLogger() {
    super(ArrayList::new);
    this.mandatoryOn = true;
  }

  @Override
  public void accept(Level level, String msg) {
    super.add(new LoggerMessage(level, msg));
  }

  @Override
  public void accept(Level level, String msg, Object arg) {
    super.add(new LoggerMessage(level, msg, arg));
  }

  @Override
  public void accept(Level level, String msg, Object arg1, Object arg2) {
    super.add(new LoggerMessage(level, msg, arg1, arg2));
  }

  @Override
  public void accept(Level level, String msg, Object... arguments) {
    super.add(new LoggerMessage(level, msg, arguments));
  }

  @Override
  public void accept(Level level, String msg, Throwable t) {
    super.add(new LoggerMessage(level, msg, t));
  }

  /**
   * Reports the flag fixed at construction; nothing in this class changes it afterwards.
   */
  @Override
  public boolean mandatoryOn() {
    return mandatoryOn;
  }

}
