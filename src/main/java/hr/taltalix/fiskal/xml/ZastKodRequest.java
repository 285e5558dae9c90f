/*
 * Prepares the request by setting its message id, then calling setProtectedCode(), and aims the
 * signature at tns:ZastKodZahtjev.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za zastitni kod
 * 
 */
public class ZastKodRequest extends RacunRequest {
	

	@Override
	public void prepareRequest() throws XmlRecordSignException {
		setRequestId();
		setProtectedCode();
	}

	@Override
	protected String getReferenceName() {
		return "tns:ZastKodZahtjev";
	}

}
