/*
 * Serves the statistics page: the stats.html template is filled through the statistics object's
 * toHtml, while "refresh" and "reset" URIs return its XML, reset calling Reset first.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;

public class StatsHandler extends AbstractHttpHandler{

	@Override
	protected byte[] prepareResponse(byte[] response) {

		return AppContext.getContext().getStatistics().toHtml(new String(response)).getBytes();
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		// "refresh" is tested first, so a URI containing both words does not reset.
		if(uri.toLowerCase().indexOf("refresh") >= 0)
			return AppContext.getContext().getStatistics().toXml().getBytes();
		if(uri.toLowerCase().indexOf("reset") >= 0){
			AppContext.getContext().getStatistics().Reset();
			return AppContext.getContext().getStatistics().toXml().getBytes();
		}
		return createResponseFromFile("stats.html");
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) {
		return null;
	}
}
