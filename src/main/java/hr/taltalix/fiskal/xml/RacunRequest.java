/*
 * Prepares an invoice request for sending: it assigns a request id, fills in the protected code
 * when the document lacks one, and then signs the request. The code is built from the OIB and
 * several invoice fields. That text is signed with the OIB's private key taken from the
 * application context. The signature is reduced with MD5 and written as lowercase hex into
 * tns:ZastKod.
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
 * Računski zahtjev
 * 
 */
public class RacunRequest extends SignedRequest {

	/**
	 * Taj element
	 */
	public static final String TAG = "tns:RacunZahtjev";

	@Override
	public String getTag() {
		return RacunRequest.TAG;
	}
	
	@Override
	public void prepareRequest() throws XmlRecordSignException {
		// Order matters: the protected code is written into the document before sign() is called,
		// so the signing step sees the finished invoice.
		setRequestId();
		setProtectedCode();
		sign();
	}

	/**
	 * Postaviti zaštitni kod ukoliko je prazan
	 * @throws XmlRecordSignException 
	 */
	protected void setProtectedCode() throws XmlRecordSignException {
		// A missing tns:ZastKod is created inside tns:Racun ahead of tns:NakDost; if tns:NakDost
		// is absent, insertBefore with a null reference appends it as the last child.
		Node kod = this.getDocument().getElementsByTagName(
				"tns:ZastKod").item(0);
		if (kod == null)
		{
			Node racun = this.getDocument().getElementsByTagName(
					"tns:Racun").item(0);
			if (racun != null)
			{
				kod = getDocument().createElement("tns:ZastKod");
				Node NakDost = getDocument().getElementsByTagName(
						"tns:NakDost").item(0);
				racun.insertBefore(kod, NakDost);
			}
		}
		// Without a tns:Racun there is nowhere to put the code, and a non-empty code already in
		// the request is kept as supplied.
		if (kod == null)
			return;
		if (!kod.getTextContent().isEmpty())
			return;
		String oib = this.getOIB();
		// The signed text is a plain concatenation with no separators: OIB, date-time, then the
		// texts of tns:BrOznRac, tns:OznPosPr, tns:OznNapUr and tns:IznosUkupno, in that order;
		// any change of order or format changes every code.
		String medjurezultat = oib;
		// datum i vrijeme
		String datumVrijeme = this.getDocument().getElementsByTagName(
				"tns:DatVrijeme").item(0)
				.getTextContent();
		// The character at index 10 is replaced by a space, so text shaped like
		// dd.MM.yyyyTHH:mm:ss becomes dd.MM.yyyy HH:mm:ss.
		medjurezultat += datumVrijeme.substring(0, 10) + " "
				+ datumVrijeme.substring(11);
		// oznaka racuna
		medjurezultat += this.getDocument().getElementsByTagName(
				"tns:BrOznRac").item(0)
				.getTextContent();
		// oznaka prostora
		medjurezultat += this.getDocument().getElementsByTagName(
				"tns:OznPosPr").item(0)
				.getTextContent();
		// oznaka uredjaja
		medjurezultat += this.getDocument().getElementsByTagName(
				"tns:OznNapUr").item(0)
				.getTextContent();
		// ukupan iznos
		medjurezultat += this.getDocument().getElementsByTagName(
				"tns:IznosUkupno").item(0)
				.getTextContent();
		try {
			Signature strSig = Signature.getInstance("SHA256withRSA");
			KeyStore.PrivateKeyEntry keyEntry = AppContext.getContext().getPrivateKey(oib);
			// An OIB with no key entry is reported as POGRESAN_OIB instead of reaching initSign
			// with a null key.
			if (keyEntry == null)
				throw new XmlRecordSignException(XmlRecordException.POGRESAN_OIB,
						"Nepoznati OIB, certifikat nije pronadjen");
			strSig.initSign(keyEntry.getPrivateKey());
			strSig.update(medjurezultat.getBytes());
			byte[] signed = strSig.sign();
			// The RSA signature is hashed again with MD5, so the stored code is 16 bytes, that is
			// 32 hex characters, whatever the key size.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(signed);
			String rezultatIspis = toHex(digest);
			kod.setTextContent(rezultatIspis);
		} catch (UnrecoverableEntryException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_KEYSTORE,
					e.getMessage(), e.getCause());
		} catch (AppKeyStoreException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_KEYSTORE,
					e.getMessage(), e.getCause());
		} catch (InvalidKeyException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_CERTIFIKAT,
					e.getMessage(), e.getCause());
		} catch (SignatureException e) {
			throw new XmlRecordSignException(XmlRecordException.NEISPRAVAN_CERTIFIKAT,
					e.getMessage(), e.getCause());
		} catch (KeyStoreException e) {
			throw new XmlRecordSignException(XmlRecordException.POGRESAN_OIB,
					e.getMessage(), e.getCause());
		} catch (NoSuchAlgorithmException e) {
			throw new XmlRecordSignException(XmlRecordException.INTERNA_GRESKA,
					e.getMessage(), e.getCause());
		}
	}

	/**
	 * Za dobivanje zažtitnog koda
	 * 
	 * @param bytes
	 * @return hex
	 */
	private static String toHex(byte[] bytes) {
		// Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf0 before
		// shifting stops a negative byte from sign-extending, so byte 0xA3 gives "a3".
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Each field is read in its own try block, so a missing element only drops its part
		// instead of failing the whole log line.
		String string = getTag() + ": ";
		try {
			string += this.getDocument().getElementsByTagName(
					"tns:IdPoruke").item(0)
					.getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			String datumVrijeme = this.getDocument().getElementsByTagName(
					"tns:DatumVrijeme")
					.item(0).getTextContent() + " / ";
			string += datumVrijeme.substring(0, 10) + " "
					+ datumVrijeme.substring(11);
		} catch (Exception e) {
		}
		try {
			string += this.getDocument().getElementsByTagName(
					"tns:OznPosPr").item(0)
					.getTextContent() + " / ";
		} catch (Exception e) {
		}
		try {
			string += this.getDocument().getElementsByTagName(
					"tns:BrOznRac").item(0)
					.getTextContent() + " /  ";
		} catch (Exception e) {
		}
		return string;
	}

}
