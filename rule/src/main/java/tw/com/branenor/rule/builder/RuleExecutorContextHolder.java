package tw.com.branenor.rule.builder;

import java.util.Objects;
import java.util.Optional;

import tw.com.branenor.commons.lang.UncheckedCloseable;
import tw.com.branenor.commons.thread.ImprovedThreadLocal;

/**
 * 當後台伺服器有多種規則執行器負責不同的規則集時, 可透過 {@link RuleExecutorContextHolder} 來指定欲使用的規則執行器
 * <p>
 * 假如執行緒沒有來指定, 將會使用設定的預設規則執行器
 * <p>
 * {@link RoutingRuleExecutor} 會從這裡判斷 Target Key
 * 
 * @see tw.com.branenor.rule.builder.RoutingRuleExecutor
 */
public final class RuleExecutorContextHolder {

  private RuleExecutorContextHolder() {}

  /**
   * 每個執行緒各自保存一個 {@link Class}, 以區分不同規則執行器來執行, 這個在使用 {@link RoutingRuleExecutor} 時需要
   */
  private static final ImprovedThreadLocal<Class<? extends RuleExecutor>> contextHolder = new ImprovedThreadLocal<>(ThreadLocal::new);

  /**
   * 取得執行緒可使用的規則執行器 Class, 若沒有設置則會拿到空的 {@link Optional}.
   *
   * @return execute context Class
   * @see #setExecutor(Class)
   */
  static Optional<Class<? extends RuleExecutor>> getExecutor() {
    // Package-private, so only routing inside this package reads the key. The result is empty when
    // the thread has set nothing.
    return contextHolder.tryGet();
  }

  /**
   * 針對執行緒使用的規則執行器指定 Class, 可作為 {@link RoutingRuleExecutor} 的 lookupKey 其中之一, 最後記得移除 {@code
   * contextHolder} 以清除上下文
   * 
   * @param builderClass 指定可使用的規則執行器, 不可為 {@code null}
   * @return try-with-resource 歸還並移除
   * @see #clearExecutor()
   */
  public static UncheckedCloseable setExecutor(Class<? extends RuleExecutor> builderClass) {
    // Close the returned handle with try-with-resources, or call clearExecutor. Otherwise the
    // Class stays on the thread and routes later work on a pooled thread.
    return contextHolder.set(Objects.requireNonNull(builderClass, "RuleExecutor must not be null"));
  }

  /**
   * 移除執行緒使用的規則執行器 (Class), 使該執行緒回以使用到預設
   * 
   * @see #setExecutor(Class)
   */
  public static void clearExecutor() {
    contextHolder.remove();
  }

}
