/*
 * Marker interface implemented by the DRL fragment builders.
 */
package tw.com.branenor.rule.drools.drl;

public interface Drl {}
