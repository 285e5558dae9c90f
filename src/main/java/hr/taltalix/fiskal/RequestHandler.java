/*
 * Serves the proxy's HTTP side. A POST body is parsed into a request and prepared, then either
 * answered with a response object built here or wrapped as a SOAP message and sent over SSL. A GET
 * runs an echo round trip and reports service and server status. handle picks the branch by method
 * and keeps the connected-client count in step. handlePost times each stage, turns failures into
 * an XML error answer through createAnswer, and logs the exchange through writeCommChain and
 * prettyPrintXml.
 */
package hr.taltalix.fiskal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import hr.taltalix.fiskal.soapssl.SSLClient;
import hr.taltalix.fiskal.soapssl.SSLSoapException;
import hr.taltalix.fiskal.soapssl.SoapMessage;
import hr.taltalix.fiskal.xml.PDF417CodeResponse;
import hr.taltalix.fiskal.xml.QRCodeResponse;
import hr.taltalix.fiskal.xml.RacunPDResponse;
import hr.taltalix.fiskal.xml.RacunResponse;
import hr.taltalix.fiskal.xml.Request;
import hr.taltalix.fiskal.xml.RequestFactory;
import hr.taltalix.fiskal.xml.Response;
import hr.taltalix.fiskal.xml.XmlRecordUnknownException;
import hr.taltalix.fiskal.xml.XmlRecord;
import hr.taltalix.fiskal.xml.XmlRecordException;
import hr.taltalix.fiskal.xml.XmlRecordIOException;
import hr.taltalix.fiskal.xml.XmlRecordParseException;
import hr.taltalix.fiskal.xml.XmlRecordSignException;
import hr.taltalix.fiskal.xml.ZastKodPDResponse;
import hr.taltalix.fiskal.xml.ZastKodResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RequestHandler implements HttpHandler {
	
	/**
	 * These three are assigned at the start of each handle call and read later, by writeCommChain,
	 * for the log prefix.
	 */
	private Logger reqLogger = null;
	private Logger appLogger = null;
	private String clientName = "";
	
	@Override
	public void handle(HttpExchange t) {
		// Records whether the connected-client count was raised, so the IOException path lowers it
		// only for POST.
		boolean bDec = false;
		clientName = t.getRemoteAddress().getAddress().getHostAddress() + ":" + t.getRemoteAddress().getPort();
		reqLogger = Logger.getLogger("hr.taltalix.fiskal.request");
		appLogger = Logger.getLogger("hr.taltalix.fiskal.proxy");
		appLogger.fine("Connected: "+clientName);
		try {
			if (t.getRequestMethod().compareToIgnoreCase("POST") == 0) {
				AppContext.getContext().getStatistics().incConnectedClients();
				bDec = true;
				handlePost(t);
				AppContext.getContext().getStatistics().decConnectedClients();
			} else if (t.getRequestMethod().compareToIgnoreCase("GET") == 0) {
				handleGet(t);
			} else {
				// With a length of 0, HttpExchange uses a chunked body; nothing is written here
				// before close ends it.
				t.sendResponseHeaders(404, 0);
			}
		} catch (IOException e) {
			if (bDec)
				AppContext.getContext().getStatistics().decConnectedClients();
		}
		// Reached after every branch, including the IOException path, so the exchange is always
		// closed.
		t.close();
		appLogger.fine("Disconnected: "+clientName);
	}
	
	private void handlePost(HttpExchange t) throws IOException {
		// Used when the request has no Content-Type header or no charset parameter.
		String encoding = "UTF-8";
		String answer = "";
		String requestString = "";
		Request request = null;
		Response response = null;
		long startComm = System.currentTimeMillis();
		// Stage timings in milliseconds; each stays 0 when its stage is not reached, such as ssl
		// for the four locally answered kinds.
		Long rx = 0L;  
		Long prep = 0L; 
		Long creat = 0L; 
		Long ssl = 0L; 
		
		AppContext.getContext().getStatistics().setLastClient(t.getRemoteAddress());
		  
		appLogger.fine("Checking header");
		try {
			Headers reqHeaders = t.getRequestHeaders();
			
			// Check Content-Type header encoding
			String contentType = reqHeaders.getFirst("Content-Type");
			if (contentType != null) {
				int charsetOff = contentType.indexOf("charset");
				if (charsetOff >= 0) {
					// For "text/xml; charset=ISO-8859-2", the search for "=" starts past the seven
					// letters of charset, and the trimmed remainder is ISO-8859-2. Quotes are
					// kept, so a quoted value fails Charset.forName and is answered as a read
					// failure.
					charsetOff = contentType.indexOf("=", charsetOff + 7);
					if (charsetOff >= 0) {
						encoding = contentType.substring(charsetOff + 1).trim();
					}
				}
			}

			// Create request factory
			RequestFactory requestFactory = new RequestFactory();

			// An unknown charset name is answered as a request that can't be read.
			BufferedReader in;
			try {
				in = new BufferedReader(new InputStreamReader(t.getRequestBody(), Charset.forName(encoding)));
			} catch (IllegalArgumentException e) {
				throw new XmlRecordIOException(XmlRecordException.NEUSPJELO_CITANJE_ZAHTJEVA, e.getMessage(), e);
			}
			
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so each line is joined with a line feed, and the
			// logged size counts decoded characters, not bytes.
			while (( line = in.readLine()) != null) {
				sb.append(line).append('\n');
			}
			
			appLogger.fine("Receive " + sb.length() + " bytes");
			
			requestString = sb.toString();
			rx = System.currentTimeMillis() - startComm;
					
			long startReq = System.currentTimeMillis();
			
			// Create request from received XML
			request = requestFactory.createRequest(requestString);
			creat = System.currentTimeMillis() - startReq;
			
			startReq = System.currentTimeMillis();
			// Prepare request
			request.prepareRequest();
			
			appLogger.fine("Prepare " + request.toString());
			prep = System.currentTimeMillis() - startReq;

			// The first matching tag decides. These four kinds get a response object without
			// contacting the server; any other request is forwarded.
			if (request.getDocument().getElementsByTagName("tns:ZastKodZahtjev").item(0) != null)
				response = new ZastKodResponse();
			else if (request.getDocument().getElementsByTagName("tns:ZastKodPDZahtjev").item(0) != null)
				response = new ZastKodPDResponse();
			else if (request.getDocument().getElementsByTagName("tns:QRCodeRequest").item(0) != null)
				response = new QRCodeResponse();
			else if (request.getDocument().getElementsByTagName("tns:PDF417CodeRequest").item(0) != null)
				response = new PDF417CodeResponse();
		    else {
				startReq = System.currentTimeMillis();

				// Wrap prepared request in SOAP message
				SoapMessage soapMessage = new SoapMessage(request);

				// send request
				SSLClient sslClient = new SSLClient(AppContext.getContext().getServerURL());
				// A failure here surfaces as SSLSoapException and is answered with the
				// sending-failure code.
				sslClient.post(soapMessage);
				response = sslClient.getResponse();
		    	
				ssl = System.currentTimeMillis() - startReq;
				
				// JIR count rises only when the server's reply contains a tns:Jir element.
				if (response.getDocument().getElementsByTagName("tns:Jir").item(0) != null)
					AppContext.getContext().getStatistics().incJirCount();
			}
			
			// Error codes from a normal response are counted, and the answer is still built from
			// that response.
			if (response.hasError())
				AppContext.getContext().getStatistics().incErrorCode(response.getErrorCode());
				
			XmlRecord xmlAnswer = response.createAnswer(request);
			answer = xmlAnswer.getString();
		} catch (XmlRecordException e) {
			// request is still null when the failure happened before createRequest returned, so
			// the answer then carries only the code and message.
			answer = createAnswer(e.getErrorCode(), e, request);
			AppContext.getContext().getStatistics().incErrorCode(e.getErrorCode());
		} catch (SSLSoapException e) {
			appLogger.warning("Post error: " + e.getMessage());			
	        answer = createAnswer(XmlRecordException.NEUSPJELO_SLANJE_ZAHTJEVA, e, request); 
	    	AppContext.getContext().getStatistics().incErrorCode(XmlRecordException.NEUSPJELO_SLANJE_ZAHTJEVA);			
	    } catch (AppKeyStoreException e) {
	        answer = createAnswer(XmlRecordException.INTERNA_GRESKA, e, request); 
	    	AppContext.getContext().getStatistics().incErrorCode(XmlRecordException.INTERNA_GRESKA);			
	    }
        
		long startAnsw = System.currentTimeMillis();
		// Encoded in UTF-8, as the answer's XML declaration says. The declared length is the byte
		// count, so it matches what is written.
		byte[] bAnswer = answer.getBytes("UTF-8");
		// Status is 200 on every path, so clients must read the error code from the XML body.
		t.sendResponseHeaders(200, bAnswer.length);
		OutputStream os = t.getResponseBody();
		
		os.write(bAnswer);
		os.close();
 	    
		appLogger.fine("Return " + bAnswer.length + " bytes");
		Long ans = System.currentTimeMillis() - startAnsw;

		// Parse failures log the raw received text, the empty statement skips echo requests, and
		// every other request logs its prepared string.
		if (request == null)
			writeCommChain(t.getRemoteAddress(), requestString, response, answer);
		else if (request.getDocument().getElementsByTagName("tns:EchoRequest").item(0) != null);
		else writeCommChain(t.getRemoteAddress(), request.getString(), response, answer);
		
		AppContext.getContext().getStatistics().setAverageCommElapsed(System.currentTimeMillis() - startComm);
		Long elapsed = System.currentTimeMillis() - startComm;
		appLogger.fine("Stats: RX="+rx.toString() + " CREATE="+creat.toString() + " PREP="+prep.toString() + " SSL="+ssl.toString() + " RET="+ans.toString()+ " TOT="+elapsed.toString() + " ms");
	}
	
	/**
	 * The path and body of a GET are ignored; each GET builds the same fixed echo request and
	 * posts it to the configured server.
	 */
	private void handleGet(HttpExchange t) throws IOException {
		String answer = "";
		String echoStr ="<tns:EchoRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 FiskalizacijaSchema.xsd \">Provjera</tns:EchoRequest>";  
		try {
			// Create request factory
			RequestFactory requestFactory = new RequestFactory();
			
			Request echo = requestFactory.createRequest(echoStr);
			echo.prepareRequest();
			
			// Get prepared request for I3Fiskal echo
			SoapMessage soapMessage = new SoapMessage(echo);

			// send request
			SSLClient sslClient = new SSLClient(AppContext.getContext().getServerURL());
			try {
				sslClient.post(soapMessage);
			} catch (XmlRecordException e) {
				// a faulty reply is a server error here
				throw new SSLSoapException(e.getMessage(), e);
			}
			// OK for both sides means only that post returned without an exception; the reply's
			// content is not examined.
			answer = "I3Fiskal Service\tOK\r" + "I3Fiskal Server\tOK";   
		} catch (XmlRecordSignException e1) {
			answer = "I3Fiskal Service\tERR\r" + "I3Fiskal Server\t???";
		} catch (XmlRecordParseException e) {
			answer = "I3Fiskal Service\tERR\r" + "I3Fiskal Server\t???";
		} catch (XmlRecordIOException e) {
			answer = "I3Fiskal Service\tERR\r" + "I3Fiskal Server\t???";
		} catch (SSLSoapException e) {
			answer = "I3Fiskal Service\tOK\r" + "I3Fiskal Server\tERR";
		} catch (AppKeyStoreException e) {
			answer = "I3Fiskal Service\tERR\r" + "I3Fiskal Server\t???";
		} catch (XmlRecordUnknownException e) {
			answer = "I3Fiskal Service\tERR\r" + "I3Fiskal Server\t???";
		}
		
		// The answer holds only ASCII characters, so its character length matches the byte count
		// written below.
		t.sendResponseHeaders(200, answer.length());
		OutputStream os = t.getResponseBody();
		
		os.write(answer.getBytes());
		os.close();
	}
	
	/**
	 * Builds a Response element holding the error code and message. When a request exists, it adds
	 * the protective code with QR text and QR code, and then the message id, so the client can
	 * still match the answer.
	 */
	private String createAnswer(String sifraGreske, Exception exception, Request request) {
	    Document doc = null;
	    Element nodeResponse = null;
	    Element nodeSifraGreske = null;
	    Element nodePorukaGreske = null;
	    DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);	
		
		try {
			doc = dbf.newDocumentBuilder().newDocument();
		    nodeResponse = doc.createElement("Response");
		    doc.appendChild(nodeResponse);
		    nodeSifraGreske = doc.createElement("SifraGreske");
		    nodeSifraGreske.setTextContent(sifraGreske);
		    nodeResponse.appendChild(nodeSifraGreske);
		    nodePorukaGreske = doc.createElement("PorukaGreske");
		    nodePorukaGreske.setTextContent(exception.getMessage());
		    nodeResponse.appendChild(nodePorukaGreske);		    	    
		} catch (ParserConfigurationException e1) {
			// The empty string returned here is then sent as an empty 200 body.
			return "";
		}

		if (request != null) {
			// tns:ZastKod is checked first; only when it is absent are the two PD request tags
			// checked for tns:ZastKodPD.
			Node node = request.getDocument().getElementsByTagName("tns:ZastKod").item(0);
			if (node != null) {
				String content = node.getTextContent();
				// An element with empty text adds nothing, not even the QR fields.
				if (!content.isEmpty()) {
					Element element = doc.createElement("ZastitniKod");
					element.setTextContent(content);
					nodeResponse.appendChild(element);
					Element QRTextelement = doc.createElement("QRCodeText");
					QRTextelement.setTextContent(RacunResponse.getQrText(request));
					nodeResponse.appendChild(QRTextelement);	    	    
					Element QRelement = doc.createElement("QRCode");
					String base64 = RacunResponse.getQrCode(request);
					QRelement.setTextContent(base64);
					nodeResponse.appendChild(QRelement);	    	    
				}
			} else if (request.getTag().equals("tns:ZastKodPDZahtjev") || request.getTag().equals("tns:PrateciDokumentiZahtjev")) {
				node = request.getDocument().getElementsByTagName("tns:ZastKodPD").item(0);
				if (node != null) {
					String content = node.getTextContent();
					if (!content.isEmpty()) {
						Element element = doc.createElement("ZastitniKodPD");
						element.setTextContent(content);
						nodeResponse.appendChild(element);
						Element QRTextelement = doc.createElement("QRCodeText");
						QRTextelement.setTextContent(RacunPDResponse.getQrText(request));
						nodeResponse.appendChild(QRTextelement);	    	    
						Element QRelement = doc.createElement("QRCode");
						String base64 = RacunPDResponse.getQrCode(request);
						QRelement.setTextContent(base64);
						nodeResponse.appendChild(QRelement);	    	    
					}
				}
			}
			// The message id is copied whichever branch above ran, as long as its text is not
			// empty.
			node = request.getDocument().getElementsByTagName("tns:IdPoruke").item(0);
			if (node != null) {
				String content = node.getTextContent();
				if (!content.isEmpty()) {
					Element element = doc.createElement("IdPoruke");
					element.setTextContent(content);
					nodeResponse.appendChild(element);
				}
			}
		}
		
		XmlRecord xml = new XmlRecord(doc);
		return xml.getString();
	}

	/**
	 * Writes up to three log entries: the request, the response and the answer. Each is skipped
	 * when its value is null, and response is null whenever the failure came before a response
	 * object was made.
	 */
	private void writeCommChain(InetSocketAddress client, String request, Response response, String answer) {
		if (request != null)
			reqLogger.fine(" " + clientName + " - POSLANO:\r\n--------------------------\r\n" + prettyPrintXml(request) + "\r\n--------------------------\r\n");
		if (response != null)
			reqLogger.fine(" " + clientName + " - PRIMLJENO:\r\n--------------------------\r\n" + prettyPrintXml(response.getString())+ "\r\n--------------------------\r\n");
		if (answer != null)
			reqLogger.fine(" " + clientName + " - ODGOVOR:\r\n--------------------------\r\n" + prettyPrintXml(answer) + "\r\n--------------------------\r\n");
	}
	
	/**
	 * Returns empty input unchanged before any transformer is built.
	 */
	private String prettyPrintXml(String sourceXml) {
		if (sourceXml.isEmpty()) return sourceXml;
		Source xmlInput = new StreamSource(new StringReader(sourceXml), "UTF-8");
	    StreamResult xmlOutput = new StreamResult(new StringWriter());
	    	
	    try {
	    	TransformerFactory transFactory = TransformerFactory.newInstance();
	    	// Input may come from the client; block external entities and DTDs
	    	transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	    	transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	    	transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
	        transFactory.setAttribute("indent-number", 2);
	        // No stylesheet is given, so the transformer copies the input as it is and only adds
	        // indentation.
	        Transformer transformer = transFactory.newTransformer();
	        transformer.setOutputProperty("indent", "yes");
	        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
	        transformer.transform(xmlInput, xmlOutput);
	    } catch (Exception e) {
	    	// Any failure, whether an unsupported attribute or XML that won't parse, returns the
	    	// input unchanged, so logging never throws.
	    	return sourceXml;
	    }
	    return xmlOutput.getWriter().toString();
	}
}
