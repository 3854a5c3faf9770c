package tw.com.branenor.rule.drools.builder;

import org.springframework.context.ApplicationContext;

import tw.com.branenor.rule.drools.strategy.KieContainerCreateStrategy;
import tw.com.branenor.rule.drools.strategy.PreCompileKieContainerCreateStrategy;
import tw.com.branenor.rule.drools.strategy.PrototypeKieContainerCreateStrategy;
import tw.com.branenor.rule.drools.strategy.SingletonKieContainerCreateStrategy;

/**
 * The strategy of cache rule expression.
 */
public enum DroolsCacheStrategy {
	/**
	 * Singleton mode. Reuse the same {@link KieContainer} cache to the {@link DroolsRuleExecutionContainer}.
	 */
	SINGLETON {
		// Each constant resolves its strategy from the Spring context, so the context must hold
		// exactly one bean of that type or getBean throws.
		@Override
		KieContainerCreateStrategy getContainerCreateStrategy(ApplicationContext context) {
			return context.getBean(SingletonKieContainerCreateStrategy.class);
		}
	},
	/**
	 * Prototype mode. Disposable the {@link KieContainer} cache to the {@link DroolsRuleExecutionContainer}.
	 */
	PROTOTYPE {
		@Override
		KieContainerCreateStrategy getContainerCreateStrategy(ApplicationContext context) {
			return context.getBean(PrototypeKieContainerCreateStrategy.class);
		}
	},
	/**
	 * Pre-compile mode. Disposable the {@link KieContainer} cache to the compiler, not the {@link DroolsRuleExecutionContainer}.
	 * The {@link DroolsRuleExecutionContainer} then not to do compile job, just add {@link KieBase} to the container and any compile argument.
	 */
	PRE_COMPILE {
		@Override
		KieContainerCreateStrategy getContainerCreateStrategy(ApplicationContext context) {
			return context.getBean(PreCompileKieContainerCreateStrategy.class);
		}
	};

	/**
	 * Every constant overrides this, so the error is reached only if a new constant is added
	 * without its own override.
	 */
	KieContainerCreateStrategy getContainerCreateStrategy(ApplicationContext context) {
		throw new AbstractMethodError();
	}

}
