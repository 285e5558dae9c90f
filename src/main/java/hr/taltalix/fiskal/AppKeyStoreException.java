package hr.taltalix.fiskal;

public class AppKeyStoreException extends Exception {
  
  public AppKeyStoreException(String message, Throwable cause) {
    super(message, cause);
  }

}
