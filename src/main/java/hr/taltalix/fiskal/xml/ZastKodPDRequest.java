/*
 * A protective-code request for an accompanying document: prepareRequest replaces the parent's and
 * runs only setRequestId, then setProtectedCode.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za zaštitni kod pratećeg dokumenta
 * 
 */
public class ZastKodPDRequest extends PrateciDokumentRequest {

	public static final String TAG = "tns:ZastKodPDZahtjev";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void prepareRequest() throws XmlRecordSignException {
		setRequestId();
		setProtectedCode();
	}
}
