package hr.taltalix.fiskal.xml;

public class XmLRecordUnknowException extends XmlRecordException {

	public XmLRecordUnknowException(String sifra, String message, Throwable cause) {
		super(sifra, message, cause);
	}

	public XmLRecordUnknowException(String sifra, String message) {
		super(sifra, message);
	}
}
