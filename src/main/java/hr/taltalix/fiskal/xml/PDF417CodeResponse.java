/*
 * Answers a PDF417 request by rendering the barcode as an image and embedding it in the response
 * as Base64. createAnswer calls getPDF417Code, which casts the request to PDF417CodeRequest and
 * takes the settings from fields that prepareRequest fills in; without that call, the defaults are
 * encoded. A copy of the image is also written to pdf417code.<type> in the working directory.
 * Rendering failures become an I99 error in the response.
 */
package hr.taltalix.fiskal.xml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import hr.taltalix.fiskal.pdf417.PDF417Writer;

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
 * Pdf417Code
 * Slika koda se dodatno zapisuje u datoteku pdf417code.&lt;tip&gt;.
 */
public class PDF417CodeResponse  extends Response {

	public final static String TAG = "tns:PDF417CodeResponse";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public XmlRecord createAnswer(Request request) {
		XmlRecord xml = createXml(request);
		Node nodeResponse = xml.getDocument().getElementsByTagName("Response").item(0);

		try {
			String base64 = getPDF417Code(request);
			
			Element QRelement = xml.getDocument().createElement("PDF417Code");
			QRelement.setTextContent(base64);

			nodeResponse.appendChild(QRelement);
			
			FileOutputStream fileOutputStream = null;
		    // File errors are only printed. The response already holds the PDF417Code element and
		    // is returned as it is.
		    try {
			     PDF417CodeRequest pdf417CodeRequest = (PDF417CodeRequest) request;
			     File file = new File("pdf417code." + pdf417CodeRequest.getBitMapType());
			     // The file's canonical parent must equal the working directory, so a bitmap type
			     // containing path separators or .. that would place the file elsewhere is refused
			     // with FileNotFoundException.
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
			// Any failure while generating the code yields error code I99 with the exception
			// message. This includes a ClassCastException when the request is not a
			// PDF417CodeRequest.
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
	
	public static String getPDF417Code (Request request) throws Exception {

		PDF417CodeRequest pdf417CodeRequest = (PDF417CodeRequest) request;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String barCodeString = pdf417CodeRequest.getText();
		
		// Margin, error correction level and compaction are passed as encoder hints, while the
		// aspect ratio is set on the writer itself.
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, pdf417CodeRequest.getMargin());
        hints.put(EncodeHintType.ERROR_CORRECTION, pdf417CodeRequest.getErrorcorrectionlevel());
		hints.put(EncodeHintType.PDF417_COMPACTION, pdf417CodeRequest.getCompactionMode());
		
		PDF417Writer writer = new PDF417Writer();
		writer.setAspectRatio(pdf417CodeRequest.getAspectratio());

		try {
			// Width and height are the requested image size. On failure, the exception is printed
			// and rethrown so that createAnswer can report it as I99.
			BitMatrix bitMatrix = writer.encode(barCodeString, BarcodeFormat.PDF_417, pdf417CodeRequest.getWidth(), pdf417CodeRequest.getHeight(), hints);
			MatrixToImageWriter.writeToStream(bitMatrix, pdf417CodeRequest.getBitMapType(), out);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// The image bytes, in the format named by bitMapType, are returned as Base64 text.
		return new String(Base64.encodeBase64(out.toByteArray()));
	}
}
