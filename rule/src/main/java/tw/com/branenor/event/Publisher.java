package tw.com.branenor.event;

/**
 * Delivers the events collected during a rule execution.
 */
public interface Publisher {

  void publish();

}
