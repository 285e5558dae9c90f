package hr.taltalix.fiskal.xml;

/**
 * Odgovor na zahtjev za račun (RacunPD)
 * 
 */
public class RacunPDResponse extends RacunResponse {

	public final static String TAG = "tns:RacunPDOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}
}
