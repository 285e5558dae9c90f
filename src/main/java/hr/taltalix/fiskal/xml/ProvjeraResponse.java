/*
 * Builds the client's answer to an invoice check from the service reply, copying every error code
 * and message it holds, then copies IdPoruke from the client's own request.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Odgovor na zahtjev za provjeru računa: sve greške i upozorenja (V100) provjere
 * 
 */
public class ProvjeraResponse extends Response {

	public final static String TAG = "tns:ProvjeraOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		// getDocument is the service reply, not the request. Every tns:Greska is visited in
		// document order, and each adds its own SifraGreske and PorukaGreske pair to the answer.
		NodeList greske = getDocument().getElementsByTagName("tns:Greska");
		for (int i = 0; i < greske.getLength(); i++) {
			Element greska = (Element) greske.item(i);
			copyElement(greska, "tns:SifraGreske", xml, "SifraGreske");
			copyElement(greska, "tns:PorukaGreske", xml, "PorukaGreske");
		}
		copyElement(request.getDocument().getDocumentElement(), "tns:IdPoruke", xml, "IdPoruke");
		return xml;
	}
}
