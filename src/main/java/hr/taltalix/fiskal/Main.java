/*
 * Starts the program: creates the proxy and request file loggers, deletes their old log files,
 * optionally turns on SSL debug output, then starts the proxy server and after it the UI server.
 * The loggers are kept in static fields so their handlers stay attached while the servers run. The
 * old-log sweep runs after today's files are opened, so with a limit of one day or more they are
 * never removed.
 */
package hr.taltalix.fiskal;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pokretanje servisa: logovi, Proxy server i UI server
 *
 */
public class Main {

	// jake reference, da LogManager ne izgubi postavke loggera
	private static Logger proxyLogger;
	private static Logger requestLogger;

	public static void main(String[] args) throws Exception {
		proxyLogger = createLogger("hr.taltalix.fiskal.proxy", "proxy");
		requestLogger = createLogger("hr.taltalix.fiskal.request", "request");

		AppContext context = AppContext.getContext();
		deleteOldLogs(context.getMaxLogDays());
		if (context.getDebugSSL() > 0)
			System.setProperty("javax.net.debug", "ssl");

		context.startProxyServer();
		context.startUIServer();
	}

	private static Logger createLogger(String name, String fileName) throws IOException {
		// The date stamp is fixed at start-up, so each start day gets its own file such as
		// proxy_yyyyMMdd.log; append mode keeps earlier entries when the program restarts the same
		// day.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		FileHandler handler = new FileHandler(AppContext.getLogDir() + fileName + "_" + day + ".log", true);
		handler.setFormatter(new LogFormatter());
		handler.setLevel(Level.FINE);
		Logger logger = Logger.getLogger(name);
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		return logger;
	}

	// briše logove starije od max-log-days dana
	private static void deleteOldLogs(int maxLogDays) {
		// 24L makes the product long: 30 days is 2,592,000,000 ms, which would overflow int.
		long oldest = System.currentTimeMillis() - maxLogDays * 24L * 3600 * 1000;
		File[] files = new File(AppContext.getLogDir() + ".").listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName();
			// Only .log files whose names contain proxy or request are deleted; other files in the
			// log directory are left alone.
			if (name.endsWith(".log") && (name.contains("proxy") || name.contains("request"))
					&& file.lastModified() < oldest)
				file.delete();
		}
	}
}
