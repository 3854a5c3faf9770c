package tw.com.branenor.rule.drools.builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.drools.jsr94.rules.RuleServiceProviderImpl;

import tw.com.branenor.commons.message.MessageSupplier;
import tw.com.branenor.event.EventPublisher;
import tw.com.branenor.formula.fn.FnCaller;
import tw.com.branenor.rule.base.FactorSet;
import tw.com.branenor.rule.base.RuleResource;
import tw.com.branenor.rule.builder.GenericRuleExecutor;
import tw.com.branenor.rule.drools.RuleExecutePrecondition;
import tw.com.branenor.rule.exception.PreconditionException;

/**
 * <i>JSR-94</i> Rule Engine Java Specification Requests
 */
public class Jsr94RuleExecutor extends GenericRuleExecutor {

  // 靜態初始化 Jsr94
  static {
    // Loading the class runs its static initialiser once per JVM. A failure is only printed, so
    // this class still loads and the error appears later.
    try {
      Class.forName(RuleServiceProviderImpl.class.getName());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  public Jsr94RuleExecutor() {
    super("http://drools.org/");
  }

  @Override
  protected void beforeBuild() throws PreconditionException {
    // There is no prebuilt container on this path, so null is passed for it.
    MessageSupplier error = new RuleExecutePrecondition(rules, factors, null);
    if (!error.isEmpty()) {
      throw new PreconditionException(error);
    }

    factors = Optional.ofNullable(factors).orElseGet(FactorSet::new);
    if (rules != null) {
      rules.stream()
          .map(RuleResource::getFactorsOfResource)
          .flatMap(Collection::stream)
          .distinct()
          .forEach(factors::add);
    }
  }

  /**
   * The same three globals as the Drools executor. The logger is the one execute() already
   * decorates with the rule logger of rules, so each call is kept once.
   */
  protected Map<String, Object> getGlobalList(EventPublisher publisher) {
    final Map<String, Object> globalList = new HashMap<>();
    globalList.put("log", log);
    globalList.put("eventPublisher", publisher);
    globalList.put("fn", context.getBean(FnCaller.class));
    return globalList;
  }
}
