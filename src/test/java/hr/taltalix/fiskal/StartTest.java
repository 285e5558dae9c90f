package hr.taltalix.fiskal;

import static hr.taltalix.fiskal.TestServers.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** S1: the start brings up the proxy and the UI, with the log files that the UI lists. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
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
}
