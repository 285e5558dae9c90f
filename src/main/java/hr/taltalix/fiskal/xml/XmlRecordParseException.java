package hr.taltalix.fiskal.xml;

/**
 * Another XmlRecordException subtype; its constructors only pass code, message and optional cause
 * upward.
 */
public class XmlRecordParseException extends XmlRecordException {

	public XmlRecordParseException(String sifra, String message, Throwable cause) {
		super(sifra, message, cause);
	}

	public XmlRecordParseException(String sifra, String message) {
		super(sifra, message);
	}
}
