package hr.taltalix.fiskal.soapssl;

/**
 * Greška pri slanju SOAP poruke servisu
 *
 */
public class SSLSoapException extends Exception {

    public SSLSoapException(String message) {
        super(message);
    }

    public SSLSoapException(String message, Throwable cause) {
        super(message, cause);
    }
}
