/*
 * Serves the key store admin page. A GET renders ks.html with a table of stored keys and
 * certificates. A POST deletes one entry, removes old certificates or imports an uploaded key
 * file. Every HTML answer loads the template through createResponse, then fillCertTable replaces
 * %KEYS% with rows read from AppContext's internal and server key stores, and %ERROR% takes a
 * status message. An upload is written to ks.tmp in the working directory and read back from
 * there, first as a PKCS#12 store opened with the posted password and, if that fails, as a single
 * X.509 certificate.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.fiskal.AppKeyStoreException;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.FilePart;
import hr.taltalix.util.http.server.forms.HttpFormParser;
import hr.taltalix.util.http.server.forms.ParamPart;
import hr.taltalix.util.http.server.forms.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;

/**
 * Has no fields, so each request rebuilds the page from scratch; the only thing uploads share is
 * the ks.tmp file.
 */
public class KeyStoreHandler extends AbstractHttpHandler {

	/**
	 * Builds one table row per entry, internal store first and then server store, each with a
	 * delete button that passes the alias with '#' changed to '_' so that deleteKey can turn it
	 * back. Any exception inside a loop ends that loop silently and keeps the rows already added.
	 * Ten blank rows are always appended before %KEYS% is replaced.
	 */
	private String fillCertTable(String newHtml){
		String keyTable = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		try {
			Enumeration<String> aliases = AppContext.getContext().getKeyStore().aliases();
			while(aliases.hasMoreElements()) {
		
				String alias = aliases.nextElement();
						
				// Entries are opened with the application's key store password. An entry that is
				// not a private key throws ClassCastException and ends the loop. A null entry
				// returns at once with %ERROR% filled and %KEYS% left in the page.
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) AppContext.getContext().getKeyStore().getEntry(alias, new KeyStore.PasswordProtection(AppContext.getContext().getKeyStorePassword().toCharArray()));
				if(keyEntry == null)
					return newHtml.replace("%ERROR%", "lozinka  nije ispravna");				
				X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
	
				String notAfter = dateFormat.format(cert.getNotAfter()); 
				String notBefore = dateFormat.format(cert.getNotBefore()); 
			
				String aliasKey = alias.replace("#", "_");
				keyTable += "<tr><td><input type=\"button\" value=\"X\" style=\"background-color: red; color: white\"  onClick = \"deleteKey('"+aliasKey+"')\"></td><td>  " + alias + "  </td><td>  " + cert.getSubjectX500Principal().getName() +"  </td><td> " + notBefore + " </td><td> " + notAfter + "</td></tr>";
			}
		} catch (Exception e) { /* nema internog keyStora */ } 
	
		try {
			Enumeration<String> aliases = AppContext.getContext().getServerKeyStore().aliases();
			while(aliases.hasMoreElements()) {
			
				String alias = aliases.nextElement();
				// The server store is read for certificates only, so no entry password is needed.
				X509Certificate cert = (X509Certificate) AppContext.getContext().getServerKeyStore().getCertificate(alias);
	
				String notAfter = dateFormat.format(cert.getNotAfter()); 
				String notBefore = dateFormat.format(cert.getNotBefore()); 
			
				String aliasKey = alias.replace("#", "_");
				keyTable += "<tr><td><input type=\"button\" value=\"X\" style=\"background-color: red; color: white\"  onClick = \"deleteKey('"+aliasKey+"')\"></td><td>  " + alias + "  </td><td>  " + cert.getSubjectX500Principal().getName() +"  </td><td> " + notBefore + " </td><td> " + notAfter + "</td></tr>";
			}
		} catch (Exception e) { /* nema serverski keyStore */ } 
	
