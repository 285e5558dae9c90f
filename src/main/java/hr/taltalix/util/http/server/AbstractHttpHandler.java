/*
 * Dispatches HTTP exchanges by method. GET parses the raw query into parameters, asks the subclass
 * for bytes via createResponse with the raw path, lets prepareResponse post-process them and
 * replies 200. POST passes a multipart form parser, or null, to createPostResponse. Any other
 * method gets the 404 page. Subclasses may serve files through createResponseFromFile, which maps
 * a path into the html directory or, for /download/, into the working directory. Every reply goes
 * through sendResponse, which sets no-cache plus either an attachment header or an HTML content
 * type.
 */
package hr.taltalix.util.http.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHttpHandler implements HttpHandler {

	private static String errorHtml = "<html><body><h1>Greška 404</h1></body</html>";
	
	/**
	 * Replaced with a fresh map on each GET and also stored as the exchange attribute
	 * "parameters". Each value is a String, or a List of Strings when the key repeats.
	 */
	protected Map<String, Object> parameters = null;

	
	public void handle(HttpExchange t) throws IOException {
		
		if (t.getRequestMethod().compareToIgnoreCase("GET") == 0)
			handleGet(t);
		else if (t.getRequestMethod().compareToIgnoreCase("POST") == 0)
			handlePost(t);
		else
			sendResponse(t, errorHtml.getBytes(), 404);
		
	}

	private void handleGet(HttpExchange t) {
		try {

			parameters = new HashMap<String, Object>();
			
			URI requestedUri = t.getRequestURI();
			
			String query = requestedUri.getRawQuery();
			
			parseQuery(query, parameters);
			
			t.setAttribute("parameters", parameters);
			
			byte[] response = getResource(t);

			response = prepareResponse(response);
			
			sendResponse(t, response, 200);
			
		} catch (IOException e) {
			// An IOException from query decoding or from createResponse, such as a missing file,
			// is answered with the 404 page.
			sendResponse(t, errorHtml.getBytes(), 404);
		}		
	}

	private void handlePost(HttpExchange t) {
		byte[] response = null;
		
		String uri = t.getRequestURI().toString();
		
		String contentTypeExpected = "multipart/form-data; boundary=";
		Headers requestHeaders = t.getRequestHeaders();
		String contentType = requestHeaders.getFirst("Content-type");
		
		try {
		 
			// Only a Content-type containing "multipart/form-data; boundary=" gets a parser;
			// anything else, including a missing header, calls createPostResponse with a null
			// parser.
			int boundaryOff = contentType == null ? -1 : contentType.indexOf(contentTypeExpected);

			if (boundaryOff < 0) {
				response = createPostResponse(uri, null);
				sendResponse(t, response, 200);
				return;
			}
			
			HttpFormParser parser = null;
			// A parser that fails to construct is also passed on as null instead of aborting the
			// request.
			try {
				parser = new HttpFormParser(t, -1, "UTF-8");
			} catch (IOException e) {
				parser = null;
			}
			
			response = createPostResponse(uri, parser);
			
		} catch (IOException e) {
			sendResponse(t, errorHtml.getBytes(), 404);
			return;
		}		

		sendResponse(t, response, 200);
	}
	
	protected abstract byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException;

	private byte[] getResource(HttpExchange t) throws IOException {

		String uri = t.getRequestURI().getRawPath();
		
		byte[] response = createResponse(uri);
		
		return response;
	}
	
	protected abstract byte[] createResponse(String uri) throws IOException;
	
	
	/**
	 * Prijem url datoteke i punjenje odgovora iz te datoteke
	 */
	protected byte[] createResponseFromFile(String uri) throws IOException {
		
		String baseDir;
		// Examples: "/download/r.txt" reads "r.txt" under "."; "/a.html" reads "html/a.html";
		// "a.html" also reads "html/a.html".
		if (uri.startsWith("/download/")) {
			uri = uri.substring(10);
			baseDir = ".";
		}
		else if (uri.charAt(0) != '/') {
			uri = "html/" + uri;
			baseDir = "html";
		}
		else {
			uri = "html" + uri;
			baseDir = "html";
		}
		
		File file = new File(uri);
		// A path resolving outside baseDir, e.g. "/../x" becoming "html/../x", raises
		// FileNotFoundException, which the GET path turns into a 404.
		if (!isInsideDir(new File(baseDir), file))
			throw new FileNotFoundException(uri);
	    byte [] bytearray  = new byte [(int)file.length()];
	    FileInputStream fis = new FileInputStream(file);
	    BufferedInputStream bis = new BufferedInputStream(fis);
	    bis.read(bytearray, 0, bytearray.length);
	    
		bis.close();
	    
	    return bytearray;		
	}	
	
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling directory such as "html2" from matching the
		// "html" prefix.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	private void sendResponse(HttpExchange t, byte[] response, int returnCode) {
		
		OutputStream os = t.getResponseBody();
		
		try {

			Headers h = t.getResponseHeaders();
			
			h.add("Cache-Control", "no-cache");
			
			String uri = t.getRequestURI().getRawPath();
			// The filename is the rest of the path after the 10-character "/download/" prefix.
			if (uri.startsWith("/download/")) {
				h.add("content-disposition", "attachment; filename=" + uri.substring(10));
			}
			else
				h.add("Content-type", "text/html; charset=utf-8");
			
			// With the JDK server, a length of 0 means a chunked body of unknown size; no bytes
			// are written in that case, and closing the stream ends it.
			t.sendResponseHeaders(returnCode, response.length);
			
	        if (response.length > 0) {
				os.write(response);
	        }
			
		} 
		catch (IOException e) { }
		
		try { os.close(); } 
		catch (IOException e) {	}
	}	
	
	private void parseQuery(String query, Map<String, Object> parameters) throws UnsupportedEncodingException {
		
		if (query == null) {
			return;
		}
		
		// Example: "a=1&b=x%20y&a=2" gives a → [1, 2] and b → "x y"; a pair without "=" maps its
		// key to null.
		String pairs[] = query.split("[&]");
		
		for (String pair : pairs) {
			String param[] = pair.split("[=]");
			
			String key = null;
			String value = null;
			
			if (param.length > 0) {
				key = URLDecoder.decode(param[0], "UTF-8");
			}
			
			if (param.length > 1) {
				value = URLDecoder.decode(param[1], "UTF-8");
			}
			
			if (parameters.containsKey(key)) {
				Object obj = parameters.get(key);
				if (obj instanceof List<?>) {
					List<String> values = (List<String>) obj;
					values.add(value);
				}
				else if (obj instanceof String) {
					List<String> values = new ArrayList<String>();
					values.add((String) obj);
					values.add(value);
					parameters.put(key, values);
				}
			}
			else {
				parameters.put(key, value);
			}
		}
	}

	protected abstract byte[] prepareResponse(byte[] response);
	
}
