package tw.com.branenor.rule.builder;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.base.RuleSet;

/**
 * 規則執行器建構流程為: 規則資源({@link RuleResource}) -> 規則集({@link RuleSet}) -> 規則執行器({@link RuleExecutor})
 * <p>
 * 該建構器透過給予之規則資源編碼清單，包裝成{@link RuleSet}，後端再透過規則引擎執行.
 * 
 * @param <ID> 該 {@link RuleSet} 的主鍵
 */
public interface RuleSetBuilder<ID extends Serializable> {

  /**
   * RuleSetBuilderDecorator injects its delegate by this bean name. Renaming the bean breaks that
   * injection.
   */
  String DEFAULT_BUILDER_BEAN_NAME = "genericRuleSetBuilder";

  /**
   * 給予預先引入的Library，用於Drools的動態參數，EasyRules不需指定
   */
  RuleSetBuilder<ID> imports(final List<Class<?>> imports);

  /**
   * 給予預先宣告的內容，用於Drools的動態參數，EasyRules不需指定
   */
  RuleSetBuilder<ID> declares(final Map<String, String> declares);

  /**
   * @deprecated 由 {@link #revisionTime(LocalDateTime)} 取代
   * @see #revisionTime(LocalDateTime)
   */
  @Deprecated
  RuleSetBuilder<ID> versionTime(final LocalDateTime versionTime);

  /**
   * 設置規則修定的時間
   */
  RuleSetBuilder<ID> revisionTime(final LocalDateTime revisionTime);

  /**
   * 動態指定規則集版本號，作為規則內容是否有變動依據.
   */
  RuleSetBuilder<ID> revision(final String revision);

  /**
   * 用於修改/裝飾最終的規則字串內容.
   * 
   * @see tw.com.branenor.rule.base.RuleResource#getResources()
   * @param contentDecorator 規則內容的裝飾器
   */
  RuleSetBuilder<ID> contentDecorator(final Function<String, String> contentDecorator);

  /**
   * 組合已經宣告且存在於規則庫的規則
   * 
   * @param revisionType 規則集的版本類型
   * @param ruleRepositoryCodes 指定規則庫中的規則代碼
   * @see tw.com.branenor.rule.base.RuleResource
   */
  RuleSet build(final String revisionType, final Collection<String> ruleRepositoryCodes);

  /**
   * This is the varargs form of build(String, Collection). Configuration methods such as imports,
   * declares and revision must be called before either build for their settings to apply.
   */
  RuleSet build(final String revisionType, final String... ruleRepositoryCodes);

  /**
   * 設置聚合規則裡的順序
   * 
   * @param fireSequence 用來排序 {@link RuleResource}
   */
  RuleSetBuilder<ID> fireSequence(final Comparator<RuleResource> fireSequence);

  /**
   * 設置聚合規則是否允許遞迴式更新資料
   */
  RuleSetBuilder<ID> enableRecursionRule(final boolean enabled);

  /**
   * 設置是否將規則聚合為群組
   */
  RuleSetBuilder<ID> group(final boolean isGroup);

  /**
   * 設置是否需要將每個規則加上 kjar 的版本號與 groupId, 包含每個規則內的引入關鍵字
   * <p>
   * 假如需要內容裝飾可使用 {@link #contentDecorator(Function)}
   */
  RuleSetBuilder<ID> decorate(final boolean decorate);

}
