/*
 * Checks FactorFactory.create. A STATIC factor yields its content as a fact, and one with null
 * content adds nothing. A factor without a source type throws a RuntimeException.
 */
package tw.com.branenor.rule.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.factor.FactorContainer.Factor;
import tw.com.branenor.rule.factor.FactorContainer.SourceType;

public class FactorFactoryTest {

  @Test
  public void staticFactorsGiveTheirContentAndOthersFailNamingIt() {
    FactorFactory factory = new FactorFactory();

    FactorSet factors = factory.create(Collections.emptyMap(),
        Arrays.asList(new Factor(SourceType.STATIC, "one"), new Factor(SourceType.STATIC, null)));
    assertEquals(Arrays.asList("one"), Arrays.asList(factors.toArray()));
    try {
      factory.create(Collections.emptyMap(), new Factor(null, "unknown"));
      fail();
    } catch (RuntimeException e) {
      // The quotes show the failure message names the offending factor's content.
      assertTrue(e.getMessage().contains("'unknown'"));
    }
  }
}
