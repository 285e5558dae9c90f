package hr.taltalix.fiskal.soapssl;

import hr.taltalix.fiskal.xml.Request;

/**
 * Generira SOAP poruku na temelju ulazne poruke tipa <code>Request</code>
 *
 */
public class SoapMessage {

    /**
     * Tekst SOAP poruke u obliku niza znakova
     */
    private String message = null;

    /**
     * Kreira kontejner (prostor) za SOAP poruku
     */
    public SoapMessage() {
        message = null;
    }

    /**
     * Kreira SOAP poruku na temelju primljenog <code>Request</code> obljeka
     * @param request Request za koji se generira SOAP poruka
     */
    public SoapMessage(Request request) {
        setMessage(request);
    }

    /**
     * Kreira SOAP poruku na temelju primljenog <code>Request</code> obljeka
     * @param request Request za koji se generira SOAP poruka
     */
    public void setMessage(Request request) {
        String req = request.getString();
        message = req.substring(0, req.indexOf("?>") + 2) + "\r" + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soapenv:Body>" + req.substring(req.indexOf("?>") + 2) + "</soapenv:Body>" + "</soapenv:Envelope>";
    }

    /**
     * Vraća XML sadržaj tijela SOAP poruke
     * @return              XML sadržaj SOAP poruke
     */
    public String getMessage() {
        return message.substring(message.indexOf("<soap:Body>") + 11, message.indexOf("</soap:Body>"));
    }

    /**
     * Postavlja tekst SOAP poruke
     * @param soapMessage    tekst SOAP poruke
     */
    public void setSoapMessage(String soapMessage) {
        message = soapMessage;
    }

    /**
     * Vraća XML sadržaj SOAP poruke
     * @return              XML sadržaj SOAP poruke
     */
    public String getSoapMessage() {
        return message;
    }

}
