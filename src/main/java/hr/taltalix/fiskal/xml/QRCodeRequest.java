/*
 * Holds QR code settings read from the request XML. prepareRequest copies optional elements into
 * fields, and QRCodeResponse reads them through the getters. The request is not signed, and any
 * element that is absent keeps its default value.
 */
package hr.taltalix.fiskal.xml;

import org.w3c.dom.Node;

public class QRCodeRequest extends Request {

	public static final String TAG = "tns:QRCodeRequest";

	/**
	 * Defaults used when an element is missing: empty text, a 125x125 image, border 2 and GIF
	 * output.
	 */
	private String text = "";
	private int width = 125;
	private int height = 125;
	private int border = 2;
	private String bitMapType = "gif";

	@Override
	public void prepareRequest() throws XmlRecordSignException {

		// A single try block covers all the reads, so the first failure stops parsing. For
		// example, a non-numeric Height leaves Border and BitmapType at their defaults.
		try {
			Node node = getDocument().getElementsByTagName("tns:Text").item(0);
			if (null != node) {
				text = node.getTextContent();
			}

			node = getDocument().getElementsByTagName("tns:Width").item(0);
			if (null != node) {
				width = Integer.parseInt(node.getTextContent());
			}

			node = getDocument().getElementsByTagName("tns:Height").item(0);
			if (null != node) {
				height = Integer.parseInt(node.getTextContent());
			}

			node = getDocument().getElementsByTagName("tns:Border").item(0);
			if (null != node) {
				border = Integer.parseInt(node.getTextContent());
			}

			node = getDocument().getElementsByTagName("tns:BitmapType").item(0);
			if (null != node) {
				bitMapType = node.getTextContent();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		String string = getTag() + ": ";
		try {
			String text = getDocument().getElementsByTagName("tns:Text").item(0)
					.getTextContent();
			string += text;
		} catch (Exception e) {
		}
		return string;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	public String getText() {
		return text;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getBitMapType() {
		return bitMapType;
	}

	public int getBorder() {
		return border;
	}

}
