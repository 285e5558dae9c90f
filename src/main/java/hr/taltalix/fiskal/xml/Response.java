/*
 * Base for parsed answers: subclasses supply the root tag and build a client answer. This class
 * checks the XML signature, reads the error code and message, and decides whether the answer is an
 * error. createXml makes the shared starting document, a Response root holding SifraGreske and
 * PorukaGreske for reported errors. appendElement and copyElement add further children to it.
 */
package hr.taltalix.fiskal.xml;

import hr.taltalix.fiskal.AppContext;

import java.io.StringReader;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Generator odgovora ProvjeraOdgovor, RacunOdgovor, NapojnicaOdgovor...
 * 
 */
public abstract class Response extends XmlRecord {

	/**
	 * Getting the magic tag used for given response ProvjeraOdgovor,
	 * RacunOdgovor, NapojnicaOdgovor...
	 * 
	 * @return
	 */
	abstract public String getTag();

	/**
	 * Check the signature of the response record
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean ValidateSign() throws Exception {
		// Validates the string form from getString, parsed again namespace-aware so the signature
		// can be found by its namespace.
		return ValidateSign(getString());
	}

	public boolean ValidateSign(String xmlString) throws Exception {
		// The XML signature provider class comes from the jsr105Provider system property,
		// defaulting to the named JDK-internal implementation.
		String providerName = System.getProperty("jsr105Provider",
				"org.jcp.xml.dsig.internal.dom.XMLDSigRI");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(
				new InputSource(new StringReader(xmlString)));

		NodeList nl = doc.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature");
		// A document with no Signature element in the XML signature namespace counts as invalid.
		if (nl.getLength() == 0) {
			return false;
		}

		Element element = (Element) nl.item(0).getParentNode();

		if (null != element) {
			// Registers the Id attribute of the signature's parent element as an XML ID, so a
			// reference by that id can resolve during validation; DOM throws NOT_FOUND_ERR if the
			// element has no such attribute.
			element.setIdAttribute("Id", true);
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
				(Provider) Class.forName(providerName).newInstance());

		X509Certificate cert;

		// bez certifikata servera potpis se ne provjerava
		try {
			cert = AppContext.getContext().getServerCertificate("serverapp");
			if (cert == null)
				return true;
		} catch (Exception e) {
			return true;
		}

		// Validation uses the certificate's public key and the first Signature element found.
		DOMValidateContext valContext = new DOMValidateContext(
				cert.getPublicKey(), nl.item(0));

		XMLSignature signature = fac.unmarshalXMLSignature(valContext);

		return signature.validate(valContext);
	}

	public String getErrorCode() {
		Node sifraGreske = this.getDocument().getElementsByTagName("tns:SifraGreske").item(0);
		if (sifraGreske == null)
			return "";
		return sifraGreske.getTextContent();
	}

	public String getErrorString() {
		Node porukaGreske = this.getDocument().getElementsByTagName("tns:PorukaGreske").item(0);
		if (porukaGreske == null)
			return "";
		return porukaGreske.getTextContent();
	}

	public boolean hasError() {
		// An absent document is no error. A ProvjeraOdgovor with code V100, in any letter case, is
		// not an error. Otherwise any tns:Greska element makes it one.
		if (this.getDocument() == null)
			return false;
		if ((this.getDocument().getElementsByTagName("tns:ProvjeraOdgovor").item(0) != null) &&
			this.getErrorCode().equalsIgnoreCase("V100"))
			return false; // ovo je svakako samo upozorenje a ne greska
		return (this.getDocument().getElementsByTagName("tns:Greska").item(0) != null);
	}

	public abstract XmlRecord createAnswer(Request request);

	/**
	 * Dodaje u odgovor element name s tekstom content
	 */
	protected static void appendElement(XmlRecord xml, String name, String content) {
		Element element = xml.getDocument().createElement(name);
		element.setTextContent(content);
		// Children go under the document element, which for createXml output is the Response root.
		xml.getDocument().getDocumentElement().appendChild(element);
	}

	/**
	 * Prenosi tekst prvog elementa tag ispod from u element name odgovora, ako postoji i nije prazan
	 */
	protected static boolean copyElement(Element from, String tag, XmlRecord xml, String name) {
		Node node = from.getElementsByTagName(tag).item(0);
		// Missing or empty source text adds nothing and returns false, so the caller can tell
		// whether the field was copied.
		if (node == null || node.getTextContent().isEmpty())
			return false;
		appendElement(xml, name, node.getTextContent());
		return true;
	}

	public XmlRecord createXml(Request request) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// If no document builder can be made, an XmlRecord from the no-argument constructor is
			// returned instead of a Response document.
			return new XmlRecord();
		}
		Element nodeResponse = doc.createElement("Response");
		doc.appendChild(nodeResponse);
		// Answers containing ProvjeraOdgovor never get these error elements here, even when they
		// carry an error.
		if (hasError() && (this.getDocument().getElementsByTagName("tns:ProvjeraOdgovor").item(0) == null))
		{
			Element nodeSifraGreske = doc.createElement("SifraGreske");
			nodeSifraGreske.setTextContent(this.getErrorCode());
			nodeResponse.appendChild(nodeSifraGreske);
			Element nodePorukaGreske = doc.createElement("PorukaGreske");
			nodePorukaGreske.setTextContent(this.getErrorString());
			nodeResponse.appendChild(nodePorukaGreske);
		}
		return new XmlRecord(doc);
	}

	public String toString() {
		String string = getTag() + ": ";
		try {
			string += this.getDocument()
					.getElementsByTagName("tns:IdPoruke")
					.item(0).getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			String datumVrijeme = this.getDocument()
					.getElementsByTagName("tns:DatumVrijeme")
					.item(0).getTextContent() + " / ";
			string += datumVrijeme.substring(0, 10) + " "
					+ datumVrijeme.substring(11);
		} catch (Exception e) {
		}
		if (hasError())
			string += " / gre\u0139\u02c7ka :" + this.getErrorCode();
		return string;
	}

}
