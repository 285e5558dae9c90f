/*
 * Brings up the shared proxy and UI once, then checks that both answer, that the UI reports its
 * version and a date, and that proxy and request logs lie in the working folder. A second test
 * runs the program again as its own JVM with ISO-8859-1 as the default charset, in the folder
 * latin1 on ports 18180 and 18181. That copy is built from the settings, keystores and logs page
 * that TestServers.start left in the working folder.
 */
package hr.taltalix.fiskal;

import static hr.taltalix.fiskal.TestServers.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** S1: the start brings up the proxy and the UI, with the log files that the UI lists. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		// TestServers.start returns at once after its first call, so other test classes share
		// these servers.
		TestServers.start();
	}

	@Test
	public void bothServersAnswerAndLogFilesAreWritten() throws Exception {
		assertTrue(send(request(PROXY, "/")).body().startsWith("I3Fiskal Service"));
		String info = send(request(UI, "/refresh")).body();
		assertEquals("4.0.1", tag(info, "VERSION"));
		assertNotNull(tag(info, "DATE"));

		String[] logs = new File(".").list((dir, name) -> name.endsWith(".log"));
		assertTrue(Arrays.stream(logs).anyMatch(name -> name.contains("proxy")));
		assertTrue(Arrays.stream(logs).anyMatch(name -> name.contains("request")));
	}

	/** The program started on a platform whose default charset is not UTF-8, on ports 18180 and 18181. */
	@Test
	public void answersAndQueriesInUtf8OnAnotherPlatformCharset() throws Exception {
		File dir = new File("latin1");
		dir.mkdirs();
		// Properties files are ISO-8859-1, and the port values are swapped, so
		// proxy-http-port=18080 becomes proxy-http-port=18180.
		Files.write(new File(dir, "i3fiskal.properties").toPath(), Files.readAllLines(new File("i3fiskal.properties").toPath(), ISO_8859_1).stream()
				.map(line -> line.replace("=" + PROXY, "=18180").replace("=" + UI, "=18181")).collect(Collectors.toList()), ISO_8859_1);
		for (String name : new String[] {"client.jks", "server.jks", "html/logs.html"}) {
			new File(dir, name).getParentFile().mkdirs();
			Files.copy(new File(name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.write(new File(dir, "request_\u010d.log").toPath(), "prvi \u0161\r\n".getBytes(UTF_8));
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"--add-exports", "java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED", "-Dfile.encoding=ISO-8859-1", Main.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try {
			// Polls every 100 ms, failing after about 30 s or as soon as the child exits.
			for (int i = 0; !listens(18180) || !listens(18181); i++) {
				assertTrue("the program did not start", i < 300 && program.isAlive());
				Thread.sleep(100);
			}
			String echo = "<tns:EchoRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\">Provjera \u0161\u0111\u010d</tns:EchoRequest>";
			assertEquals("Provjera \u0161\u0111\u010d", tag(send(request(18180, "/").POST(HttpRequest.BodyPublishers.ofString(echo))).body(), "Echo"));
			// %C4%8D is č percent-encoded in UTF-8; the password comes from this JVM's AppContext.
			String lines = send(login(request(18181, "/logs/read?file=request_%C4%8D.log&lines=5"), "service",
					AppContext.getContext().getKeyStorePassword())).body();
			assertTrue(lines, lines.contains("<LINE>prvi "));
		} finally {
			// Ends the child even when an assertion fails, so its ports are freed.
			program.destroy();
		}
	}
}
