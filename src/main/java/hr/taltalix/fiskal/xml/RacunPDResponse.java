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

	/**
	 * QR tekst s zaštitnim kodom pratećeg dokumenta
	 */
	public static String getQrText(Request request) {
		return getQrText(request, "tns:ZastKodPD");
	}

	public static String getQrCode(Request request) {
		return getQrCode(getQrText(request));
	}
}
