/*
 * Signs a request's XML document with an enveloped XML signature. sign() first marks the element
 * named by getReferenceName() with the Id "idReference". It then looks up the private key entry
 * whose alias is the document's tns:Oib value, builds a reference to the marked element, and
 * appends the signature under the document root. setRequestId() fills tns:IdPoruke with a random
 * UUID when it is empty. getOIB() may overwrite tns:Oib with a configured test value, and sign()
 * calls it before the signature is computed, so the test value is already in the document when it
 * is signed.
 */
package hr.taltalix.fiskal.xml;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.fiskal.AppKeyStoreException;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Poruka koja se mora potpisati
 * 
 * 
 */
public abstract class SignedRequest extends Request {

	/**
	 * Potpisivanje poruke xml potpisom.
	 * 
	 * @throws XmlRecordSignException
	 *             - greska
	 */
	protected void sign() throws XmlRecordSignException {

		// Done first so the element carries a registered ID before the reference "#idReference" is
		// built and then dereferenced during signing.
		String idZaglavlja = getReferenceId();

		try {
			// The signature provider class name comes from the jsr105Provider system property,
			// falling back to the given default, and the class is created reflectively; lookup or
			// instantiation failures land in the first three catch blocks.
			String providerName = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider) Class.forName(providerName).newInstance());

			// getOIB() both returns the key alias and, when a test OIB is configured, writes that
			// value into tns:Oib.
			String keyName = getOIB();
			KeyStore.PrivateKeyEntry keyEntry = AppContext.getContext().getPrivateKey(keyName);
			// A null entry means no key is stored under that OIB, and it is reported as
			// POGRESAN_OIB rather than as a generic failure.
			if (keyEntry == null)
				throw new XmlRecordSignException(
						XmlRecordException.POGRESAN_OIB,
						"Nepoznati OIB, certifikat nije pronadjen");

			// The transforms apply in list order: the enveloped transform removes the signature
			// element itself from the digested content, then exclusive canonicalization normalises
			// the remaining XML.
			List transforms = new ArrayList();

			transforms.add(fac
					.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
							(TransformParameterSpec) null));
			transforms.add(fac.newCanonicalizationMethod(
					"http://www.w3.org/2001/10/xml-exc-c14n#",
					(C14NMethodParameterSpec) null));

			// The reference is a same-document URI, e.g. "#idReference", digested with SHA-1, with
			// type and id left null.
			Reference ref = fac
					.newReference(
							"#"
									+ idZaglavlja,
							fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1",
									null), transforms,
							null, null);

			// create the SignedInfo
			SignedInfo si = fac
					.newSignedInfo(
							fac
									.newCanonicalizationMethod(
											"http://www.w3.org/2001/10/xml-exc-c14n#",
											(C14NMethodParameterSpec) null),
							fac.newSignatureMethod(
									"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
									null), Collections
									.singletonList(ref));

			// The certificate goes into KeyInfo both in full and as issuer name plus serial
			// number, so a verifier can match it either way.
			X509Certificate cert = (X509Certificate) keyEntry.getCertificate();

			// create the KeyInfo containing the X509Data.
			KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
			List x509Content = new ArrayList();
			X509IssuerSerial issuer = keyInfoFactory.newX509IssuerSerial(
					cert.getIssuerX500Principal().getName(), cert
							.getSerialNumber());
			x509Content.add(cert);
			x509Content.add(issuer);
			X509Data xd = keyInfoFactory.newX509Data(x509Content);
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections
					.singletonList(xd));

			// Create the XMLSignature (but don't sign it yet).
			XMLSignature signature = fac.newXMLSignature(si, keyInfo);

			// Create a DOMSignContext and specify the RSA PrivateKey and
			// location of the resulting XMLSignature's parent element
			DOMSignContext dsc = new DOMSignContext(keyEntry.getPrivateKey(),
					this.getDocument().getDocumentElement());

			// Marshal, generate (and sign) the enveloped signature.
			signature.sign(dsc);
			return;

		} catch (InstantiationException e) {
			// Each checked exception is rewrapped with a category. Reflection, key-recovery, app
			// keystore, marshalling and algorithm-parameter failures become INTERNA_GRESKA;
			// algorithm and signature failures become NEISPRAVAN_CERTIFIKAT; keystore failures
			// become NEISPRAVAN_KEYSTORE. The cause passed on is the caught exception's own cause.
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (ClassNotFoundException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (NoSuchAlgorithmException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_CERTIFIKAT, e
					.getMessage(), e.getCause());
		} catch (UnrecoverableEntryException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (KeyStoreException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_KEYSTORE, e
					.getMessage(), e.getCause());
		} catch (AppKeyStoreException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (MarshalException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		} catch (XMLSignatureException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_CERTIFIKAT, e
					.getMessage(), e.getCause());
		} catch (InvalidAlgorithmParameterException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA, e
					.getMessage(), e.getCause());
		}
	}

	/**
	 * Postavlja id poruke
	 */
	protected void setRequestId() {
		// Only the first tns:IdPoruke in the document is considered.
		Node uuid = getDocument().getElementsByTagName("tns:IdPoruke").item(0);
		// When that element is absent, a new tns:IdPoruke is inserted as the first child of the
		// first tns:Zaglavlje.
		if (uuid == null) {
			Node zaglavlje = getDocument().getElementsByTagName("tns:Zaglavlje")
					.item(0);
			if (zaglavlje != null) {
				uuid = getDocument().createElement("tns:IdPoruke");
				zaglavlje.insertBefore(uuid, zaglavlje.getFirstChild());
			}
		}
		// An existing non-empty id is kept, so calling this again leaves the message id unchanged.
		if (uuid.getTextContent().isEmpty())
			uuid.setTextContent(UUID.randomUUID().toString());
	}

	/**
	 * Vraca oib u zahtjevu
	 */
	public String getOIB() {

		// A non-empty test OIB replaces the text of the first tns:Oib. When the test OIB is null
		// or empty, the document's own value stays and is what gets returned.
		String testOIB = AppContext.getContext().getTestOIB();

		Node oib = getDocument().getElementsByTagName("tns:Oib").item(0);

		if (testOIB != null && testOIB.length() > 0)
			oib.setTextContent(testOIB);

		return oib.getTextContent();
	}

	/**
	 * Vraca putanju u XML do elementa za koji se radi potpis
	 */
	protected String getReferenceName() {
		return getTag();
	}

	/**
	 * Always returns the fixed id "idReference" and marks only the first element with the
	 * reference name. setIdAttribute registers the attribute as a DOM ID so the signature
	 * reference can resolve to this element.
	 */
	private String getReferenceId() {
		Element zaglavlje = (Element) getDocument().getElementsByTagName(getReferenceName())
				.item(0);
		zaglavlje.setAttribute("Id", "idReference");
		zaglavlje.setIdAttribute("Id", true);
		return "idReference";
	}
}
