package hr.taltalix.fiskal.xml;

/**
 * An XmlRecordException subtype with no extra state; both constructors simply delegate to the
 * parent.
 */
public class XmlRecordUnknownException extends XmlRecordException {

	public XmlRecordUnknownException(String sifra, String message, Throwable cause) {
		super(sifra, message, cause);
	}

	public XmlRecordUnknownException(String sifra, String message) {
		super(sifra, message);
	}
}
