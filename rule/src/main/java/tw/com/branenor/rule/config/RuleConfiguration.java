/*
 * Abstract Spring configuration that imports the formula configuration, extends the shared base
 * configuration and registers Component-annotated classes from the rule builder and factory
 * packages.
 */
package tw.com.branenor.rule.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import tw.com.branenor.commons.config.BaseConfiguration;
import tw.com.branenor.formula.config.FormulaConfiguration;

/**
 * With default filters turned off, the Component filter is the only inclusion rule, and Lazy
 * defers bean creation until first request.
 */
@Configuration
@Lazy
@ComponentScan(
    basePackages = {"tw.com.branenor.rule.builder", "tw.com.branenor.rule.factory"},
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(Component.class))
@Import(FormulaConfiguration.class)
public abstract class RuleConfiguration extends BaseConfiguration {

}
