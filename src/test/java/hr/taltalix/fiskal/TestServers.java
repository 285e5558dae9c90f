package hr.taltalix.fiskal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts, once for all tests, the stand-in service of stubs/ and the program as Main starts it, in
 * Surefire's working directory: the pages, the settings with the test ports, the demo certificates,
 * the shop's key and the service's certificates stored through AppContext as the UI stores them.
 */
public final class TestServers {

	public static final int PROXY = 18080, UI = 18081, SERVICE = 18449;
	public static final String OIB = "12345678901", PASSWORD = "demo123";
	public static final String SERVICE_URL = "https://localhost:" + SERVICE + "/FiskalizacijaServiceTest";
	/** A port where nothing listens: the service unreachable. */
	public static final String DOWN_URL = "https://localhost:18450/FiskalizacijaServiceTest";
	public static final File CERTS = new File("certs");

	/**
	 * Project folder from the basedir property; without it, ../.. from the working folder.
	 */
	static final File BASE = new File(System.getProperty("basedir", "../.."));
	/**
	 * HTTP/1.1 is fixed so the client does not offer an HTTP/2 upgrade on these plain http ports.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// Set before any work, so a start that fails midway is not repeated by later callers.
		started = true;
		new File("client.jks").delete();
		new File("server.jks").delete();
		Path html = BASE.toPath().resolve("html");
		try (Stream<Path> files = Files.walk(html)) {
			for (Path file : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(file)) {
					// Keeps the layout under html: BASE/html/css/a.css is copied to
					// html/css/a.css.
					Path copy = Paths.get("html").resolve(html.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
		}
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(BASE, "i3fiskal.properties"))) {
			settings.load(in);
		}
		// The UI port goes in proxy-https-port, though the tests reach it over plain http.
		settings.setProperty("proxy-http-port", "" + PROXY);
		settings.setProperty("proxy-https-port", "" + UI);
		settings.setProperty("fiskal-server-url", SERVICE_URL);
		try (OutputStream out = new FileOutputStream("i3fiskal.properties")) {
			settings.store(out, null);
		}
		// run throws when the script exits with a non-zero code.
		run("bash", new File(BASE, "stubs/make-certs.sh").getPath(), CERTS.getPath(), PASSWORD);
		// The java launcher runs the single source file directly, and its output goes to stub.out.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(BASE, "stubs/FiskalStub.java").getPath(), "" + SERVICE, CERTS.getPath(), PASSWORD)
				.redirectErrorStream(true).redirectOutput(new File("stub.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		// Waits up to about 30 s in 100 ms steps, and gives up at once if the service process has
		// ended.
		for (int i = 0; !listens(SERVICE); i++) {
			if (i > 300 || !service.isAlive())
				throw new IllegalStateException("the stand-in service did not start, see stub.out");
			Thread.sleep(100);
		}

		Main.main(new String[0]);
		AppContext.getContext().addPrivateKey(OIB, shopKey());
		AppContext.getContext().addCertificate("serverssl", certificate("serverssl.cer"));
		AppContext.getContext().addCertificate("serverapp", certificate("serverapp.cer"));
	}

	/**
	 * Opens and closes a connection; any failure, such as a refused connection, counts as not
	 * listening.
	 */
	static boolean listens(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The child shares this JVM's console, so the script's output shows in the test log.
	 */
	public static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", command) + " failed");
	}

	public static KeyStore.PrivateKeyEntry shopKey() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(CERTS, "shop.p12"))) {
			store.load(in, PASSWORD.toCharArray());
		}
		// Store and entry both open with PASSWORD, and the key lies under the alias shop.
		return (KeyStore.PrivateKeyEntry) store.getEntry("shop", new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
	}

	public static X509Certificate certificate(String name) throws Exception {
		try (InputStream in = new FileInputStream(new File(CERTS, name))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	public static String resource(String name) throws Exception {
		try (InputStream in = TestServers.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** POSTs XML to the proxy and gives its answer. */
	public static String post(String xml) throws Exception {
		return send(request(PROXY, "/").POST(HttpRequest.BodyPublishers.ofString(xml))).body();
	}

	public static HttpRequest.Builder request(int port, String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
	}

	/**
	 * Example: user a and password b give the header value Basic YTpi.
	 */
	public static HttpRequest.Builder login(HttpRequest.Builder request, String user, String password) {
		String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return request.header("Authorization", "Basic " + basic);
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The text of the first element name of an answer, or null. */
	public static String tag(String xml, String name) {
		// Only a tag without prefix or attributes matches. In <A><B>x</B></A> with name B, start
		// is 3, moves past <B> to 6, and the text up to the end tag at 7 gives x.
		int start = xml.indexOf("<" + name + ">");
		if (start < 0)
			return null;
		start += name.length() + 2;
		return xml.substring(start, xml.indexOf("</" + name + ">", start));
	}
}
