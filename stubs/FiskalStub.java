// Stand-in for the tax authority's fiscalisation service, to try and test the proxy here: it is
// not the real service. HTTPS that asks for a client certificate of the demo authority
// (make-certs.sh); it checks each request's XML signature and that the OIB of the signing
// certificate is the request's tns:Oib, and answers with replies signed by the demo signing
// certificate (fiskalcis). A failed check is answered with a tns:Greska (s004, s005).
// Start: java stubs/FiskalStub.java [port, default 8449] [certificate folder, default stubs/certs] [password, default demo123]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FiskalStub {

    static final String NS = "http://www.apis-it.hr/fin/2012/types/f73";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    // request -> reply; the first three carry a Jir
    static final Map<String, String> REPLIES = Map.of(
            "RacunZahtjev", "RacunOdgovor",
            "RacunPDZahtjev", "RacunPDOdgovor",
            "PrateciDokumentiZahtjev", "PrateciDokumentiOdgovor",
            "NapojnicaZahtjev", "NapojnicaOdgovor",
            "PromijeniNacPlacZahtjev", "PromijeniNacPlacOdgovor",
            "PoslovniProstorZahtjev", "PoslovniProstorOdgovor",
            "ProvjeraZahtjev", "ProvjeraOdgovor");
    static final List<String> WITH_JIR = List.of("RacunZahtjev", "RacunPDZahtjev", "PrateciDokumentiZahtjev");

    static KeyStore.PrivateKeyEntry signer;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8449;
        String dir = args.length > 1 ? args[1] : "stubs/certs";
        char[] password = (args.length > 2 ? args[2] : "demo123").toCharArray();

        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(load(dir + "/serverssl.p12", password), password);
        KeyStore authority = KeyStore.getInstance("PKCS12");
        authority.load(null, null);
        authority.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(dir + "/ca.cer")));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(authority);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        signer = (KeyStore.PrivateKeyEntry) load(dir + "/serverapp.p12", password)
                .getEntry("serverapp", new KeyStore.PasswordProtection(password));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", FiskalStub::handle);
        server.start();
        System.out.println("FiskalStub listening on https port " + port);
    }

    static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            int status = 200;
            byte[] reply;
            try {
                reply = answer(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                status = 500;
                reply = e.toString().getBytes("UTF-8");
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] answer(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Node soapBody = builder.parse(new ByteArrayInputStream(body)).getElementsByTagNameNS(SOAP, "Body").item(0);
        Element request = firstElement(soapBody);
        String name = request.getLocalName();

        Document out = builder.newDocument();
        Element envelope = out.createElementNS(SOAP, "soap:Envelope");
        out.appendChild(envelope);
        Element replyBody = add(out, envelope, SOAP, "soap:Body", null);

        if (name.equals("EchoRequest")) {
            add(out, replyBody, NS, "tns:EchoResponse", request.getTextContent());
            return serialize(out);
        }
        if (!REPLIES.containsKey(name))
            throw new IllegalArgumentException("Nepoznat zahtjev " + name);

        Element reply = add(out, replyBody, NS, "tns:" + REPLIES.get(name), null);
        // the declaration stands in the DOM, so that the signature's c14n sees it
        reply.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", NS);
        reply.setAttribute("Id", "odgovor-" + UUID.randomUUID());
        reply.setIdAttribute("Id", true);
        Element header = add(out, reply, NS, "tns:Zaglavlje", null);
        add(out, header, NS, "tns:IdPoruke", text(request, "IdPoruke"));
        add(out, header, NS, "tns:DatumVrijeme", new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(new Date()));

        String[] error = check(request);
        if (error == null && name.equals("ProvjeraZahtjev"))
            error = new String[] {"v100", "Provjera je uspje\u0161na"};
        if (error != null) {
            Element greska = add(out, add(out, reply, NS, "tns:Greske", null), NS, "tns:Greska", null);
            add(out, greska, NS, "tns:SifraGreske", error[0]);
            add(out, greska, NS, "tns:PorukaGreske", error[1]);
        } else if (WITH_JIR.contains(name))
            add(out, reply, NS, "tns:Jir", UUID.randomUUID().toString());
        sign(reply);
        return serialize(out);
    }

    /** The request's signature, checked with the certificate of its KeyInfo, and its OIB; null when both hold. */
    static String[] check(Element request) throws Exception {
        Node signature = request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        Node certificate = request.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
        if (signature == null || certificate == null)
            return new String[] {"s004", "Neispravan digitalni potpis"};
        // The certificate is read from the request's own KeyInfo and used only to check the
        // signature and the OIB. Nothing here checks it against the demo authority or its validity
        // dates, so any self-made certificate passes. The real service accepts only certificates
        // issued by its recognised authority.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate.getTextContent())));
        if (request.hasAttribute("Id"))
            request.setIdAttribute("Id", true);
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
        // the proxy signs with RSA-SHA1, which secure validation refuses
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context))
            return new String[] {"s004", "Neispravan digitalni potpis"};

        String subject = cert.getSubjectX500Principal().getName();
        int at = subject.indexOf("HR");
        String oib = at < 0 || subject.length() < at + 13 ? "" : subject.substring(at + 2, at + 13);
        if (!oib.equals(text(request, "Oib")))
            return new String[] {"s005", "OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata"};
        return null;
    }

    /** Enveloped signature of the reply: exclusive c14n, RSA-SHA256 and SHA-256, the signing certificate in KeyInfo. */
    static void sign(Element reply) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + reply.getAttribute("Id"),
                factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        factory.newXMLSignature(signedInfo,
                keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(signer.getCertificate())))))
                .sign(new DOMSignContext(signer.getPrivateKey(), reply));
    }

    static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                return (Element) node;
        throw new IllegalArgumentException("Prazno SOAP tijelo");
    }

    static String text(Element parent, String localName) {
        Node node = parent.getElementsByTagNameNS(NS, localName).item(0);
        return node == null ? "" : node.getTextContent();
    }

    static Element add(Document doc, Element parent, String ns, String name, String text) {
        Element element = doc.createElementNS(ns, name);
        if (text != null)
            element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    static byte[] serialize(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString().getBytes("UTF-8");
    }
}
