/*
 * An invoice-check request; it differs from RacunRequest only in its root tag.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za provjeru računa
 * 
 */
public class ProvjeraRequest extends RacunRequest {

	public static final String TAG = "tns:ProvjeraZahtjev";

	@Override
	public String getTag() {
		return TAG;
	}
}
