/*
 * Tests requests that the proxy signs and forwards to the test service started by TestServers:
 * fiscalisation, checks, tips, payment changes, premises, echo and health. Some tests point the
 * proxy at DOWN_URL or swap the reply-checking certificate; the @After method and a finally block
 * put them back, so later tests again reach a working service.
 */
package hr.taltalix.fiskal;

import static hr.taltalix.fiskal.TestServers.*;
import static org.junit.Assert.*;

import java.net.http.HttpRequest;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** P1 to P10 and P16: the requests that the proxy signs and sends to the (stand-in) service. */
public class ServiceRequestTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServers.start();
	}

	@After
	public void serviceBack() {
		AppContext.getContext().setServerURL(SERVICE_URL);
	}

	static String invoice(String tag) throws Exception {
		return resource("racun.xml").replace("RacunZahtjev", tag);
	}

	/**
	 * Accepted means no error code and an IdPoruke present.
	 */
	static void assertAccepted(String answer) {
		assertNull(answer, tag(answer, "SifraGreske"));
		assertNotNull(answer, tag(answer, "IdPoruke"));
	}

	static void assertFiscalised(String answer) {
		assertAccepted(answer);
		// The Jir pattern accepts 36 lowercase hex digits or dashes, the length of a UUID such as
		// 8-4-4-4-12.
		assertTrue(answer, tag(answer, "Jir").matches("[0-9a-f-]{36}"));
	}

	@Test
	public void invoice() throws Exception {
		// Each fiscalised invoice must raise the JIR counter by exactly one.
		long jirs = AppContext.getContext().getStatistics().getJirCount();
		String answer = post(resource("racun.xml"));
		assertFiscalised(answer);
		assertTrue(tag(answer, "ZastitniKod").matches("[0-9a-f]{32}"));
		// The QR text must start with the tax URL followed by this answer's protective code.
		assertTrue(tag(answer, "QRCodeText").startsWith("https://porezna.gov.hr/rn?zki=" + tag(answer, "ZastitniKod")));
		assertFalse(tag(answer, "QRCode").isEmpty());
		assertEquals(jirs + 1, (long) AppContext.getContext().getStatistics().getJirCount());
	}

	@Test
	public void invoicePD() throws Exception {
		String answer = post(invoice("RacunPDZahtjev"));
		assertFiscalised(answer);
		assertTrue(tag(answer, "ZastitniKod").matches("[0-9a-f]{32}"));
	}

	@Test
	public void accompanyingDocument() throws Exception {
		String answer = post(resource("prateci.xml"));
		assertFiscalised(answer);
		assertTrue(tag(answer, "QRCodeText").contains("zki=" + tag(answer, "ZastitniKodPD")));
	}

	@Test
	public void checkOfAnInvoice() throws Exception {
		String answer = post(invoice("ProvjeraZahtjev"));
		// The check's V100 code is compared ignoring case.
		assertEquals("V100", tag(answer, "SifraGreske").toUpperCase());
		assertNotNull(tag(answer, "IdPoruke"));
	}

	@Test
	public void tip() throws Exception {
		assertAccepted(post(resource("napojnica.xml")));
	}

	@Test
	public void changeOfPaymentMethod() throws Exception {
		assertAccepted(post(resource("nacinplac.xml")));
	}

	@Test
	public void businessPremises() throws Exception {
		assertAccepted(post(resource("prostor.xml")));
	}

	@Test
	public void echoInTheRequestCharset() throws Exception {
		// The body is encoded in windows-1250 and says so; the echo must return š, đ and č
		// unchanged.
		String xml = "<tns:EchoRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\">Provjera \u0161\u0111\u010d</tns:EchoRequest>";
		String answer = send(request(PROXY, "/").header("Content-Type", "text/xml; charset=windows-1250")
				.POST(HttpRequest.BodyPublishers.ofByteArray(xml.getBytes(Charset.forName("windows-1250"))))).body();
		assertEquals("Provjera \u0161\u0111\u010d", tag(answer, "Echo"));
	}

	@Test
	public void serviceErrorsAreAnsweredAndCounted() throws Exception {
		// the shop's key filed under another OIB: the service finds that OIB is not the certificate's
		AppContext.getContext().addPrivateKey("98765432109", shopKey());
		// s005 must also appear in the statistics error table.
		String answer = post(resource("racun.xml").replace(OIB, "98765432109"));
		assertEquals("s005", tag(answer, "SifraGreske"));
		assertTrue(send(request(UI, "/stats/refresh")).body().contains("<ERROR_ID>s005</ERROR_ID>"));

		// With the service down the answer is i090, yet the locally made protective code and QR
		// image are still filled in.
		AppContext.getContext().setServerURL(DOWN_URL);
		answer = post(resource("racun.xml"));
		assertEquals("i090", tag(answer, "SifraGreske"));
		assertTrue(tag(answer, "ZastitniKod").matches("[0-9a-f]{32}"));
		assertFalse(tag(answer, "QRCode").isEmpty());
	}

	@Test
	public void repliesAreCheckedWithTheSigningCertificate() throws Exception {
		AppContext context = AppContext.getContext();
		X509Certificate right = context.getServerCertificate("serverapp");
		assertNotNull(right);
		// Every serverapp alias is removed first so that only the wrong certificate, serverssl's,
		// is used to check the reply.
		for (String alias : Collections.list(context.getServerKeyStore().aliases()))
			if (alias.startsWith("serverapp"))
				context.removeCertificate(alias);
		context.addCertificate("serverapp", certificate("serverssl.cer"));
		try {
			String answer = post(resource("racun.xml"));
			// The reply's signature then fails the check with i022, while the local protective
			// code is still returned.
			assertEquals("i022", tag(answer, "SifraGreske"));
			assertTrue(tag(answer, "ZastitniKod").matches("[0-9a-f]{32}"));
		} finally {
			// Restores the original serverapp certificate even if an assertion failed, so the
			// final request and later tests are fiscalised again.
			for (String alias : Collections.list(context.getServerKeyStore().aliases()))
				if (alias.startsWith("serverapp"))
					context.removeCertificate(alias);
			context.addCertificate("serverapp", right);
		}
		assertFiscalised(post(resource("racun.xml")));
	}

	@Test
	public void healthCheck() throws Exception {
		// Lines are separated by \r and fields by a tab. The second line turns to ERR when the
		// service URL is unreachable.
		assertEquals("I3Fiskal Service\tOK\rI3Fiskal Server\tOK", send(request(PROXY, "/")).body());
		AppContext.getContext().setServerURL(DOWN_URL);
		assertEquals("I3Fiskal Service\tOK\rI3Fiskal Server\tERR", send(request(PROXY, "/")).body());
	}
}
