/*
 * Sets the wrapped logger to WARN and sends the same three calls through two decorators. The
 * RuleLogger from the no-argument constructor records all three calls. The one built with false
 * records only warn and error.
 */
package tw.com.branenor.commons.log.decorator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import tw.com.branenor.commons.log.LoggerMessage;
import tw.com.branenor.rule.base.RuleLogger;

public class Slf4jLoggerDecoratorTest {

  @Test
  public void levelsBelowTheLoggersAreKeptOnlyWhenMandatory() {
    Logger logger = (Logger) LoggerFactory.getLogger("decorated");
    // At WARN, isDebugEnabled is false while warn and error are enabled, so the debug call is the
    // one that tells the two consumers apart.
    logger.setLevel(Level.WARN);
    RuleLogger mandatory = new RuleLogger();
    RuleLogger optional = new RuleLogger(false, new ArrayList<>());

    for (RuleLogger ruleLogger : new RuleLogger[] {mandatory, optional}) {
      org.slf4j.Logger log = new Slf4jLoggerDecorator(logger, ruleLogger);
      log.debug("debug {}", 1);
      log.warn("warn {} {}", 1, 2);
      log.error("error");
    }

    assertEquals(3, mandatory.size());
    assertEquals(2, optional.size());
    // The first recorded entry is the warn call, since the debug call never reached this consumer.
    LoggerMessage warn = optional.iterator().next();
    assertEquals(Level.WARN, warn.getLevel());
    assertEquals("warn {} {}", warn.getMessage());
    // The pattern and its two arguments are kept unformatted.
    assertEquals(2, warn.getArguments().length);
  }
}
