/*
 * Accompanying-document request that fills in a protected code before it is signed. The code is
 * the MD5 digest, in hex, of an SHA256withRSA signature over selected document fields, made with
 * the private key found for the request's OIB. prepareRequest runs id assignment, code generation
 * and signing in that order, so the code is in the document when sign() runs. An existing
 * non-empty code is kept unchanged.
 */
package hr.taltalix.fiskal.xml;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.fiskal.AppKeyStoreException;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;

import org.w3c.dom.Node;

/**
 * Zahtjev za prateći dokument
 * 
 */
public class PrateciDokumentRequest extends SignedRequest {

	public static final String TAG = "tns:PrateciDokumentiZahtjev";
	
	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void prepareRequest() throws XmlRecordSignException {
		setRequestId();
		setProtectedCode();
		sign(); // potpiši
	}
	
	protected void setProtectedCode() throws XmlRecordSignException {

		// If ZastKodPD is absent, an empty element is created inside PrateciDokument just before
		// NakDost. When NakDost is also missing, insertBefore with a null reference appends the
		// element as the last child.
		Node kod = getDocument().getElementsByTagName("tns:ZastKodPD").item(0);
		if (kod == null) {
			Node racun = getDocument().getElementsByTagName("tns:PrateciDokument").item(0);
			if (racun != null) {
				kod = getDocument().createElement("tns:ZastKodPD");
				Node NakDost = getDocument().getElementsByTagName("tns:NakDost").item(0);
				racun.insertBefore(kod, NakDost);
			}
		}

		// Without a PrateciDokument there is nowhere to put the code, so nothing is generated. A
		// code that already has text is left as it is.
		if (kod == null)
			return;
		if (!kod.getTextContent().isEmpty())
			return;

		// tekst koji se potpisuje i kodira za zaštićenu oznaku
		String oib = getOIB();

		// The signed text concatenates, with no separators: OIB, DatVrijeme with its character at
		// index 10 replaced by a space, BrOznPD, OznPosPr, OznNapUr and IznosUkupno. Each of these
		// elements must be present, because item(0) is dereferenced directly.
		String medjurezultat = oib;
		String datumVrijeme = getDocument()
				.getElementsByTagName("tns:DatVrijeme").item(0).getTextContent();
		medjurezultat += datumVrijeme.substring(0, 10) + " "
				+ datumVrijeme.substring(11);
		medjurezultat += getDocument()
				.getElementsByTagName("tns:BrOznPD").item(0).getTextContent();
		medjurezultat += getDocument()
				.getElementsByTagName("tns:OznPosPr").item(0).getTextContent();
		medjurezultat += getDocument()
				.getElementsByTagName("tns:OznNapUr").item(0).getTextContent();
		medjurezultat += getDocument()
				.getElementsByTagName("tns:IznosUkupno").item(0).getTextContent();

		try {
			Signature strSig = Signature.getInstance("SHA256withRSA");
			// The private key is looked up by OIB. No entry means no certificate for that OIB,
			// which is reported as POGRESAN_OIB.
			KeyStore.PrivateKeyEntry keyEntry = AppContext.getContext().getPrivateKey(oib);
			if (keyEntry == null)
				throw new XmlRecordSignException(XmlRecordException.POGRESAN_OIB, "Nepoznati OIB, certifikat nije pronadjen");
			
			strSig.initSign(keyEntry.getPrivateKey());
			// getBytes() converts the text using the platform default charset.
			strSig.update(medjurezultat.getBytes());
			byte[] signed = strSig.sign();

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// MD5 reduces the signature to 16 bytes, which toHex turns into a 32-character
			// lowercase hex code stored as the element's text.
			byte[] digest = md5.digest(signed);
			
			String rezultatIspis = toHex(digest);
			kod.setTextContent(rezultatIspis);
		}catch(UnrecoverableEntryException e){
			// Key store failures map to NEISPRAVAN_KEYSTORE, invalid keys and signing errors to
			// NEISPRAVAN_CERTIFIKAT, key store lookup errors to POGRESAN_OIB and a missing
			// algorithm to INTERNA_GRESKA. Only the message and cause are passed on.
			throw new XmlRecordSignException(
					XmlRecordException.NEISPRAVAN_KEYSTORE, e.getMessage(),
					e.getCause());			
		}catch(AppKeyStoreException e){
			throw new XmlRecordSignException(
					XmlRecordException.NEISPRAVAN_KEYSTORE, e.getMessage(),
					e.getCause());			
		}catch (InvalidKeyException e) {
			throw new XmlRecordSignException(
					XmlRecordException.NEISPRAVAN_CERTIFIKAT, e.getMessage(),
					e.getCause());
		} catch (SignatureException e) {
			throw new XmlRecordSignException(
					XmlRecordException.NEISPRAVAN_CERTIFIKAT, e.getMessage(),
					e.getCause());
		} catch (KeyStoreException e) {
			throw new XmlRecordSignException(
					XmlRecordException.POGRESAN_OIB, e.getMessage(),
					e.getCause());
		} catch (NoSuchAlgorithmException e) {
			throw new XmlRecordSignException(
					XmlRecordException.INTERNA_GRESKA, e.getMessage(),
					e.getCause());
		}
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. Masking with 0xf0 and 0x0f
	 * avoids sign extension, so byte -1 gives ff and byte 10 gives 0a.
	 */
	private static String toHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (int i = 0; i < a.length; i++) {
			sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(a[i] & 0x0f, 16));
		}
		return sb.toString();
	};

	@Override
	public String toString() {
		// The log summary uses IdPoruke, DatumVrijeme, OznPosPr and BrOznRac. Each is read in its
		// own try block, so a missing element is simply left out.
		String string = getTag() + ": ";
		
		try { 
			string += getDocument().getElementsByTagName("tns:IdPoruke").item(0).getTextContent() + " / ";
		} catch (Exception e) {
		}
		try { 
			String datumVrijeme = getDocument().getElementsByTagName("tns:DatumVrijeme").item(0).getTextContent() + " / "; //$NON-NLS-1$
			string += datumVrijeme.substring(0, 10) + 
					" " + datumVrijeme.substring(11); //$NON-NLS-1$
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:OznPosPr").item(0).getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			string += getDocument().getElementsByTagName("tns:BrOznRac").item(0).getTextContent() + " /  ";
		} catch (Exception e) {
		}
		return string;
	}
}
