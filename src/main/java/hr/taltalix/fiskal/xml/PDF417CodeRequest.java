/*
 * Holds PDF417 barcode settings read from the request XML. prepareRequest copies optional elements
 * into fields, and PDF417CodeResponse reads them through the getters to render the image. The
 * request is neither given an id nor signed. Any element that is absent leaves its field at the
 * default value.
 */
package hr.taltalix.fiskal.xml;

import hr.taltalix.fiskal.pdf417.encoder.Compaction;

import org.w3c.dom.Node;

public class PDF417CodeRequest extends Request {

	public static final String TAG = "tns:PDF417CodeRequest";

	/**
	 * Defaults used when an element is missing: empty text, a 1x1 size, error correction 4, margin
	 * 30, aspect ratio 6, GIF output and byte compaction.
	 */
	private String text = "";
	private int width = 1;
	private int height = 1;
	private int errorcorrectionlevel = 4;
	private int margin = 30;
	private int aspectratio = 6;
	private String bitMapType = "gif";
	private Compaction compactionMode = Compaction.BYTE;

	@Override
	public void prepareRequest() throws XmlRecordSignException {

		// One try block covers all the reads, so the first failure stops parsing. A non-numeric
		// number makes parseInt throw, for example. Fields read before the failure keep their
		// parsed values, and every later field keeps its default. Example: a Height of abc leaves
		// BitmapType, error correction, aspect ratio, compaction and margin at their defaults,
		// while Text and Width are already set.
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

			node = getDocument().getElementsByTagName("tns:BitmapType").item(0);
			if (null != node) {
				bitMapType = node.getTextContent();
			}
			
			node = getDocument().getElementsByTagName("tns:ErrorCorrectionLevel").item(0);
			if (null != node) {
				errorcorrectionlevel = Integer.parseInt(node.getTextContent());
			}
			
			node = getDocument().getElementsByTagName("tns:AspectRatio").item(0);
			if (null != node) {
				aspectratio = Integer.parseInt(node.getTextContent());
			}
			
			node = getDocument().getElementsByTagName("tns:Compaction").item(0);
			if (null != node) {
				String str = node.getTextContent();
				// The value is matched case-insensitively. Any other value, including an empty
				// one, selects AUTO.
				if (str.equalsIgnoreCase(("TEXT")))
    				compactionMode = Compaction.TEXT;
				else if (str.equalsIgnoreCase(("BYTE")))
    				compactionMode = Compaction.BYTE;
    			else if (str.equalsIgnoreCase(("NUMERIC")))
    				compactionMode = Compaction.NUMERIC;
    			else
    				compactionMode = Compaction.AUTO;
			}
			
			node = getDocument().getElementsByTagName("tns:Margin").item(0);
			if (null != node) {
				margin = Integer.parseInt(node.getTextContent());
			}

		} catch (Exception e) {
		}
	}

	/**
	 * toString reads tns:Text straight from the document rather than from the parsed field, so it
	 * gives the same output before or after prepareRequest.
	 */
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
	
	public int getErrorcorrectionlevel() {
		return errorcorrectionlevel;
	}
	
	public int getAspectratio() {
		return aspectratio;
	}
	
	public int getMargin() {
		return margin;
	}
	
	public Compaction getCompactionMode() {
		return compactionMode;
	}

}
