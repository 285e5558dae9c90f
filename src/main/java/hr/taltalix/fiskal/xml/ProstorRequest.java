/*
 * Business premises registration request. prepareRequest assigns a message id and then signs the
 * document. toString builds a one-line log summary from the request's elements.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za upis poslovnog prostora
 * 
 */
public class ProstorRequest extends SignedRequest {

	public final static String TAG = "tns:PoslovniProstorZahtjev";

	@Override
	public void prepareRequest() throws XmlRecordSignException {
		// The id is set before sign() so that it is already in the document when the document is
		// signed.
		setRequestId();
		sign(); // potpiši
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public String toString() {
		String string = getTag() + ": ";
		
		// Each summary part has its own try block. A missing element makes item(0) return null,
		// and the resulting exception is swallowed, so only that part is omitted.
		try { 
			string += getDocument().getElementsByTagName("tns:IdPoruke")
					.item(0).getTextContent() + " / "; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
		}
		try { 
			// The character at index 10 of the date-time becomes a space. A value shorter than ten
			// characters throws, and the date is skipped.
			String datumVrijeme = getDocument().getElementsByTagName("tns:DatumVrijeme").item(0).getTextContent() + " / "; //$NON-NLS-1$ //$NON-NLS-2$
			string += datumVrijeme.substring(0, 10) + 
					" " + datumVrijeme.substring(11); //$NON-NLS-1$
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:OznPoslProstora")
					.item(0).getTextContent() + " / "; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:BrOznRac")
					.item(0).getTextContent() + " /  "; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
		}
		return string;
	}
}
