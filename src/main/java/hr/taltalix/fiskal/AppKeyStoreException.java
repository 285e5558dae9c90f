/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package hr.taltalix.fiskal;

public class AppKeyStoreException extends Exception {
  
  public AppKeyStoreException(String message) {
    super(message);
  }

  public AppKeyStoreException(String message, Throwable cause) {
    super(message, cause);
  }

}
