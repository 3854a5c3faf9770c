// Stand-in for the separate formula module's configuration: declares the FnCaller bean.
package tw.com.branenor.formula.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tw.com.branenor.formula.fn.FnCaller;

@Configuration
public class FormulaConfiguration {

  @Bean
  public FnCaller fnCaller() {
    return new FnCaller();
  }

}
