/*
 * Builds the answer to a tip request. The base record comes from createXml(request), and the
 * request's message id is copied into the Response element.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Odgovor na zahtjev za napojnicu
 * 
 */
public class NapojnicaResponse extends Response {

	public final static String TAG = "tns:NapojnicaOdgovor";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		
		Node nodeResponse = xml.getDocument()
				.getElementsByTagName("Response").item(0);
		// The id is copied only if the request has IdPoruke with non-empty text; otherwise the
		// answer carries no id.
		Node node = request.getDocument()
				.getElementsByTagName("tns:IdPoruke").item(0);
		if (node != null) {
			String s = node.getTextContent();
			if (!s.isEmpty()) {
				Element element = xml.getDocument()
						.createElement("IdPoruke");
				element.setTextContent(s);
				nodeResponse.appendChild(element);
			}
		}
		
		return xml;
	}
}
