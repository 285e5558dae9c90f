/*
 * Tests requests that the proxy answers without calling the service: protective codes, QR and
 * PDF417 images, and error codes for bad input. Answers are checked by recomputing the code with
 * the shop key and by decoding the returned images with ZXing readers.
 */
package hr.taltalix.fiskal;

import static hr.taltalix.fiskal.TestServers.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.http.HttpRequest;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** P11 to P15: the requests that the proxy answers itself. */
public class LocalRequestTest {

	static final String NS = "xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"";

	@BeforeClass
	public static void start() throws Exception {
		TestServers.start();
	}

	/**
	 * The tag holds a Base64 image, which is decoded to a bitmap and read with TRY_HARDER so the
	 * reader searches the whole image.
	 */
	static String decode(Reader reader, String base64) throws Exception {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))));
		return reader.decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}

	/** MD5 of the shop key's SHA256withRSA signature of the text, in hex. */
	static String protectiveCode(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(shopKey().getPrivateKey());
		signature.update(text.getBytes(UTF_8));
		// BigInteger(1, …) keeps the digest positive and %032x pads to 32 hex digits, so a digest
		// beginning with byte 0a prints as 0a… rather than losing the zero.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature.sign())));
	}

	@Test
	public void protectiveCodeOfAnInvoice() throws Exception {
		// The expected input joins OIB, the issue time and further values from racun.xml with no
		// separators; the root is renamed so the proxy answers locally.
		String answer = post(resource("racun.xml").replace("RacunZahtjev", "ZastKodZahtjev"));
		assertEquals(answer, protectiveCode(OIB + "17.12.2026 10:15:30" + "1POS11" + "125.00"), tag(answer, "ZastitniKod"));
		assertNotNull(tag(answer, "IdPoruke"));
		// a line break between the element's name and its attribute
		assertEquals(tag(answer, "ZastitniKod"), tag(post(resource("racun.xml").replace("RacunZahtjev xmlns", "RacunZahtjev\r\nxmlns")
				.replace("RacunZahtjev", "ZastKodZahtjev")), "ZastitniKod"));
		// the same invoice always has the same code, another amount another
		assertEquals(tag(answer, "ZastitniKod"), tag(post(resource("racun.xml").replace("RacunZahtjev", "ZastKodZahtjev")), "ZastitniKod"));
		// Changing only the amount from 125.00 to 126.00 must change the code.
		assertNotEquals(tag(answer, "ZastitniKod"), tag(post(resource("racun.xml").replace("RacunZahtjev", "ZastKodZahtjev")
				.replace("125.00", "126.00")), "ZastitniKod"));
	}

	@Test
	public void protectiveCodeOfAnAccompanyingDocument() throws Exception {
		String answer = post(resource("prateci.xml").replace("PrateciDokumentiZahtjev", "ZastKodPDZahtjev"));
		assertEquals(answer, protectiveCode(OIB + "17.12.2026 11:00:00" + "7POS11" + "40.00"), tag(answer, "ZastitniKodPD"));
		assertNotNull(tag(answer, "IdPoruke"));
	}

	@Test
	public void qrCodeImage() throws Exception {
		// The text must decode back unchanged, and qrcode.png must be written to the working
		// directory.
		String answer = post("<tns:QRCodeRequest " + NS + "><tns:Text>https://porezna.gov.hr/rn?zki=1</tns:Text>"
				+ "<tns:BitmapType>png</tns:BitmapType></tns:QRCodeRequest>");
		assertEquals("https://porezna.gov.hr/rn?zki=1", decode(new QRCodeReader(), tag(answer, "QRCode")));
		assertTrue(new File("qrcode.png").isFile());
	}

	@Test
	public void pdf417Image() throws Exception {
		String text = "PDF417 test 0123456789";
		// TEXT compaction and a 10-pixel margin; with no bitmap type given the image is also saved
		// as pdf417code.gif.
		String answer = post("<tns:PDF417CodeRequest " + NS + "><tns:Text>" + text + "</tns:Text>"
				+ "<tns:Compaction>TEXT</tns:Compaction><tns:Margin>10</tns:Margin></tns:PDF417CodeRequest>");
		assertEquals(text, decode(new PDF417Reader(), tag(answer, "PDF417Code")));
		assertTrue(new File("pdf417code.gif").isFile());
		// An unknown bitmap type is answered with I99.
		answer = post("<tns:PDF417CodeRequest " + NS + "><tns:Text>" + text + "</tns:Text><tns:BitmapType>xyz</tns:BitmapType></tns:PDF417CodeRequest>");
		assertEquals(answer, "I99", tag(answer, "SifraGreske"));
	}

	@Test
	public void faultyAndUnknownXmlAnswerI010() throws Exception {
		// Malformed XML and an unknown root both give i010, but the unknown-request counter rises
		// by only one.
		long unknown = AppContext.getContext().getStatistics().getUnknownRequestCount();
		assertEquals("i010", tag(post("<tns:QRCodeRequest " + NS + ">"), "SifraGreske"));
		assertEquals("i010", tag(post("<Racun/>"), "SifraGreske"));
		assertEquals(unknown + 1, (long) AppContext.getContext().getStatistics().getUnknownRequestCount());
		// A charset Java cannot resolve gives i011 before any parsing.
		String unreadable = send(request(PROXY, "/").header("Content-Type", "text/xml; charset=nepoznat")
				.POST(HttpRequest.BodyPublishers.ofString("<Racun/>"))).body();
		assertEquals("i011", tag(unreadable, "SifraGreske"));
	}
}
