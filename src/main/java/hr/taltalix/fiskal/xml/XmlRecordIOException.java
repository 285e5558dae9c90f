/*
 * A separate XmlRecordException subtype, so callers can catch it apart from the other kinds.
 */
package hr.taltalix.fiskal.xml;

public class XmlRecordIOException extends XmlRecordException {

	public XmlRecordIOException(String sifra, String message, Throwable cause) {
		super(sifra, message, cause);
	}

	public XmlRecordIOException(String sifra, String message) {
		super(sifra, message);
	}
}
