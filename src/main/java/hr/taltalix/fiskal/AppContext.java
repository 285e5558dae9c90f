/*
 * Holds the proxy's process-wide settings and resources in a lazily created singleton: the
 * properties loaded from i3fiskal.properties, the client and server JKS keystores, a pooled HTTPS
 * client, and the proxy and UI HTTP servers. Three Boolean fields serve only as monitors. Property
 * setters lock propertiesAccess, keystore work locks keyStoreAccess or serverKeyStoreAccess, and
 * client creation locks httpsClientAccess. Each keystore change re-reads the file from disk, edits
 * it, writes it back and swaps the cached KeyStore. Starting either server first stops a running
 * one and reloads properties, so saved settings take effect on restart. Clearing httpsClient makes
 * the next getHttpsClient call rebuild the SSL pool.
 */
package hr.taltalix.fiskal;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import hr.taltalix.fiskal.ui.KeyStoreHandler;
import hr.taltalix.fiskal.ui.LogsHandler;
import hr.taltalix.fiskal.ui.MenuHandler;
import hr.taltalix.fiskal.ui.ParamHandler;
import hr.taltalix.fiskal.ui.StatsHandler;
import hr.taltalix.fiskal.ui.UIParamHandler;
import hr.taltalix.util.http.server.DefaultHttpHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Lokalne konfiguracijske postavke
 *
 */

public class AppContext {

	// Povratna linija za direktorij gdje će se spremati logovi
	public static String getLogDir()
	{
		// Reads the log.dir system property and makes sure it ends in the platform separator, so
		// callers can append a file name directly. With a "/" separator, "logs" and "logs/" both
		// become "logs/". An unset property gives "", which means the current directory.
		String logDir = System.getProperty("log.dir");
		if ( null == logDir ) return "";
		
		if ( logDir.endsWith(System.getProperty("file.separator")) )
			return logDir;
		return logDir + System.getProperty("file.separator");
	}
	
	/**
	 * Basic-auth checker for the UI contexts; it reads the passwords from the singleton on each
	 * request, so a changed admin password applies without restarting the server.
	 */
	static class HttpsAuthenticator extends 	BasicAuthenticator {

		public HttpsAuthenticator(String realm) {
			super(realm);
		}
		// checkCredentials will be called with the supplied username and password from the auth header
		public boolean checkCredentials(String username, String password) {
			// The user name is matched case-insensitively ("Admin" and "ADMIN" both count), but
			// the password must match exactly. "service" is checked against the keystore password
			// and "admin" against the UI password. Any other user is rejected.
			if ( username.toLowerCase().equals("service")) {
				if ( password.equals(AppContext.getContext().getKeyStorePassword()))
					return true;
			}
			else if ( username.toLowerCase().equals("admin")) {
				if (password.equals(AppContext.getContext().getAdminPassword())) 
						return true;
			}
			return false;
		}
	}
	
	// verzija servisa
	private String verzija ="4.0.1";
	/**
	 * Keystore password in the hex-and-invert form read by decrypt(); it is built in and never
	 * read from or written to the properties file.
	 */
	private String keystoreCrypted = "ENCRYPTED_KEYSTORE_PWD";
	private String testOIB="";
	private String userInfo="DEMO";
	private HttpServer httpServer = null;
	private HttpServer httpsServer = null;
	private Integer httpPort= 8080;
	private Integer httpsPort= 8081;
	/**
	 * Replaced from the debug-ssl property whenever loadProperties succeeds, and that property
	 * defaults to 0, not 5.
	 */
	private Integer debugSSL= 5;
	private String qrCodeURL = "https://porezna.gov.hr/rn";
	private String serverUrl = "https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest";
	private Integer sslTimeout = 2000;
	private Integer poolSize = 5;
	private Integer persistentConnections = 5;
	
	/**
	 * Both keystore files are opened by bare name, so they are resolved against the process's
	 * working directory.
	 */
	final static String clientKeyStoreName="client.jks";
	final static String serverKeyStoreName="server.jks";
	
	/**
	 * Static, so every AppContext instance sees the same values; they are set by loadProperties
	 * and setAdminPassword.
	 */
	static String keyStorePassword="";
	static String adminPassword="";
	
