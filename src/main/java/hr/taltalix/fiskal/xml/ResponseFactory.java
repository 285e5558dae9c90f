/*
 * Parses an answer from a stream and normalises three-letter element prefixes to tns. It then
 * picks the Response subclass from the first known tag. The XML signature is checked for every
 * type except the echo answer. Parse and read failures become XmlRecordParseException or
 * XmlRecordIOException. An unknown answer or a failed signature check raises
 * XmlRecordUnknownException or XmlRecordException.
 */
package hr.taltalix.fiskal.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parsira zaprimljeni odgovor od fiskalne
 * 
 */
public class ResponseFactory {

	/**
	 * razdvaja ispravan zaprimeni odgovor
	 * 
	 * @param is
	 * @return
	 * @throws XmlRecordException
	 */
	public Response createResponse(InputStream is) throws XmlRecordException, Exception {
		boolean bCheckSign = false;
		Response response = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Parsing is not namespace-aware, so the lookups below compare the full prefixed name as
		// text.
		dbf.setNamespaceAware(false);
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(is);
			// renamou je NS bez obzira koji je namespace koristio
			NodeList nodeList = doc.getElementsByTagName("*");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = node.getNodeName();
					int sepPos = nodeName.indexOf(':');
					// Only prefixes of exactly three characters are rewritten: "ns2:Jir" becomes
					// "tns:Jir" in the types namespace, "tns:Jir" is renamed to itself, and
					// "soap:Body" or unprefixed names stay unchanged.
					if (sepPos == 3)
					doc.renameNode(node,
							"http://www.apis-it.hr/fin/2012/types/f73",
							"tns" + nodeName.substring(sepPos));
				}
			}
		} catch (SAXException e) {
			throw new XmlRecordParseException(
					XmlRecordException.NEISPRAVAN_ODGOVOR, e.getMessage(),
					e.getCause());
		} catch (IOException e) {
			throw new XmlRecordIOException(
					XmlRecordException.NEUSPJELO_CITANJE_ODGOVORA,
					e.getMessage(), e.getCause());
		} catch (ParserConfigurationException e) {
			throw new XmlRecordParseException(
					XmlRecordException.NEISPRAVAN_ODGOVOR, e.getMessage(),
					e.getCause());
		}
		// The first matching tag wins, in the order listed.
		if (doc.getElementsByTagName(RacunResponse.TAG).item(0) != null) {
			response = new RacunResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:RacunPDOdgovor").item(0) != null) {
			response = new RacunPDResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:PrateciDokumentiOdgovor").item(0) != null) {
			response = new PrateciDokumentResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:ProvjeraOdgovor").item(0) != null) {
			response = new ProvjeraResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:NapojnicaOdgovor").item(0) != null) {
			response = new NapojnicaResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:PromijeniNacPlacOdgovor").item(0) != null) {
			response = new NacinPlacanjaResponse();
			bCheckSign = true;
		} else if (doc.getElementsByTagName("tns:EchoResponse").item(0) != null) {
			response = new EchoResponse();
			bCheckSign = false; // echo odgovor se ne provjerava
		} else if (doc.getElementsByTagName("tns:PoslovniProstorOdgovor").item(0) != null){
			response = new ProstorResponse();
			bCheckSign = true;
		} else {
			throw new XmlRecordUnknownException(
					XmlRecordException.NEISPRAVAN_ODGOVOR,
					"Primljen je nepoznati odgovor");
		}
		response.setDocument(doc);
		// The check runs after setDocument because ValidateSign reads the record's own string
		// form.
		if (bCheckSign && !response.ValidateSign()) {
			throw new XmlRecordException(
					XmlRecordException.NEISPRAVAN_POTPIS_ODGOVORA,
					"Neispravan digitalni potpis odgovora");
		}
		return response;
	}

}
