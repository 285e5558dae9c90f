/*
 * Exception that carries a string error code alongside the usual message and optional cause, so
 * callers can branch on getErrorCode. The code values are public static strings grouped by prefix
 * range, such as i00x for keys and identifiers, i01x for requests and i02x for responses.
 * getXmlError only creates an empty DOM document.
 */
package hr.taltalix.fiskal.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlRecordException extends Exception {
	
	private static final long serialVersionUID = 5917995271278450750L;

    /**
     * Set by both constructors and returned as given by getErrorCode.
     */
    private String  sifraGreske = null;

    public static String POGRESAN_POREZNI_BROJ="i001";
    public static String NEISPRAVAN_KEYSTORE="i002";
    public static String NEISPRAVAN_CERTIFIKAT="i003";
    public static String POGRESAN_OIB="i004";
    
    public static String NEISPRAVAN_ZAHTJEV="i010";
    public static String NEUSPJELO_CITANJE_ZAHTJEVA="i011";
    
    public static String NEISPRAVAN_ODGOVOR="i020";
    public static String NEUSPJELO_CITANJE_ODGOVORA="i021";
    public static String NEISPRAVAN_POTPIS_ODGOVORA="i022";
    
    public static String NEUSPJELO_SLANJE_ZAHTJEVA="i090";
    public static String INTERNA_GRESKA="i999";
    
    /**
     * Builds a fresh, namespace-aware, empty Document without using this exception's code or
     * message. Returns null if the builder cannot be configured.
     */
    public Document getXmlError(){

    	Document doc=null;
		//Factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db;
        try {
			db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException e) {
			doc=null;
		}
    	return doc;
    }

    /**
     * The code is stored alongside the message and the chained cause.
     */
    public XmlRecordException(String sifra,String message, Throwable cause) {
        super( message, cause );
        this.sifraGreske=sifra;
    }


    public XmlRecordException(String sifra,String string) {
        super(string);
        this.sifraGreske=sifra;
	}
    
    public String getErrorCode() {
        return sifraGreske;
    }

    

}
