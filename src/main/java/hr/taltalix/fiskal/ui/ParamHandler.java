/*
 * Serves the parameter web page and applies its settings. A POST is read field by field: each
 * recognised field is written to the shared AppContext and saved at once, and an unknown or file
 * field stops processing with an error page. Only when every field has been applied is the proxy
 * server started. The reply is the page for the URI with its error placeholder filled in with an
 * error or a success message. createResponse returns either param.html or, when the URI contains
 * "refresh", an XML snapshot of the current settings.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;
import hr.taltalix.util.http.server.forms.ParamPart;
import hr.taltalix.util.http.server.forms.Part;

import java.io.IOException;

public class ParamHandler extends AbstractHttpHandler {

	/**
	 * Builds the normal page for the URI and puts the error text in place of %ERROR%, so the
	 * "GREŠKA:" prefix stays in front of it.
	 */
	private byte[] createErrorResponse(String uri, String error) throws IOException {
		byte[] response = createResponse(uri);
		String html = new String(response);
        html = html.replace("%ERROR%", error);
        return html.getBytes();
	}

	/**
	 * Replaces the whole "GREŠKA: %ERROR%" marker, so the success message appears without the
	 * error prefix.
	 */
	private byte[] createOkResponse(String uri, String msg) throws IOException {
		byte[] response = createResponse(uri);
		String html = new String(response);
        html = html.replace("GREŠKA: %ERROR%", msg);
        return html.getBytes();
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		if (parser == null) return createErrorResponse(uri, "HTML sintaksna greška");

		Part part;
		ParamPart paramPart = null;

		try {
			// Properties are stored after each field. If a later field fails, the earlier fields
			// stay saved but the proxy is not started.
			while ((part=parser.readNextPart()) != null) {
				if (part.isFile()) {
					return createErrorResponse(uri, "HTML sintaksna greška");
				} else {
					paramPart = (ParamPart) part;
					if (part.getName().equals("server_url")) {
						AppContext.getContext().setServerURL(paramPart.getStringValue());
					} else if (part.getName().equals("persisent_connections")) {
						// A non-numeric value such as "abc" makes parseInt throw. The outer catch
						// turns this into the syntax-error page.
						AppContext.getContext().setMaxPersistentConnections(Integer.parseInt(paramPart.getStringValue()));
					} else if (part.getName().equals("http_port")) {
						AppContext.getContext().setHttpPort(Integer.parseInt(paramPart.getStringValue()));
					} else if (part.getName().equals("pool_size")) {
						AppContext.getContext().setPoolSize(Integer.parseInt(paramPart.getStringValue()));
					} else if (part.getName().equals("connect_timeout")) {
						AppContext.getContext().setSSLTimeout(Integer.parseInt(paramPart.getStringValue()));
					} else {
						return createErrorResponse(uri, "HTML sintaksna greška");
					}
					try {
						AppContext.getContext().storeProperties();
					} catch (Exception e) {
						return createErrorResponse(uri, "Spremanje nije uspjelo");
					}
				}
			}
		} catch (Exception e) {
			return createErrorResponse(uri, "HTML sintaksna greška");
		}
		try {
			AppContext.getContext().startProxyServer();
			return createOkResponse(uri, "Parametri su uspješno spremljeni");
		} catch (Exception e) {
			return createErrorResponse(uri, "Nije uspjelo pokretanje Proxy servera");
		}
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
        String html = new String(response);
        html = html.replace("GREŠKA: %ERROR%", "");
		return html.getBytes();
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		// The check ignores case, so "/param?Refresh" also returns the XML settings instead of the
		// HTML file.
		if (uri.toLowerCase().indexOf("refresh") < 0) {
			return createResponseFromFile("param.html");
		} else {
			String newXml = "<PARAMETERS>";
			newXml += "<server_url>" + AppContext.getContext().getServerURL() + "</server_url>";
			newXml += "<persisent_connections>" + AppContext.getContext().getMaxPersistentConnections() + "</persisent_connections>";
			newXml += "<timeout>" + AppContext.getContext().getSSLTimeout() + "</timeout>";
			newXml += "<http_port>" + AppContext.getContext().getHttpPort() + "</http_port>";
			newXml += "<pool_size>" + AppContext.getContext().getPoolSize() + "</pool_size>";
			newXml += "</PARAMETERS>";
			return newXml.getBytes();
		}
	}

}
