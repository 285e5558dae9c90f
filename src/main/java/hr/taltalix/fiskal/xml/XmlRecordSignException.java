package hr.taltalix.fiskal.xml;

/**
 * The XmlRecordException subtype declared by prepareRequest methods such as ZastKodPDRequest's; it
 * adds no state.
 */
public class XmlRecordSignException extends XmlRecordException {

	public XmlRecordSignException(String sifra, String message, Throwable cause) {
		super(sifra, message, cause);
	}

	public XmlRecordSignException(String sifra, String message) {
		super(sifra, message);
	}
}
