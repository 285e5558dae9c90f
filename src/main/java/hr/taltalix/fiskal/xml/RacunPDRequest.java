/*
 * Reuses RacunRequest unchanged, except that getTag returns tns:RacunPDZahtjev.
 */
package hr.taltalix.fiskal.xml;

/**
 * Zahtjev za račun (RacunPD)
 * 
 */
public class RacunPDRequest extends RacunRequest {

	public static final String TAG = "tns:RacunPDZahtjev";
	
	@Override
	public String getTag() {
		return TAG;
	}
}
