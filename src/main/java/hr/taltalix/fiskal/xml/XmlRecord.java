package hr.taltalix.fiskal.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML zapis (zahtjev ili odgovor) nad DOM dokumentom
 * 
 */
public class XmlRecord {

	private Document document = null;

	public XmlRecord() {
	}

	public XmlRecord(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * Dokument kao tekst s XML deklaracijom, bez uvlačenja; "" kad dokumenta nema
	 */
	public String getString() {
		if (document == null)
			return "";
		StringWriter writer = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			return "";
		}
		return writer.toString();
	}

	/**
	 * Naziv korijenskog elementa
	 */
	public String getTag() {
		if (document == null)
			return "";
		return document.getDocumentElement().getTagName();
	}
}