		for(int i = 0; i < 10; i++)
			keyTable += "<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>";
		return newHtml.replace("%KEYS%", keyTable);
	}

	/**
	 * The template is reloaded and the table filled before the message is written, so the message
	 * lands in %ERROR% only if fillCertTable has not already used that placeholder. Both string
	 * conversions use the platform default charset.
	 */
	private byte[] createErrorResponse(String uri, String msg) throws IOException{
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		newHtml = fillCertTable(newHtml);
		newHtml = newHtml.replace("%ERROR%", "GRE\u0139\u00a0KA: " +msg);
		return newHtml.getBytes();
	}
	
	/**
	 * Works like createErrorResponse but writes the message without the error prefix.
	 */
	private byte [] createOkResponse(String uri, String msg) throws IOException{
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		newHtml = fillCertTable(newHtml);
		newHtml = newHtml.replace("%ERROR%", msg);
		return newHtml.getBytes();
	
	}
	
	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		Integer action = null;
		FilePart filePart;
		ParamPart paramPart;
		Part part = null;
		
	
		// Delete requests skip form parsing; the URI must contain 'delete' after its first
		// character.
		if (uri.toLowerCase().indexOf("delete") > 0)
			return deleteKey(uri);
		
		if(parser == null)
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");

		filePart = null;
		paramPart = null;
		
		// Every part must have one of four names, and any other name ends the request with a
		// syntax error. The uploaded file is written to ks.tmp as soon as its part is read. If
		// both deleteOld and saveNew are sent, the later one decides the action.
		while( (part = parser.readNextPart())!= null){
			if(part.getName().equals("keystore")){
				if(!part.isFile())
					return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");			
				filePart = (FilePart) part;
				filePart.writeTo(new File("ks.tmp"));
			}else if(part.getName().equals("password")){
				if(!part.isParam())
					return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");
				paramPart = (ParamPart) part;
			}else if(part.getName().equals("deleteOld")){
				action = 1;
			}else if(part.getName().equals("saveNew")){
				action = 0;
			}else
				return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");
		}
		
		if(null == action)
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka");
		
		if(action == 1){ // obrisi stare certifikate
			try {
				// Removing old certificates needs no file or password, and a failure shows the
				// exception's own message.
				AppContext.getContext().removeOldCertificates();
			} catch (Exception e) {
				return createErrorResponse(uri, e.getLocalizedMessage());
			}
			return createOkResponse(uri, "Certifikati su uspje\u0139\u02c7no obrisani !!!");
		}

		// ucitaj novu datoteku certifikata

		if(filePart == null || null == filePart.getFileName() || filePart.getFileName().isEmpty())
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka\nNije poslana datoteka certifikata");
			

		if (paramPart == null)
			return createErrorResponse(uri, "HTML sintaksna gre\u0139\u02c7ka\nNije poslana lozinka certifikata");
			
		String oib = null;
		KeyStore.PrivateKeyEntry keyEntry = null;	
		
		KeyStore pks = null;
		try {
			// Any failure here, a wrong password included, moves on to the X.509 attempt below
			// while keeping e for the final message.
			pks = KeyStore.getInstance("pkcs12");
			pks.load(new FileInputStream("ks.tmp") , paramPart.getStringValue().toCharArray());
		} catch (Exception e){
			// probaj d-a je X.509
			try {
				// A certificate is accepted only if its issuer name contains FINA, matched
				// case-insensitively anywhere in the name.
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) factory.generateCertificate(new FileInputStream("ks.tmp"));
				if(cert.getIssuerX500Principal().getName().toUpperCase().indexOf("FINA") < 0)
					return createErrorResponse(uri, "certifikat nije izdala FINA");

				// ok, dobar certifikat -- za koga je ?
		
				oib = cert.getSubjectX500Principal().getName();
				// Server certificates are stored under the fixed aliases serverapp and serverssl,
				// which are the names deleteKey checks for to send a delete to removeCertificate.
				if(oib.indexOf("fiskalcis") >= 0)
					oib = "serverapp";
				else if(oib.indexOf("cis.porezna-uprava.hr") >= 0)
					oib = "serverssl";
				else if(oib.indexOf("cistest.apis-it.hr") >= 0)
					oib = "serverssl";
				else{
					pks = KeyStore.getInstance("X.509");
					pks.load(new FileInputStream("ks.tmp") , paramPart.getStringValue().toCharArray());
					if(cert.getIssuerX500Principal().getName().toUpperCase().indexOf("FINA") < 0)
						return createErrorResponse(uri, "certifikat nije izdala FINA");
					
					// ok, dobar certifikat -- za koga je ?
					oib = cert.getSubjectX500Principal().getName();
					int oibOff = oib.indexOf("HR");
					if(oibOff < 0)
						return createErrorResponse(uri, "ovo nije certifikat fiskalizacije");
					oib = oib.substring(oibOff+2, oibOff+2+11);
					
					try {
						AppContext.getContext().addPrivateKey(oib, keyEntry);
					} catch (AppKeyStoreException e1) {
						return createErrorResponse(uri, "interna gre\u0139\u02c7ka");
					}
					return createOkResponse(uri, "Certifikat je uspje\u0139\u02c7no spremljen !!!");
				}
				try {
					AppContext.getContext().addCertificate(oib, cert);
				} catch (AppKeyStoreException e1) {
					return createErrorResponse(uri, "interna gre\u0139\u02c7ka");
				}
				return createOkResponse(uri, "Certifikat je uspje\u0139\u02c7no spremljen !!!");
			} catch(Exception ee){}
			
			// Reached when the X.509 attempt also throws. The message then depends on the PKCS#12
			// failure: a BadPaddingException cause is reported as a wrong password, anything else
			// as a bad certificate file.
			if(e.getCause() instanceof BadPaddingException)
				return createErrorResponse(uri, "lozinka  nije ispravna");
			else
				return createErrorResponse(uri, "datoteka certifikata nije ispravna");
			
		}

		try {
			Enumeration<String> aliases = pks.aliases();
			// Only the first alias in the uploaded store is imported; a store with no aliases
			// falls through to the internal error at the end.
			if(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
						
				// The posted password guards both the store and the entry, and an entry that is
				// not a private key throws ClassCastException, which is caught below.
				keyEntry = (KeyStore.PrivateKeyEntry) pks.getEntry(alias, new KeyStore.PasswordProtection(paramPart.getStringValue().toCharArray()));
				if(keyEntry == null)
					return createErrorResponse(uri, "lozinka  nije ispravna");

				X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
				if(cert.getIssuerX500Principal().getName().toUpperCase().indexOf("FINA") < 0)
					return createErrorResponse(uri, "certifikat nije izdala FINA");

				// ok, dobar certifikat -- za koga je ?

				oib = cert.getSubjectX500Principal().getName();
				// The OIB is taken as the 11 characters after the first "HR" in the subject name:
				// with "HR" at index 20, substring(22, 33) is used. Fewer than 11 characters after
				// it throws, and the catch reports that as a bad certificate file.
				int oibOff = oib.indexOf("HR");
				if(oibOff < 0)
					return createErrorResponse(uri, "ovo nije certifikat fiskalizacije");
				oib = oib.substring(oibOff+2, oibOff+2+11);
					
				
				try {
					// The key entry is stored with the OIB as its alias.
					AppContext.getContext().addPrivateKey(oib, keyEntry);
				} catch (AppKeyStoreException e1) {
					return createErrorResponse(uri, "interna gre\u0139\u02c7ka");
				}
				return createOkResponse(uri, "Certifikat je uspje\u0139\u02c7no spremljen !!!");
			}
		}catch(Exception e){
			// da li je lozinka ok ?
			if(e.getCause() instanceof BadPaddingException)
				return createErrorResponse(uri, "lozinka  nije ispravna");
			else
				return createErrorResponse(uri, "datoteka certifikata nije ispravna");
		}
		return createErrorResponse(uri, "interna gre\u0139\u02c7ka");
	}

	protected byte[] deleteKey(String uri) throws IOException {
		// The alias is everything after "delete/" with '_' turned back into '#', so
		// ".../delete/ABC_1" gives "ABC#1". If "delete/" is absent, indexOf gives -1 and the alias
		// starts at the seventh character.
		String alias = uri.substring(uri.toLowerCase().indexOf("delete/")+7).replace("_", "#");
	
		try {
			// Aliases containing serverapp or serverssl, in any case, name server certificates;
			// every other alias is treated as a private key.
			if(alias.toLowerCase().indexOf("serverapp") >= 0 || alias.toLowerCase().indexOf("serverssl") >= 0)
				AppContext.getContext().removeCertificate(alias);
			else
				AppContext.getContext().removePrivateKey(alias);
		}catch(AppKeyStoreException e1){
			return createErrorResponse(uri, "Brisanje nije uspjelo");
		}
		return createOkResponse(uri, "Certifikat je uspje\u0139\u02c7no obrisan !!!");
		
	}
	
	@Override
	protected byte[] prepareResponse(byte[] response) {
		String newHtml = new String(response);
		newHtml = newHtml.replace("%ERROR%", "");
		newHtml = fillCertTable(newHtml);
		return newHtml.getBytes();
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		return createResponseFromFile("ks.html");
	}
}
