/*
 * Serves GET requests straight from files via createResponseFromFile, unchanged by
 * prepareResponse, and prints each path and its byte count; createPostResponse returns null for
 * POST.
 */
package hr.taltalix.util.http.server;

import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;

public class DefaultHttpHandler extends AbstractHttpHandler {

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		
		return null;
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		System.out.println(uri);
		byte[] response = createResponseFromFile(uri);
		System.out.println(uri + " " + response.length);
		return response;
	}

}
