/*
 * Builds the protective-code answer for an accompanying document from the request alone, copying
 * ZastKodPD as ZastitniKodPD and IdPoruke. As a plain Response it carries no Jir.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;

/**
 * Potvrda zaštitnog koda pratećeg dokumenta
 * 
 */
public class ZastKodPDResponse extends Response {

	public final static String TAG = "tns:ZastKodPDOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		Element zahtjev = request.getDocument().getDocumentElement();
		copyElement(zahtjev, "tns:ZastKodPD", xml, "ZastitniKodPD");
		copyElement(zahtjev, "tns:IdPoruke", xml, "IdPoruke");
		return xml;
	}
}
