/*
 * Builds the client's answer for an accompanying-document request. When copyElement reports the
 * request's protective code as copied, the QR text and image from RacunPDResponse follow it.
 * IdPoruke is then copied, and Jir is added only if it is not empty.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;

/**
 * Odgovor na zahtjev za prateći dokument
 * 
 */
public class PrateciDokumentResponse extends RacunResponse {

	public final static String TAG = "tns:PrateciDokumentiOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		Element zahtjev = request.getDocument().getDocumentElement();
		if (copyElement(zahtjev, "tns:ZastKodPD", xml, "ZastitniKodPD")) {
			appendElement(xml, "QRCodeText", RacunPDResponse.getQrText(request));
			appendElement(xml, "QRCode", RacunPDResponse.getQrCode(request));
		}
		copyElement(zahtjev, "tns:IdPoruke", xml, "IdPoruke");
		if (!getJir().isEmpty())
			appendElement(xml, "Jir", getJir());
		return xml;
	}
}
