/*
 * Reads the invoice answer (tns:RacunOdgovor) and turns it into the simplified answer document
 * from createXml. It adds the request's protected code, the QR text and a QR image, the message id
 * and the tns:Jir value, each only when present. The QR text is a URL taken from the application
 * context, with the protected code, a compact date-time and the amount as query parameters.
 * getQrCode renders that text as a GIF and encodes it in Base64.
 */
package hr.taltalix.fiskal.xml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hr.taltalix.fiskal.AppContext;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RacunResponse extends Response {
	/**
	 * Taj element
	 */
	public static final String TAG = "tns:RacunOdgovor";

	@Override
	public String getTag() {
		return RacunResponse.TAG;
	}
	
	/**
	 * Returns an empty string rather than null when tns:Jir is absent, so callers can test with
	 * isEmpty.
	 */
	public String getJir() {
		Node jir = this.getDocument().getElementsByTagName("tns:Jir")
                .item(0);
		if (jir == null)
			return "";
		return jir.getTextContent();
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		// Starts from the base answer, which already holds any error code and message, then
		// appends in fixed order ZastitniKod, QRCodeText, QRCode, IdPoruke and Jir.
		XmlRecord xml = createXml(request);
		Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);
		Node node = request.getDocument().getElementsByTagName(
				"tns:ZastKod").item(0);
		// The three QR-related elements are added only when the request has a non-empty protected
		// code, since the QR text carries that code.
		if (node != null) {
			String content = node.getTextContent();
			if (!content.isEmpty()) {
				Element element = xml.getDocument().createElement("ZastitniKod");
                element.setTextContent(content);
                nodeResponse.appendChild(element);
                Element QRTextelement = xml.getDocument().createElement("QRCodeText");
                QRTextelement.setTextContent(getQrText(request));
                nodeResponse.appendChild(QRTextelement);
                Element QRelement = xml.getDocument().createElement("QRCode");
                String base64 = getQrCode(request);
                QRelement.setTextContent(base64);
                nodeResponse.appendChild(QRelement);
			}
		}
		node = request.getDocument().getElementsByTagName(
				"tns:IdPoruke").item(0);
		if (node != null) {
			String content = node.getTextContent();
			if (!content.isEmpty()) {
				Element element = xml.getDocument().createElement("IdPoruke");
				element.setTextContent(content);
				nodeResponse.appendChild(element);
			}
		}
		if (!getJir().isEmpty()) {
			Element element = xml.getDocument().createElement("Jir");
			element.setTextContent(getJir());
			nodeResponse.appendChild(element);
		}
		return xml;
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
        try {
            string += this.getDocument()
                    .getElementsByTagName("tns:Jir")
                    .item(0).getTextContent() + " / ";
        } catch (Exception e) {
        }
        if (hasError())
            string += " / gre\u0139\u02c7ka :" + this.getErrorCode();
        return string;
    }
	
	public static String getQrText(Request request) {
		return getQrText(request, "tns:ZastKod");
	}

	/**
	 * Each part defaults to an empty string, so missing elements still produce a URL, just with
	 * empty parameter values.
	 */
	protected static String getQrText(Request request, String zkiTag) {
		String zki = "";
		String dateTime = "";
		String iznos = "";
		Node node = request.getDocument().getElementsByTagName(
                zkiTag).item(0);
		if (node != null)
			zki = node.getTextContent(); 
		node = request.getDocument().getElementsByTagName(
                "tns:DatVrijeme").item(0);
		if (node != null)
		{
			String value = node.getTextContent();
			// Reorders day-first text into a compact stamp: dd.MM.yyyyTHH:mm:ss gives
			// yyyyMMdd_HHmm, dropping seconds; text shorter than 16 characters throws
			// StringIndexOutOfBoundsException.
			dateTime = value.substring(6, 10) + value.substring(3,5) + value.substring(0,2)
					+ "_" + value.substring(11,13) + value.substring(14, 16); 
		}
		node = request.getDocument().getElementsByTagName(
                "tns:IznosUkupno").item(0);
		if (node != null)
			iznos = node.getTextContent(); 
    	// Dots and commas are stripped from the amount, so "12.50" becomes "1250" and "1.234,56"
    	// becomes "123456".
    	return AppContext.getContext().getQrCodeURL() + "?zki=" + zki + "&datv=" + dateTime + "&izn=" + iznos.replace(".", "").replace(",", "");
	}

    public static String getQrCode(Request request) {
    	return getQrCode(getQrText(request));
    }

    protected static String getQrCode(String qrString) {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
        	// Requests a quiet-zone margin of 2 modules and an image size of 125 by 125 pixels.
        	Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrString, BarcodeFormat.QR_CODE,  125, 125, hints);
            MatrixToImageWriter.writeToStream(bitMatrix,"gif", out);
    		
        } catch (Exception e) {
        	return "";
        }
		// The GIF bytes are Base64-encoded so the image can travel as element text.
		return new String(Base64.encodeBase64(out.toByteArray()));
    }
}
