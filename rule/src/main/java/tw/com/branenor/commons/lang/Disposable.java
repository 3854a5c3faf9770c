package tw.com.branenor.commons.lang;

/**
 * Something whose content can be released once it is no longer needed.
 */
public interface Disposable {

  void dispose();

}
