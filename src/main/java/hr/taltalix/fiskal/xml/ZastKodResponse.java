/*
 * Builds the reply record for a request. After createXml(request), it copies the text of the first
 * tns:ZastKod into a ZastitniKod element and the text of the first tns:IdPoruke into an IdPoruke
 * element. Both elements are appended, in that order, under the first Response element. A source
 * element that is missing or has empty text produces no child.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Potvrda zastitnog koda
 * 
 */
public class ZastKodResponse extends Response {

	public final static String TAG = "tns:ZastKodOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);

		Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);

		Node node = request.getDocument().getElementsByTagName("tns:ZastKod").item(0);
		if (node != null) {
			String content = node.getTextContent();
			if (content.isEmpty() == false) {
				Element element = xml.getDocument().createElement("ZastitniKod");
				element.setTextContent(content);
				nodeResponse.appendChild(element);
			}
		}

		node = request.getDocument().getElementsByTagName("tns:IdPoruke").item(0);
		if (node != null) {
			String content = node.getTextContent();
			if (content.isEmpty() == false) {
				Element element = xml.getDocument().createElement("IdPoruke");
				element.setTextContent(content);
				nodeResponse.appendChild(element);
			}
		}

		return xml;
	}

	@Override
	public String toString() {
		return "tns:ZastKodOdgovor";
	}
}
