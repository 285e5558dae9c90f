/*
 * Tests the admin UI over HTTP against the servers that TestServers starts once per class. Helpers
 * log in as admin, build multipart bodies by hand, poll for the UI after its port changes, read
 * the saved settings file and create keys with keytool. Several tests change shared state (ports,
 * settings file, keystore) and put it back at their end, so later tests depend on each restore
 * step running.
 */
package hr.taltalix.fiskal;

import static hr.taltalix.fiskal.TestServers.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/** U1 to U8: the admin UI's pages and actions through the running UI server. */
public class AdminUiTest {

	/**
	 * The boundary must not occur inside any part, uploaded file bytes included, or the server
	 * would split the body there.
	 */
	static final String BOUNDARY = "i3fiskal-test-boundary";
	static final String ERROR = "GRE\u0139\u00a0KA: ";

	@BeforeClass
	public static void start() throws Exception {
		TestServers.start();
	}

	/**
	 * The password is read from AppContext on each call, so admin logins keep working after
	 * uiSettings changes it and leaves it changed.
	 */
	static HttpRequest.Builder admin(int port, String path) {
		return login(request(port, path), "admin", AppContext.getContext().getAdminPassword());
	}

	/** A multipart/form-data POST as the admin: name and value pairs, a File value sent as a file. */
	static String form(int port, String path, Object... parts) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// parts alternates name and value; an odd count throws ArrayIndexOutOfBoundsException when
		// the missing value is read.
		for (int i = 0; i < parts.length; i += 2) {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"").getBytes(UTF_8));
			// A File value is sent with its file name and an octet-stream type, so the server
			// treats it as an upload rather than a field.
			if (parts[i + 1] instanceof File) {
				File file = (File) parts[i + 1];
				body.write(("; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
				body.write(Files.readAllBytes(file.toPath()));
			} else
				body.write(("\r\n\r\n" + parts[i + 1]).getBytes(UTF_8));
			// CRLF ends each part's data before the next boundary line.
			body.write("\r\n".getBytes(UTF_8));
		}
		// The closing boundary carries a trailing -- to mark the end of the body.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
		return send(admin(port, path).header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
	}

	/**
	 * Polls /refresh up to 100 times, 100 ms apart, for about 10 seconds in all. A failed
	 * connection means the restarted UI is not yet listening; the first reply of any status is
	 * returned.
	 */
	static String waitForUi(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				return send(request(port, "/refresh")).body();
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no UI on port " + port);
	}

	static String settingsFile() throws Exception {
		// The settings file is read from the working directory.
		return new String(Files.readAllBytes(new File("i3fiskal.properties").toPath()), UTF_8);
	}

	/** A self-signed key in file (PKCS12, the test password) made by keytool; gives its certificate. */
	static X509Certificate selfSigned(String file, String dname, String... options) throws Exception {
		// The old file is deleted first because keytool fails when the key alias already exists in
		// the keystore.
		new File(file).delete();
		String[] command = {"keytool", "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-dname", dname,
				"-storetype", "PKCS12", "-keystore", file, "-storepass", PASSWORD};
		// Extra options go after the base command; for example -startdate -10d -validity 1 makes a
		// certificate that expired nine days ago.
		String[] all = new String[command.length + options.length];
		System.arraycopy(command, 0, all, 0, command.length);
		System.arraycopy(options, 0, all, command.length, options.length);
		run(all);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return (X509Certificate) store.getCertificate("key");
	}

	@Test
	public void menuAndInfo() throws Exception {
		// The menu and /refresh need no login.
		String menu = send(request(UI, "/")).body();
		for (String link : new String[] {"/stats", "/param", "/uiparam", "/logs", "/ks", "/refresh"})
			assertTrue(link, menu.contains(link));
		String info = send(request(UI, "/refresh")).body();
		assertTrue(info.startsWith("<INFO>"));
		assertNotNull(tag(info, "HOST"));
		assertEquals("4.0.1", tag(info, "VERSION"));
	}

	@Test
	public void statisticsAndReset() throws Exception {
		// An unknown request and a QR request give the counters something to reset; the unknown
		// one produces the i010 error row the page must show.
		post("<Nepoznato/>");
		post("<tns:QRCodeRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"><tns:Text>x</tns:Text></tns:QRCodeRequest>");
		String page = send(request(UI, "/stats")).body();
		assertFalse(page, page.contains("%"));
		assertTrue(page.contains("<td>i010</td>"));
		// The reset reply lists the counters as tags, and after a reset all must be zero and the
		// error table empty.
		String stats = send(request(UI, "/stats/reset")).body();
		assertEquals("0", tag(stats, "UNKNOWN_REQUEST_COUNT"));
		assertEquals("0", tag(stats, "QRCODE_REQUEST_COUNT"));
		assertEquals("", tag(stats, "ERROR_TABLE"));
	}

	@Test
	public void proxySettingsAreSavedAndTheProxyRestarted() throws Exception {
		assertEquals(String.valueOf(PROXY), tag(send(admin(UI, "/param/refresh")).body(), "http_port"));
		// Saving moves the proxy to port 18090 and sets the timeout; the proxy must answer on the
		// new port, and both values must be written to the settings file.
		String page = form(UI, "/param", "server_url", SERVICE_URL, "persisent_connections", "4", "http_port", "18090",
				"pool_size", "3", "connect_timeout", "2500");
		assertTrue(page, page.contains("Parametri su uspješno spremljeni") && !page.contains("GREŠKA"));
		assertTrue(settingsFile().contains("proxy-http-port=18090"));
		assertTrue(settingsFile().contains("fiskal-server-timeout=2500"));
		assertTrue(send(request(18090, "/")).body().startsWith("I3Fiskal Service"));

		// A non-numeric port is refused with a syntax-error message.
		assertTrue(form(UI, "/param", "http_port", "osam").contains("GREŠKA: HTML sintaksna greška"));
		// Puts the proxy back on PROXY for the other tests and checks it answers there.
		form(UI, "/param", "http_port", String.valueOf(PROXY), "connect_timeout", "2000");
		assertTrue(send(request(PROXY, "/")).body().startsWith("I3Fiskal Service"));
	}

	@Test
	public void uiSettings() throws Exception {
		// A five-character password is refused.
		String page = form(UI, "/uiparam", "admin_pwd", "12345");
		assertTrue(page, page.contains(ERROR + "Lozinka mora biti"));
		// Moving the UI to 18082 restarts it, so the test waits until it answers before checking
		// that the new password works there.
		page = form(UI, "/uiparam", "https_port", "18082", "admin_pwd", "tajna123");
		assertTrue(page, page.contains("Parametri su uspje") && !page.contains(ERROR));
		waitForUi(18082);
		assertTrue(settingsFile().contains("proxy-https-port=18082"));
		assertEquals(200, send(login(request(18082, "/uiparam/refresh"), "admin", "tajna123")).statusCode());
		// Moves the UI back through the new port; the password stays changed, which admin copes
		// with.
		form(18082, "/uiparam", "https_port", String.valueOf(UI));
		waitForUi(UI);
	}

	@Test
	public void logFilesAndLines() throws Exception {
		// The first FILE entry must be a proxy log, and a request log must also be listed.
		String dir = send(admin(UI, "/logs/dir")).body();
		String file = tag(dir, "FILE");
		assertTrue(dir, file.startsWith("proxy") && dir.contains("<FILE>request"));
		// lines=3 returns at most three LINE entries, counted by splitting on the tag. POS is the
		// read position that the next read resumes from.
		String last = send(admin(UI, "/logs/read?file=" + file + "&lines=3")).body();
		assertTrue(last.split("<LINE>").length - 1 <= 3);
		String pos = tag(last, "POS");
		// A proxy request writes a new Connected line, which the read from POS must return.
		send(request(PROXY, "/"));
		String next = send(admin(UI, "/logs/read?file=" + file + "&lines=100&fpos=" + pos)).body();
		assertTrue(next, next.contains("Connected: 127.0.0.1"));
		assertTrue(send(admin(UI, "/logs")).body().contains("showLogFiles"));
	}

	@Test
	public void certificatesUploadedAndDeleted() throws Exception {
		// The shop's PKCS12 file needs its password. Its key appears as alias 12345678901#0, and
		// the two .cer files are loaded without a password under their name plus #.
		String page = form(UI, "/ks", "keystore", new File(CERTS, "shop.p12"), "password", PASSWORD, "saveNew", "Spremi");
		assertTrue(page, page.contains("Certifikat je uspje") && page.contains("12345678901#0"));
		for (String name : new String[] {"serverssl", "serverapp"}) {
			page = form(UI, "/ks", "keystore", new File(CERTS, name + ".cer"), "password", "", "saveNew", "Spremi");
			assertTrue(page, page.contains("Certifikat je uspje") && page.contains(name + "#"));
		}
		String alias = Collections.list(AppContext.getContext().getServerKeyStore().aliases()).stream()
				.filter(a -> a.startsWith("serverssl")).findFirst().get();
		// The proxy logger is tapped during the delete to check that the deletion is logged
		// exactly once.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		handler.setLevel(Level.ALL);
		Logger.getLogger("hr.taltalix.fiskal.proxy").addHandler(handler);
		// # in the alias is sent as _ in the path.
		page = send(admin(UI, "/ks/delete/" + alias.replace("#", "_")).POST(HttpRequest.BodyPublishers.noBody())).body();
		Logger.getLogger("hr.taltalix.fiskal.proxy").removeHandler(handler);
		// StreamHandler buffers records, so it must be flushed before the log text is read.
		handler.flush();
		assertTrue(page, page.contains("obrisan") && !page.contains(alias));
		assertEquals("deleted once", 1, log.toString().split("Brisanje certifikata").length - 1);
		// Puts the serverssl certificate back for the other tests.
		form(UI, "/ks", "keystore", new File(CERTS, "serverssl.cer"), "password", "", "saveNew", "Spremi");
		assertNotNull(AppContext.getContext().getServerCertificate("serverssl"));

		// An expired certificate is filed as serverapp. deleteOld must remove only it and keep the
		// valid serverapp certificate; the empty temp file only fills the upload part.
		X509Certificate expired = selfSigned("expired.p12", "CN=fiskalcis", "-startdate", "-10d", "-validity", "1");
		AppContext.getContext().addCertificate("serverapp", expired);
		page = form(UI, "/ks", "keystore", File.createTempFile("empty", ".p12"), "password", "", "deleteOld", "Obriši");
		assertTrue(page, page.contains("Certifikati su uspje"));
		for (String left : Collections.list(AppContext.getContext().getServerKeyStore().aliases()))
			assertNotEquals(expired, AppContext.getContext().getServerKeyStore().getCertificate(left));
		assertNotNull(AppContext.getContext().getServerCertificate("serverapp"));
	}

	@Test
	public void faultyCertificatesAreRefused() throws Exception {
		// Refusals: a wrong password, a self-signed key whose issuer the UI rejects, and a form
		// with no keystore part.
		String page = form(UI, "/ks", "keystore", new File(CERTS, "shop.p12"), "password", "kriva", "saveNew", "Spremi");
		assertTrue(page, page.contains(ERROR));
		selfSigned("other.p12", "CN=Druga trgovina, O=Druga trgovina HR98765432109, C=HR");
		page = form(UI, "/ks", "keystore", new File("other.p12"), "password", PASSWORD, "saveNew", "Spremi");
		assertTrue(page, page.contains(ERROR + "certifikat nije izdala FINA"));
		page = form(UI, "/ks", "password", PASSWORD, "saveNew", "Spremi");
		assertTrue(page, page.contains(ERROR + "HTML sintaksna"));
	}

	@Test
	public void loginAsAdminOrService() throws Exception {
		// Each protected page returns 401 without a login or with a wrong password, and 200 for
		// admin or for the service user with the keystore password.
		for (String path : new String[] {"/logs", "/param", "/uiparam", "/ks"}) {
			assertEquals(path, 401, send(request(UI, path)).statusCode());
			assertEquals(path, 401, send(login(request(UI, path), "admin", "kriva lozinka")).statusCode());
			assertEquals(path, 200, send(admin(UI, path)).statusCode());
			assertEquals(path, 200, send(login(request(UI, path), "service", AppContext.getContext().getKeyStorePassword())).statusCode());
		}
	}

	@Test
	public void staticFiles() throws Exception {
		// The script must be served with or without a query string. A download must be sent as an
		// attachment, and a path with .. must give 404.
		assertTrue(send(request(UI, "/js/i3fiskal.js")).body().contains("function deleteKey(alias)"));
		assertTrue(send(request(UI, "/js/i3fiskal.js?v=4.0.1")).body().contains("function deleteKey(alias)"));
		var download = send(request(UI, "/download/i3fiskal.properties"));
		assertTrue(download.body().contains("proxy-http-port="));
		assertTrue(download.headers().firstValue("content-disposition").get().startsWith("attachment"));
		assertEquals(404, send(request(UI, "/download/../pom.xml")).statusCode());
	}
}
