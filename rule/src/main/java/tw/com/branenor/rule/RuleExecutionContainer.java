/*
 * Contract for a container of rule executions that reports its size, name filter and logger, and
 * can merge with another container.
 */
package tw.com.branenor.rule;

import tw.com.branenor.rule.base.RuleLogger;
import tw.com.branenor.rule.base.RuleResourceEnabled;

public interface RuleExecutionContainer {
	int size();
	
	RuleResourceEnabled getRuleResourceEnabled();
	
	RuleLogger getRuleLogger();
	
	RuleExecutionContainer combine(RuleExecutionContainer anotherContainer);
}
