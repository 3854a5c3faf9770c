package tw.com.branenor.commons.config;

/**
 * Base of the library's Spring configurations.
 */
public abstract class BaseConfiguration {

}