	/**
	 * These Boolean objects are never reassigned and serve only as lock objects for the groups of
	 * fields described in the overview.
	 */
	private Boolean keyStoreAccess=false;
	private Boolean serverKeyStoreAccess=false;
	private Boolean propertiesAccess=false;
	private Boolean httpsClientAccess=false;
	
	private  KeyStore keyStore = null;
	private  KeyStore serverKeyStore = null;
	private  Statistics stats = null;
	private HttpClient httpsClient=null;
	private static AppContext appContext = null;
	private Integer maxLogDays=60;

	// singleton
	public static synchronized AppContext getContext() {
		// Synchronized on the class, so concurrent first calls build exactly one instance.
		if ( null == appContext) {
			appContext = new AppContext();
			try {
				// An IOException, such as a missing properties file, is swallowed here, so the
				// singleton then keeps the field defaults declared above.
				appContext.loadProperties();
			} catch (IOException e) {
			}
		}
		return appContext;
	}
	
	// "enigma" za lozinku keystora
	private String decrypt(String crypted) {
	    // Reverses encrypt(): each pair of hex digits becomes one byte, which is then
	    // bit-inverted. A string of 2n characters therefore yields n bytes, decoded with the
	    // platform charset.
	    int i,len = crypted.length();
	    byte[] clear = new byte[len/2];
	    for(i=0;i<len;i+=2) {
	    	clear[i/2] = (byte)((Character.digit(crypted.charAt(i), 16) << 4)
	    			+ Character.digit(crypted.charAt(i+1), 16));
	    	// XOR with all bits set flips every bit. For example, the pair "0F" gives 0x0F, which
	    	// becomes 0xF0.
	    	clear[i/2] ^= 0xFFFFFFFF;
	    }
	    return new String(clear);
	}

	// "enigma" za lozinku keystora
	private String encrypt(byte[] original) {
	    // Each byte is inverted and written as two lowercase hex digits, so the output is twice
	    // the input length and decrypt() gives back the original bytes.
	    final StringBuilder result = new StringBuilder(original.length * 2);
	    for ( int i=0; i<original.length;i++) {
	    	// This inverts the caller's array in place; storeProperties passes a fresh getBytes()
	    	// array, so no shared data is altered.
	    	original[i] ^= 0xFF;
	    	result.append(Character.forDigit((original[i] & 0xF0) >> 4, 16));
	    	result.append(Character.forDigit((original[i] & 0x0F), 16));
	    }
	    return result.toString();
	}	
	
	public void loadProperties() throws IOException {
		
		Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
		
		// The file name is relative, so it is read from the working directory; a missing file
		// throws before any field changes.
		FileInputStream fIn = new FileInputStream("i3fiskal.properties");
		 
		// dohvati postavke iz konfiguracijske datoteke
	    Properties p = new Properties();
	    p.load(fIn);
	    // Zaključaj pristup postavkama
		synchronized (propertiesAccess)
		{
			// Fields are assigned one by one, so a parse failure part way, such as a non-numeric
			// port, keeps the new values set before it and the old ones after it. The failure is
			// only logged.
			try {
				logger.fine("U\u00c4\u0164itavanje parametara servisa");
				
				testOIB = p.getProperty("test-oib","");
				userInfo = p.getProperty("user-info","");
				// The keystore password always comes from the built-in constant, not from the
				// file, so editing the properties cannot change it.
				keyStorePassword = decrypt(keystoreCrypted);
				// ui-secret holds the admin password in encrypt() form. A missing key yields "",
				// which decrypts to an empty password.
				adminPassword = decrypt(p.getProperty("ui-secret",""));
				serverUrl =p.getProperty("fiskal-server-url","https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest");
				sslTimeout = Integer.parseInt(p.getProperty("fiskal-server-timeout","2000"));
				persistentConnections = Integer.parseInt(p.getProperty("fiskal-server-persistents","5"));
				httpPort = Integer.parseInt(p.getProperty("proxy-http-port","8080"));
				httpsPort = Integer.parseInt(p.getProperty("proxy-https-port","8081"));
				poolSize = Integer.parseInt(p.getProperty("proxy-pool-size","5"));
				debugSSL = Integer.parseInt(p.getProperty("debug-ssl","0"));
				maxLogDays= Integer.parseInt(p.getProperty("max-log-days","60"));				
				qrCodeURL =p.getProperty("qrcode-url","https://porezna.gov.hr/rn");
			}
			catch ( Exception e ) {
				logger.warning("Gre\u0139\u02c7ka pri u\u00c4\u0164itavanju parametara: "+e.getMessage() );
			}
		}
	}
	
