/*
 * Turns raw incoming request text into a typed Request. The XML prolog and SOAP envelope are first
 * cut away as plain text. The remainder is parsed as UTF-8 with doctype declarations disallowed.
 * The first recognised tag picks the Request subclass, a statistics counter is incremented and the
 * parsed document is attached to the new request.
 */
package hr.taltalix.fiskal.xml;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.fiskal.Statistics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parsira zaprimljeni zahtjev
 * 
 */
public class RequestFactory {

	/**
	 * Uklanja prolog iz stringa tako da završava sa ?>
	 * 
	 * @param inputString
	 * @return
	 */
	private String RemoveProlog(String inputString) {
		// Only a "?>" after index 0 counts, and the text after its first occurrence is kept, so
		// "<?xml version='1.0'?><a/>" becomes "<a/>".
		int msgOff = inputString.indexOf("?>");
		if (msgOff > 0)
			return inputString.substring(msgOff + 2);
		return inputString;
	}

	/**
	 * Removes soap envelope leaving only the content of the SOAP body
	 * 
	 * @param inputString
	 * @return
	 */
	private String RemoveSoapEnvelope(String inputString) {
		// The first ":Body>" is taken as the end of the opening body tag and the next one as part
		// of the closing tag. With no body tag the input comes back unchanged. With no closing tag
		// everything after the opening tag is kept.
		int soapOff = inputString.indexOf(":Body>");
		if (soapOff > 0) {
			String message = inputString.substring(soapOff + 6);
			soapOff = message.indexOf(":Body>");
			if (soapOff > 0) {
				// trazi pocetak zatvarajuceg Body taga
				while ((soapOff > 0) && (message.charAt(soapOff--) != '<'))
					;
				if (soapOff >= 0)
					return message.substring(0, soapOff + 1);
			}
			return message;
		}
		return inputString;
	}

	/**
	 * Parsira poruku da bi poznali koji je tip poruke (racun, provjera,
	 * napojnica...)
	 * 
	 * @param inputString
	 * @return
	 * @throws XmlRecordParseException
	 * @throws XmlRecordIOException
	 * @throws XmlRecordUnknownException
	 */
	public Request createRequest(String inputString)
			throws XmlRecordParseException, XmlRecordIOException,
			XmlRecordUnknownException {
		String message = RemoveSoapEnvelope(RemoveProlog(inputString));
		Request request = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			// With this feature set, a document declaring a DOCTYPE fails to parse; a parser that
			// lacks the feature raises ParserConfigurationException, reported as
			// NEISPRAVAN_ZAHTJEV.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			InputStream is = new ByteArrayInputStream(message.getBytes("UTF-8"));
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
		} catch (SAXException e) {
			throw new XmlRecordParseException(
					XmlRecordException.NEISPRAVAN_ZAHTJEV, e.getMessage(),
					e.getCause());
		} catch (IOException e) {
			throw new XmlRecordIOException(
					XmlRecordException.NEUSPJELO_CITANJE_ZAHTJEVA,
					e.getMessage(), e.getCause());
		} catch (ParserConfigurationException e) {
			throw new XmlRecordParseException(
					XmlRecordException.NEISPRAVAN_ZAHTJEV, e.getMessage(),
					e.getCause());
		}
		Statistics stats=AppContext.getContext().getStatistics();
		// The first tag found in this order wins, matched as the prefixed qualified name. Counters
		// are shared: the three invoice kinds count as invoice requests, QR and PDF417 both count
		// as QR requests, and ProvjeraZahtjev increments none.
		if (doc.getElementsByTagName(RacunRequest.TAG).item(0) != null) {
			request = new RacunRequest();
			stats.incRacunRequestCount();
		} else if (doc.getElementsByTagName("tns:RacunPDZahtjev").item(0) != null) {
			request = new RacunPDRequest();
			stats.incRacunRequestCount();
		} else if (doc.getElementsByTagName("tns:PrateciDokumentiZahtjev").item(0) != null) {
			request = new PrateciDokumentRequest();
			stats.incRacunRequestCount();
		} else if (doc.getElementsByTagName("tns:ProvjeraZahtjev").item(0) != null) {
			request = new ProvjeraRequest();
		} else if (doc.getElementsByTagName("tns:EchoRequest").item(0) != null) {
			request = new EchoRequest();
			stats.incEchoRequestCount();
		} else if (doc.getElementsByTagName("tns:NapojnicaZahtjev").item(0) != null) {
			request = new NapojnicaRequest();
			stats.incNapojnicaRequest();
		} else if (doc.getElementsByTagName("tns:PromijeniNacPlacZahtjev").item(0) != null) {
			request = new NacinPlacanjaRequest();
			stats.incNacinPlacanjaRequest();
		} else if (doc.getElementsByTagName("tns:PoslovniProstorZahtjev").item(0) != null) {
			request = new ProstorRequest();
			stats.incProstorRequestCount();
		} else if (doc.getElementsByTagName("tns:ZastKodZahtjev").item(0) != null) {
			request = new ZastKodRequest();
			stats.incZastKodRequestCount();
		} else if (doc.getElementsByTagName("tns:ZastKodPDZahtjev").item(0) != null) {
			request = new ZastKodPDRequest();
			stats.incZastKodRequestCount();
		} else if (doc.getElementsByTagName("tns:QRCodeRequest").item(0) != null) {
			request = new QRCodeRequest();
			stats.incQRCodeRequestCount();
		} else if (doc.getElementsByTagName("tns:PDF417CodeRequest").item(0) != null) {
			request = new PDF417CodeRequest();
			stats.incQRCodeRequestCount();
		} else { // unknown
			// Unknown requests are counted before the exception is thrown.
			stats.incUnknownRequestCount();
			throw new XmlRecordUnknownException(
					XmlRecordException.NEISPRAVAN_ZAHTJEV,
					"Nepoznati zahtjev");
		}
		request.setDocument(doc);
		return request; 
	}

}
