/*
 * Serves the menu page, and for URIs containing "refresh" an INFO element with the current local
 * date and time, the host name, and AppContext's user info and version. Responses pass through
 * prepareResponse unchanged, and POST yields null.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MenuHandler extends AbstractHttpHandler {

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		String s;
		SimpleDateFormat dateFormatter;
		SimpleDateFormat timeFormatter;
		Date date;
		
		if(uri.toLowerCase().indexOf("refresh") <0)
			return createResponseFromFile("menu.html");
		
		// Both formatters read the same Date, so the date and time parts agree.
		dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
	    timeFormatter = new SimpleDateFormat("HH:mm:ss");
	    date = new Date();

		s = "<INFO>";
		s += "<DATE>" +dateFormatter.format(date)+"</DATE>";
		s += "<TIME>" +timeFormatter.format(date)+"</TIME>";
		// getLocalHost can throw UnknownHostException, a subclass of the declared IOException.
		s += "<HOST>"+InetAddress.getLocalHost().getHostName() + "</HOST>";
		s += "<USERINFO>"+AppContext.getContext().getUserInfo()+"</USERINFO>";
		s += "<VERSION>"+AppContext.getContext().getVersion()+"</VERSION>";
		s += "</INFO>";
		return s.getBytes();
	}
	
	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) {
		return null;
	}

}