	public void storeProperties() throws IOException {
		
		Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
		
		// Opening the stream truncates the file at once, before the new values are written.
		FileOutputStream fOut = new FileOutputStream("i3fiskal.properties");

		// spremi postavke u konfiguracijsku datoteku
	    Properties p = new Properties();

	    synchronized (propertiesAccess)
		{
	    	logger.fine("Spremanje parametara servisa");
			p.put("test-oib",testOIB);
			p.put("user-info",userInfo);
			
			// Encoded so that loadProperties can decrypt it back. The keystore password is
			// deliberately absent, since it is never loaded from the file.
			p.put("ui-secret", encrypt(adminPassword.getBytes()));
			p.put("fiskal-server-url",serverUrl);
			p.put("fiskal-server-timeout", sslTimeout.toString());
			p.put("fiskal-server-persistents", persistentConnections.toString());
			p.put("proxy-https-port",httpsPort.toString());
			p.put("proxy-http-port",httpPort.toString());
			p.put("proxy-pool-size",poolSize.toString());
			p.put("debug-ssl", debugSSL.toString());
			p.put("max-log-days", maxLogDays.toString());
			p.put("qrcode-url",qrCodeURL);
			// Writes every key that loadProperties reads, so a store followed by a load keeps the
			// same settings.
			p.store(fOut, "Spremljeno kroz UI su\u00c4\u0164elje");
		}
	}	

	
	  public KeyStore getKeyStore() throws AppKeyStoreException {
		Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
		    
        // Returns the cached client keystore, or loads client.jks on the first call. Because the
        // cache is reset to null on failure, a later call tries loading again.
        synchronized (keyStoreAccess)
		{
	        if ( null != keyStore )
	        	return keyStore;
	    	try {
	    		logger.fine("U\u00c4\u0164itavanje aplikacijskih certifikata");
	            keyStore = KeyStore.getInstance("JKS");
	            keyStore.load(new FileInputStream(clientKeyStoreName), getKeyStorePassword().toCharArray());
	        } 
	        catch (Exception e) {
	        	e.printStackTrace();
	        	// Leaves the cache empty, so a partly loaded store is never handed out.
	        	keyStore=null;
	        	logger.warning("Gre\u0139\u02c7ka pri u\u00c4\u0164itavanju aplikacijskih certifikata: "+e.getMessage());
	        	throw new AppKeyStoreException(e.getMessage(), e.getCause());
	        }
	        return keyStore;
		}
    }
	  
	  public String getAdminPassword() {
		  return adminPassword;
	  }
	 
	  public void setAdminPassword(String val) {
			synchronized (propertiesAccess)
			{
				adminPassword = val;
			}
	  }	  

	  public Integer getMaxLogDays() {
		  return maxLogDays;
	  }
	  
	  public String getQrCodeURL() {
		  return qrCodeURL;
	  }
	  
	  public void setMaxLogDays(int maxLogDays) {
		  this.maxLogDays = maxLogDays;
	  }
	  
	  public String getKeyStorePassword() {
	  	return keyStorePassword;
	  }
	  
