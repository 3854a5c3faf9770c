/*
 * Immutable result of a rule run: how many times rules matched, the logger holding the messages
 * collected, and an event publisher. Only the logger is null-checked; the publisher may be null,
 * and the short constructor starts from a fresh empty logger.
 */
package tw.com.branenor.rule;

import java.util.Objects;

import tw.com.branenor.event.Publisher;
import tw.com.branenor.rule.base.RuleLogger;

public class RuleExecutionResults {
  
  private final int matchingTimes;
  
  private final RuleLogger ruleLogger;
  
  private final Publisher publisher;
  
  public RuleExecutionResults(int matchingTimes, RuleLogger ruleLogger, Publisher publisher) {
    this.matchingTimes = matchingTimes;
    this.ruleLogger = Objects.requireNonNull(ruleLogger);
    this.publisher = publisher;
  }
  
  public RuleExecutionResults(int matchingTimes, Publisher publisher) {
    this(matchingTimes, new RuleLogger(), publisher);
  }

  public int getMatchingTimes() {
    return matchingTimes;
  }

  public RuleLogger getRuleLogger() {
    return ruleLogger;
  }

  public Publisher getPublisher() {
    return publisher;
  }

}
