/*
 * Payment-method change request. prepareRequest assigns a message id and then signs the document.
 * toString builds a one-line log summary from the request's own elements.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za promjenu načina plaćanja
 * 
 */
public class NacinPlacanjaRequest extends SignedRequest {

	public final static String TAG = "tns:PromijeniNacPlacZahtjev";

	@Override
	public void prepareRequest() throws XmlRecordSignException {
		// The id is set before sign() so that it is already in the document when the document is
		// signed.
		setRequestId();
		sign(); // potpiši
	}

	@Override
	public String toString() {
		String string = getTag() + ": ";

		// Each field is read in its own try block. When an element is missing, item(0) returns
		// null and the call on it throws. The exception is swallowed, so only that part of the
		// summary is left out.
		try {
			string += getDocument().getElementsByTagName("tns:IdPoruke").item(0)
					.getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			// The character at index 10 of the date-time is replaced by a space. Text shorter than
			// ten characters makes substring throw, and that part is skipped.
			String datumVrijeme = getDocument()
					.getElementsByTagName("tns:DatumVrijeme").item(0)
					.getTextContent() + " / ";
			string += datumVrijeme.substring(0, 10) + " "
					+ datumVrijeme.substring(11);
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:BrOznRac")
					.item(0).getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:IznosUkupno")
					.item(0).getTextContent() + " /  ";
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:NacinPlac")
					.item(0).getTextContent() + " /  ";
		} catch (Exception e) {
		}
		return string;
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
