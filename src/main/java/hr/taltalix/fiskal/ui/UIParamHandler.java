/*
 * Lets the admin change the UI server's HTTPS port and admin password. A GET returns uiparam.html
 * or, for "refresh", the current values as XML. A POST applies the posted fields to AppContext,
 * saves the properties and schedules a restart of the UI server. Error and success pages reload
 * the template through createResponse and write a message into %ERROR%, which prepareResponse
 * otherwise blanks.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;
import hr.taltalix.util.http.server.forms.ParamPart;
import hr.taltalix.util.http.server.forms.Part;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UIParamHandler extends AbstractHttpHandler {


	private byte[] createErrorResponse(String uri, String msg) throws IOException{
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		newHtml = newHtml.replace("%ERROR%", "GRE\u0139\u00a0KA: " +msg);
		return newHtml.getBytes();
	}
	
	private byte [] createOkResponse(String uri, String msg) throws IOException{
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		newHtml = newHtml.replace("%ERROR%", msg);
		return newHtml.getBytes();
	
	}
	
	
	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		Part part = null;
		ParamPart paramPart;

		if(parser == null)
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");
		paramPart = null;
		try{
			// Any file part aborts the request. Each param part is applied by name, and the
			// properties are stored after every part, recognised or not, so an earlier field stays
			// saved if a later one is rejected.
			while((part = parser.readNextPart()) != null){
				if(part.isFile())
					return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");			
				paramPart = (ParamPart) part;
				
				if(part.getName().equals("https_port"))
					AppContext.getContext().setHttpsPort(Integer.parseInt(paramPart.getStringValue())); 
				else if(part.getName().equals("admin_pwd")){
					// Passwords of five characters or fewer are rejected, so six is the minimum
					// length.
					if(paramPart.getStringValue().length() <= 5)
						return createErrorResponse(uri, "Lozinka mora biti du\u0139\u013ea od 5 znakova");
					AppContext.getContext().setAdminPassword(paramPart.getStringValue()); 
				}
				try{
					AppContext.getContext().storeProperties();
				}catch(Exception e){
					return createErrorResponse(uri, "Spremanje nije uspjelo");
				}			
			}
		}catch(Exception e){
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");
		}
		
		try{
			// restart once this answer is sent: stopping the UI server closes its connections
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					try{
						AppContext.getContext().startUIServer();
					}catch(Exception e){ }
				}
			}, 500);
			return createOkResponse(uri, "Parametri su uspje\u0139\u02c7no spremljeni");
		}catch(Exception e){
			// Only a failure while creating or scheduling the timer reaches this branch.
			return createErrorResponse(uri, "Nije uspjelo ponovo pokretanje UI servera");
		}
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
		String newHtml = new String(response);
		newHtml = newHtml.replace("%ERROR%", "");
		return newHtml.getBytes();
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {

		// Any URI without "refresh" gets the page template.
		if(uri.toLowerCase().indexOf("refresh") <0)
			return createResponseFromFile("uiparam.html");
		
		String newXml = "<PARAMETERS>";
		newXml += "<https_port>"+AppContext.getContext().getHttpsPort()+"</https_port>";
		newXml += "<admin_pwd>"+AppContext.getContext().getAdminPassword()+"</admin_pwd>";
		newXml += "</PARAMETERS>";

		return newXml.getBytes();
	}
}