	  public KeyStore getServerKeyStore() throws AppKeyStoreException {
		Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy");
        // Returns the cached store of tax authority certificates, loading server.jks on first use.
        synchronized (serverKeyStoreAccess)
		{
	        if ( null != serverKeyStore )
	        	return serverKeyStore;
	    	try {
	    		logger.info("U\u00c4\u0164itavanje certifikata porezne uprave");
	    		serverKeyStore = KeyStore.getInstance("JKS");
	            serverKeyStore.load(new FileInputStream(serverKeyStoreName), getKeyStorePassword().toCharArray());
	        } 
	        catch (Exception e) {
	        	// ako keystore ne postoji, kreiraj prazan
	        	try {
	        		// When the file cannot be loaded, an empty store is written to server.jks, so
	        		// later loads find a valid file. This empty store is what the method returns.
	        		serverKeyStore = KeyStore.getInstance("JKS");
		    		serverKeyStore.load(null, getKeyStorePassword().toCharArray());
		    		serverKeyStore.store(new FileOutputStream(serverKeyStoreName), getKeyStorePassword().toCharArray());
                } 
                catch (Exception e1) {
                	logger.warning("Gre\u0139\u02c7ka pri u\u00c4\u0164itavanju u certifikata porezne uprave: "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
                }
	        }
	        return serverKeyStore;
		}
      }
	  
	  public X509Certificate getServerCertificate(String alias) {
		Enumeration<String> aliases = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		try {
			// Among the certificates whose alias starts with the given prefix, picks one that is
			// valid today. It returns null if none qualifies or if any step throws.
			aliases = getServerKeyStore().aliases();
			X509Certificate prevCert = null;
			X509Certificate cert = null;
			while ( aliases.hasMoreElements() ) {
				String certAlias = aliases.nextElement();
				if ( certAlias.startsWith(alias))
				{
					cert = (X509Certificate)getContext().getServerKeyStore().getCertificate(certAlias);					
					Date today = new Date(); 
					System.out.println(certAlias+": "+sdf.format(cert.getNotBefore())+ " - "+ sdf.format(cert.getNotAfter()));
					// A certificate that has expired or is not yet valid falls back to the
					// previous pick. Among valid ones, the earlier notBefore wins. For example,
					// two valid certificates from March and June yield the March one, whatever
					// order the enumeration returns them in.
					if ( today.after(cert.getNotAfter()) || today.before(cert.getNotBefore()) )
						cert = prevCert;					
					else if ( null != prevCert &&   cert.getNotBefore().after(prevCert.getNotBefore()))
							cert = prevCert;
					else
						prevCert = cert;
				}
			}
			return cert;
		} 
		catch (Exception e) {
		}
		return null;
	  }
	  
	  public KeyStore.PrivateKeyEntry getPrivateKey(String alias) 
			  throws AppKeyStoreException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

		  	KeyStore.PrivateKeyEntry keyEntry = null;
			// Returns the first entry, in the keystore's enumeration order, whose alias starts
			// with the prefix and whose certificate is valid today. Unlike getServerCertificate,
			// it throws instead of returning null.
			KeyStore keyStore = getContext().getKeyStore();

			Enumeration<String> enumeration = keyStore.aliases();
			while (enumeration.hasMoreElements()) {
				String keyAlias = enumeration.nextElement();
				if ( !keyAlias.startsWith(alias))
					continue;

				keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(getContext().getKeyStorePassword().toCharArray()));
				X509Certificate cert = (X509Certificate)keyEntry.getCertificate();
				Date today = new Date(); 

				// Clearing keyEntry before continuing makes sure an expired match is never
				// returned if it turns out to be the last alias.
				if ( today.after(cert.getNotAfter()) || today.before(cert.getNotBefore()) ) {
					keyEntry = null;
					continue;
				}
				break;
			}
			if ( null == keyEntry)
				throw new AppKeyStoreException("Nije prona\u00c4\u2018en va\u0139\u013ee\u00c4\u2021i  certifikat");
			return keyEntry;	   
	  }
	  
	  public void removePrivateKey(String alias) throws AppKeyStoreException {
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			    
	        // Works on a fresh copy read from disk rather than on the cache, so the cache is
	        // replaced only after the file has been written.
	        synchronized (keyStoreAccess)
			{
		    	KeyStore tmpStore = null;

		    	try {
		    		logger.fine("Brisanje aplikacijskog certifikata");

		    		tmpStore = KeyStore.getInstance("JKS");
		    		// A missing or unreadable client.jks is treated as an empty store, so the
		    		// write below creates the file.
		    		try {
		    			tmpStore.load(new FileInputStream(clientKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}
    	            // The alias must be the full stored name, including its "#n" suffix added by
    	            // addPrivateKey.
    	            tmpStore.deleteEntry(alias);
    	            tmpStore.store(new FileOutputStream(clientKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri brisanju  certifikata "+alias+": "+e.getMessage());
    	        	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
		    	// Swapping the cache here means later getKeyStore and getPrivateKey calls see the
		    	// change without reloading.
		    	keyStore = tmpStore;
			}
	  }
	  
	  public void addPrivateKey(String alias, KeyStore.PrivateKeyEntry key)  throws AppKeyStoreException {
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			    
	        synchronized (keyStoreAccess)
			{
		    	KeyStore tmpStore = null;
		    	try {
		    		logger.fine("Spremanje aplikacijskog certifikata "+alias);
		    		
		    		tmpStore = KeyStore.getInstance("JKS");
		    		try {
		    			tmpStore.load(new FileInputStream(clientKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}
		    		
		    		// odredi indeks za alias: postojeći ako je isti certifikat, inače sljedeći slobodni
		    		Integer index = 0;
		    		int nextIndex =0;
		    		// Works out the number after '#'. If a stored entry under this prefix has the
		    		// same serial number, that index is reused and the entry is overwritten.
		    		// Otherwise the index becomes one more than the highest suffix seen. For
		    		// example, "fiskal#1" and "fiskal#3" holding other certificates give
		    		// "fiskal#4". Any non-matching alias forces at least 1, and only an empty
		    		// store yields "#0". A suffix that is not numeric throws
		    		// NumberFormatException, which is reported as AppKeyStoreException.
		    		Enumeration<String> aliases = tmpStore.aliases();
	    			while ( aliases.hasMoreElements() ) {
	    				String certAlias = aliases.nextElement();

	    				nextIndex = 0;
	    				if ( certAlias.startsWith(alias))
	    				{
	    					if ( certAlias.lastIndexOf('#') > 0)
	        					nextIndex = Integer.parseInt(certAlias.substring(certAlias.lastIndexOf('#')+1));
	        				else
	        					nextIndex = 0;

	    					KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) tmpStore.getEntry(certAlias, new KeyStore.PasswordProtection(getContext().getKeyStorePassword().toCharArray()));
	    					X509Certificate certOld = (X509Certificate)keyEntry.getCertificate();
	    					X509Certificate certNew = (X509Certificate)key.getCertificate();
	    					if ( certOld.getSerialNumber().equals(certNew.getSerialNumber()))
	    					{
	    						index = nextIndex;
	    						break;
	    					}
	    				}
	    				
	    				// Runs for every alias, including those without the prefix (nextIndex 0),
	    				// and the break above skips it once a matching serial number is found.
	    				if (index <= nextIndex)
	    						index = nextIndex + 1;
	    				
	    			}
	    			
	    	        // The entry is protected with the keystore password, which is the same one
	    	        // getPrivateKey and removeOldCertificates use to read it back.
	    	        tmpStore.setEntry(alias+"#"+ index.toString(), key,  new KeyStore.PasswordProtection(getKeyStorePassword().toCharArray()));
    	            tmpStore.store(new FileOutputStream(clientKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri spremanju aplikacijskog certifikata "+alias+": "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
		    	keyStore = tmpStore;
			}
	  } 
	  
	  public void removeCertificate(String alias) throws AppKeyStoreException {
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			    
	        synchronized (serverKeyStoreAccess)
			{
				logger.fine("Brisanje certifikata  "+alias);
		    	KeyStore tmpStore = null;
				try {
		    		
		    		tmpStore = KeyStore.getInstance("JKS");
		    		try {
		    			tmpStore.load(new FileInputStream(serverKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}
    	            tmpStore.deleteEntry(alias);
    	            tmpStore.store(new FileOutputStream(serverKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri brisanju  certifikata "+alias+": "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
				serverKeyStore = tmpStore;
			}
	  }
	  
	  public void addCertificate(String alias, X509Certificate cert)  throws AppKeyStoreException {
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			    
	        synchronized (serverKeyStoreAccess)
			{
		    	logger.fine("Spremanje certifikata  "+alias);

		    	KeyStore tmpStore = null;
		    	try {
		    		
		    		tmpStore = KeyStore.getInstance("JKS");
		    		try {
		    			tmpStore.load(new FileInputStream(serverKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}
		    		
		    		// odredi indeks za alias: postojeći ako je isti certifikat, inače sljedeći slobodni
		    		Integer index = 0;
		    		int nextIndex =0;
		    		Enumeration<String> aliases = tmpStore.aliases();
	    			while ( aliases.hasMoreElements() ) {
	    				String certAlias = aliases.nextElement();

	    				nextIndex = 0;
	    				if ( certAlias.startsWith(alias))
	    				{
	    					if ( certAlias.lastIndexOf('#') > 0)
	        					nextIndex = Integer.parseInt(certAlias.substring(certAlias.lastIndexOf('#')+1));
	        				else
	        					nextIndex = 0;

	    					
	    					// The old certificate is read through getServerKeyStore(), not
	    					// tmpStore, while the index rule matches addPrivateKey.
	    					X509Certificate certOld = (X509Certificate)getContext().getServerKeyStore().getCertificate(certAlias);
	    					if ( certOld.getSerialNumber().equals(cert.getSerialNumber()))
	    					{
	    						index = nextIndex;
	    						break;
	    					}
	    				}
	    				
	    				if (index <= nextIndex)
	    						index = nextIndex + 1;
	    				
	    			}

    				// A trusted-certificate entry without a key. Stored under "#n", it is found by
    				// the prefix searches in getServerCertificate.
    				tmpStore.setCertificateEntry(alias+"#"+ index.toString(),cert);
    	            tmpStore.store(new FileOutputStream(serverKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri spremanju certifikata "+alias+": "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
				serverKeyStore = tmpStore;
			}
	  }
	  
	  public void removeOldCertificates()  throws AppKeyStoreException {
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			    
	        synchronized (serverKeyStoreAccess)
			{
				logger.fine("Brisanje isteklih serverskih certifikata");
				
		    	KeyStore tmpStore = null;
		    	try {
		    		
		    		tmpStore = KeyStore.getInstance("JKS");
		    		try {
		    			tmpStore.load(new FileInputStream(serverKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}

	    			Enumeration<String> aliases = tmpStore.aliases();
	    			while ( aliases.hasMoreElements() ) {
	    				String certAlias = aliases.nextElement();
	    				// Only certificates past their notAfter date are deleted; certificates
	    				// that are not yet valid are kept.
	    				X509Certificate cert = (X509Certificate)getContext().getServerKeyStore().getCertificate(certAlias);
	    				Date today = new Date(); 
	    				if ( today.after(cert.getNotAfter()))
	    				{
	    					logger.fine("Brisanje certifikata: "+certAlias);
	    					tmpStore.deleteEntry(certAlias);
	    				}
	    			}
    	            
    	            tmpStore.store(new FileOutputStream(serverKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri brisanju serverskih certifikata: "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
    	        
				// The SSL pool was built from the old stores, so it is shut down and cleared, and
				// the next getHttpsClient call rebuilds it from the pruned ones.
				try { if ( null != httpsClient ) httpsClient.getConnectionManager().shutdown(); }
				catch(Exception e) { }			
				httpsClient= null;

				serverKeyStore = tmpStore;
			}
	        
	        // A second pass does the same pruning on the client keystore under its own lock, each
	        // entry is read with the shared keystore password.
	        synchronized (keyStoreAccess)
			{
		    	KeyStore tmpStore = null;
		    	KeyStore.PrivateKeyEntry keyEntry = null;

		    	try {
		    		logger.fine("Brisanje isteklih aplikacijskih certifikata");
		    		
		    		tmpStore = KeyStore.getInstance("JKS");
		    		try {
		    			tmpStore.load(new FileInputStream(clientKeyStoreName), getKeyStorePassword().toCharArray());
		    		}
		    		catch ( Exception e ) {
		    			tmpStore.load(null, getKeyStorePassword().toCharArray());
		    		}
		    		
					Enumeration<String> enumeration = tmpStore.aliases();
					while (enumeration.hasMoreElements()) {
						String keyAlias = enumeration.nextElement();
						keyEntry = (KeyStore.PrivateKeyEntry) tmpStore.getEntry(keyAlias, new KeyStore.PasswordProtection(getContext().getKeyStorePassword().toCharArray()));
						X509Certificate keyCert = (X509Certificate)keyEntry.getCertificate();
				
	    				Date today = new Date(); 
	    				if ( today.after(keyCert.getNotAfter()))
	    				{
	    					logger.fine("Brisanje certifikata: "+keyAlias);
	    					tmpStore.deleteEntry(keyAlias);
	    				}
	    			}
	    			
    	            tmpStore.store(new FileOutputStream(clientKeyStoreName),getKeyStorePassword().toCharArray());
    	        } 
    	        catch (Exception e) {
    	        	logger.warning("Gre\u0139\u02c7ka pri brisanju aplikacijskih certifikata: "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
    	        }
		    	keyStore = tmpStore;
			}
	  }
	  
	  public void checkServerCertificates() {
	  }

	  public int getMaxPersistentConnections() {
			return persistentConnections;
	  }

	
	  public void setMaxPersistentConnections(Integer val) {
		
			synchronized (propertiesAccess)
			{
				persistentConnections = val;
			}
	  }	  
	  
	  public String getServerURL() {
		return serverUrl;
	  }
	  
	  public void setServerURL(String val) {
		
			synchronized (propertiesAccess)
			{
				serverUrl = val;
			}
	  }	
	  
	  public int getHttpPort() {
		return httpPort;
	  }
	  
	  public void setHttpPort(Integer val) {
		
			synchronized (propertiesAccess)
			{
				httpPort = val;
			}
	  }	
	  
	  public int getHttpsPort() {
			return httpsPort;
		  }
		  
	  public void setHttpsPort(Integer val) {
			
				synchronized (propertiesAccess)
				{
					httpsPort = val;
				}
	  }	
			  
	  /**
	   * Synchronized on this instance, so one Statistics object is created lazily and shared by
	   * all callers.
	   */
	  public synchronized Statistics getStatistics() {
		
			if ( null == stats)
				stats = new Statistics();
			
			return stats;
	  }
	  
	  public int getPoolSize() {
			return poolSize;
	  }
	  
	  public void setPoolSize(Integer val) {
		
			synchronized (propertiesAccess)
			{
				poolSize = val;
			}
	  }	
	  
	  public int getSSLTimeout() {
			return sslTimeout;
	  }
	  
	  public void setSSLTimeout(Integer val) {
		
			synchronized (propertiesAccess)
			{
				sslTimeout = val;
			}
	  }	
	  
	  public HttpServer startProxyServer() throws IOException  {

		    // ukoliko je već pokrenut, zaustavi ga prije ponovnog učitavanja konfiguracije
		  	if ( null != httpServer )
		  		synchronized (httpServer) {
					// Stops the running proxy so its port is free before it is bound again with
					// freshly loaded settings.
					stopProxyServer();
				}
		    
			Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
			logger.info("Pokretanje Proxy servera na portu: "+getHttpPort() );
			
			// Učitaj parametre
			loadProperties();
		    
			// Binds every interface on the configured port with a backlog of 1000. All paths go to
			// RequestHandler, run on a pool sized by proxy-pool-size.
			httpServer = HttpServer.create(new InetSocketAddress(getHttpPort()), 1000);
		    httpServer.createContext("/", new RequestHandler());
		    httpServer.setExecutor(new ProxyThreadExecutor(getPoolSize()));
		    httpServer.start();
		    
		    return httpServer;
	  }
	  
	  public void stopProxyServer() {

		// zaustavi samo ukoliko je pokrenut
		if ( null != httpServer )
			synchronized (httpServer) {
				Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
				logger.info("Zaustavljanje Proxy servera");
				// stop(0) closes the listener without waiting; shutdownNow then interrupts the
				// worker threads still running requests.
				httpServer.stop(0);
				((ThreadPoolExecutor)httpServer.getExecutor()).shutdownNow();
				httpServer = null;
				// The SSL pool is dropped together with the server, so a restart picks up changed
				// timeouts and connection limits.
				try { if ( null != httpsClient ) httpsClient.getConnectionManager().shutdown(); }
				catch(Exception e) { logger.info("Problem pri zaustavljanju Proxy servera: "+e.getMessage()); }
				httpsClient=null;
			}
	  }	  
		
	  public HttpServer startUIServer() throws Exception  {
		  
		  // ukoliko je već pokrenut, zaustavi ga prije ponovnog učitavanja konfiguracije
		if ( null != httpsServer )
			synchronized (httpsServer) {
				stopUIServer();
			}
		Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
		logger.info("Pokretanje UI servera na portu: "+getHttpsPort() );
	  	loadProperties();
	  	try {
	  		Authenticator httpsAuth = new HttpsAuthenticator("I3Fiskal - Prijava korisnika");
	  		
			// setup the socket address
			httpsServer = HttpServer.create(new InetSocketAddress(getHttpsPort()), 10);
			// HttpServer.create gives a plain HTTP listener on the configured httpsPort, with a
			// backlog of 10 and three worker threads. stopUIServer relies on this executor being a
			// ThreadPoolExecutor.
			httpsServer.setExecutor(Executors.newFixedThreadPool(3));
			httpsServer.createContext("/", new MenuHandler());

			// Logs, parameters, UI parameters and keystore management require basic auth, while
			// the menu, statistics and static resources at /js, /res, /css and /download do not.
			httpsServer.createContext("/logs", new LogsHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/param", new ParamHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/uiparam", new UIParamHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/stats", new StatsHandler());
			httpsServer.createContext("/ks", new KeyStoreHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/js", new DefaultHttpHandler());
			httpsServer.createContext("/res", new DefaultHttpHandler());
			httpsServer.createContext("/css", new DefaultHttpHandler());
			httpsServer.createContext("/download", new DefaultHttpHandler()); 
			
    		httpsServer.start();

	  	}
		catch (Exception e) {
			logger.warning("Neuspjelo pokretanje https servera: "+e.getMessage());
			// Rewraps the failure, after logging it, as a generic Exception carrying the original
			// message.
			throw new Exception(e.getMessage(), e.getCause());
		}
		
		return httpServer;
	  }
	  
	  public void stopUIServer() {

		// zaustavi samo ukoliko je pokrenut
		if ( null != httpsServer )
			synchronized (httpsServer) {
				Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
				logger.info("Zaustavljanje UI servera");
				httpsServer.stop(0);
				((ThreadPoolExecutor)httpsServer.getExecutor()).shutdownNow();				
				httpsServer = null;
			}
	  }	  
	  
	  public String getUserInfo() {
		return userInfo;
	  }
	  
	  public void setUserInfo(String val) {
		
			synchronized (propertiesAccess)
			{
				userInfo = val;
			}
	  }	 
	  
	  public String getTestOIB() {
		return testOIB;
	  }
	   
	  public String getVersion() {
		  return verzija;
	  }	  
	  
	  public Integer getDebugSSL() {
			return debugSSL;
	  }	  
	  
	  public HttpClient getHttpsClient(URL serverUrl) throws AppKeyStoreException {
		  
		  // Builds the pooled client once and caches it; later calls return it and ignore their
		  // serverUrl until a stop or prune clears the field.
		  synchronized (httpsClientAccess) {
		  
			 if ( null == httpsClient ) {
				
	        	Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy"); 
	    		logger.fine("Kreiranje connection pool-a za "+ serverUrl.toString()+" (veli\u00c4\u0164ina pool-a: "+getMaxPersistentConnections()+")");
	      		
	    		SSLSocketFactory sslFactory = null;
	    		try {
				        // The server keystore is used as the trust store only when it holds a
				        // currently valid "serverssl" certificate. Otherwise null is passed and
				        // trust is left to the factory's default. The client keystore always
				        // supplies the client certificate for mutual TLS.
				        if ( null != getServerCertificate("serverssl"))
				        	sslFactory = new SSLSocketFactory("TLSv1.2", getKeyStore(), getKeyStorePassword(), getServerKeyStore(), null, 
				        	        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				        else
				        	sslFactory = new SSLSocketFactory("TLSv1.2", getKeyStore(), getKeyStorePassword(), null, null, 
				        			 SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				}
	    		catch (Exception e) {
	    			logger.warning("Gre\u0139\u02c7ka pri kreiranju connection pool-a za " + serverUrl.toString()+": "+e.getMessage());
	            	throw new AppKeyStoreException(e.getMessage(), e.getCause());
				}

		        // The scheme is registered under the URL's own protocol and port, so requests to
		        // that URL use this SSL factory.
		        Scheme sch = new Scheme(serverUrl.getProtocol(), serverUrl.getPort(), sslFactory);

		        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
		        // At most 100 connections overall, and up to fiskal-server-persistents kept per
		        // route, which is 5 by default.
		        cm.setMaxTotal(100);
		        cm.setDefaultMaxPerRoute(getMaxPersistentConnections());
		        
		        httpsClient = new DefaultHttpClient(cm);
		        httpsClient.getConnectionManager().getSchemeRegistry().register(sch);
		        HttpParams p = httpsClient.getParams();
		        // The connect timeout is the configured value and the read timeout three times
		        // that, so the default 2000 ms gives 6000 ms.
		        HttpConnectionParams.setConnectionTimeout(p, getSSLTimeout());
		        HttpConnectionParams.setSoTimeout(p, getSSLTimeout()*3);
		        p.setParameter("http.connection.timeout", getSSLTimeout());
		        p.setParameter("http.socket.timeout", getSSLTimeout()*3);
			}
			return httpsClient;
		  }
	  }
}
