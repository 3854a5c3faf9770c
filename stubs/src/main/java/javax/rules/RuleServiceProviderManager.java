// Stand-in for the JSR-94 API (javax.rules), which no registry serves: written from its callers, GenericRuleExecutor and drools-jsr94.
package javax.rules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of rule service providers by URI: a provider registers its class, and one instance of
 * it is kept for lookups.
 */
public final class RuleServiceProviderManager {

  private static final Map<String, RuleServiceProvider> providers = new ConcurrentHashMap<>();

  private RuleServiceProviderManager() {}

  public static void registerRuleServiceProvider(String uri, Class<?> providerClass) throws ConfigurationException {
    try {
      providers.put(uri, (RuleServiceProvider) providerClass.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new ConfigurationException("Cannot register rule service provider " + providerClass + " at " + uri + ": " + e);
    }
  }

  public static RuleServiceProvider getRuleServiceProvider(String uri) throws ConfigurationException {
    RuleServiceProvider provider = providers.get(uri);
    if (provider == null) {
      throw new ConfigurationException("No rule service provider registered at " + uri);
    }
    return provider;
  }

}
