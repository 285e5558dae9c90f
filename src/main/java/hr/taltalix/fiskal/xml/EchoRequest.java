/*
 * Echo request: prepareRequest does nothing, so no id or signature is added, and toString prints
 * only the tag.
 */
package hr.taltalix.fiskal.xml;

/**
 * Echo zahtjev
 * 
 */
public class EchoRequest extends Request {

	public static final String TAG = "tns:EchoRequest";

	@Override
	public void prepareRequest() throws XmlRecordSignException {

	}

	@Override
	public String toString() {
		return getTag();
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
