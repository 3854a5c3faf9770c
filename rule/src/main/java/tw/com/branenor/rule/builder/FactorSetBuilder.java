package tw.com.branenor.rule.builder;

import java.util.Collection;

import tw.com.branenor.rule.base.FactorSet;

/**
 * 用來建立 {@link FactorSet} 的建構器. 該介面可以透過 spring 注入.
 * 
 * @apiNote 該建構器是以 bean 方式使用, 無需 static 取得之
 */
public interface FactorSetBuilder {

  /**
   * 建立一個空的 {@link FactorSet}
   */
  public FactorSet build();

  /**
   * 建立一個包含指定事實物件的的 {@link FactorSet}, 事實可以為 POJO 業務物件
   */
  public FactorSet build(final Object first, final Object... others);

  /**
   * 建立一個包含指定事實物件集合的 {@link FactorSet}
   */
  public FactorSet build(final Collection<Object> clct);

}
