/*
 * Answers a QR code request by rendering the text as a QR image and embedding it in the response
 * as Base64. createAnswer calls getQrCode, which casts the request to QRCodeRequest and uses the
 * fields set by prepareRequest. A copy of the image is also written to qrcode.<type> in the
 * working directory. Generation failures are reported as error I99.
 */
package hr.taltalix.fiskal.xml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Odgovor s QR kodom
 * 
 */
public class QRCodeResponse extends Response {

	public final static String TAG = "tns:QRCodeResponse";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);

		try {
			String base64 = getQrCode(request);
			
			Element QRelement = xml.getDocument().createElement("QRCode");
			QRelement.setTextContent(base64);

			nodeResponse.appendChild(QRelement);
			
			FileOutputStream fileOutputStream = null;
		    // File errors are only printed. The QRCode element is already in the response, which
		    // is returned regardless.
		    try {
			     QRCodeRequest qrCodeRequest = (QRCodeRequest) request;
			     File file = new File("qrcode." + qrCodeRequest.getBitMapType());
			     // The file is written only if its canonical parent is exactly the working
			     // directory. A bitmap type that resolves elsewhere, for example one containing a
			     // path separator, raises FileNotFoundException.
			     File dir = new File(".").getCanonicalFile();
			     if (!dir.equals(file.getCanonicalFile().getParentFile()))
			    	 throw new FileNotFoundException(file.getPath());
			     fileOutputStream = new FileOutputStream(file);
			     fileOutputStream.write(Base64.decodeBase64(base64));		    
			     fileOutputStream.close();    		     
			} catch (FileNotFoundException e) {
			     e.printStackTrace();
			} catch (IOException e) {
			     e.printStackTrace();
			} 		
		} catch (Exception e) {
			// Any failure while generating the code, including a ClassCastException for a request
			// of another type, is reported as I99 with the exception message.
			Element nodeSifraGreske = xml.getDocument().createElement("SifraGreske");
			nodeSifraGreske.setTextContent("I99");
			nodeResponse.appendChild(nodeSifraGreske);
			Element nodePorukaGreske = xml
					.getDocument().createElement("PorukaGreske");
			nodePorukaGreske.setTextContent(e.getMessage());
			nodeResponse.appendChild(nodePorukaGreske);
		}

		return xml;
	}	
	
	public static String getQrCode (Request request) throws Exception {

		QRCodeRequest qrCodeRequest =  (QRCodeRequest) request; 

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String qrString = qrCodeRequest.getText();
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // The border value is passed to the writer as the margin hint, and no error correction
        // hint is given.
        hints.put(EncodeHintType.MARGIN, qrCodeRequest.getBorder());
	
		// Width and height are the requested image size, and the image format is named by
		// bitMapType.
		BitMatrix bitMatrix = new QRCodeWriter().encode(qrString, BarcodeFormat.QR_CODE, qrCodeRequest.getWidth(), qrCodeRequest.getHeight(), hints);
		MatrixToImageWriter.writeToStream(bitMatrix, qrCodeRequest.getBitMapType(), out);
		
		return new String(Base64.encodeBase64(out.toByteArray()));
	}
}
