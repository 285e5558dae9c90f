/*
 * Draws a PDF417 barcode into a ZXing BitMatrix. Hints may set the margin, the error correction
 * level and the compaction mode, and ZXing's PDF417 encoder builds the module grid from the text.
 * The grid is scaled by a whole factor that fits the requested width and height, then a margin is
 * added on every side. Each row is taller than a module is wide by aspectRatio, and setAspectRatio
 * must be called before encode to take effect.
 */
package hr.taltalix.fiskal.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.PDF417;

import hr.taltalix.fiskal.pdf417.encoder.Compaction;

import java.util.Map;

/**
 * PDF417 barkod kao BitMatrix, nad ZXing PDF417 encoderom.
 * Visina modula je aspectRatio puta njegova širina; slika se uvećava cijelim
 * faktorom do zadane širine i visine, uz marginu oko koda.
 */
public class PDF417Writer implements Writer {

	/**
	 * Rows are this many times taller than a module is wide; a value below 1 is treated as 1 when
	 * the grid is built.
	 */
	private int aspectRatio = 3;

	public void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		return encode(contents, format, width, height, null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, ?> hints) throws WriterException {
		if (format != BarcodeFormat.PDF_417)
			throw new IllegalArgumentException("Podr\u017ean je samo PDF_417, a ne " + format);

		// Defaults when no hint is given: a 30-pixel margin and error correction level 2. Hint
		// values are read through toString, so both Integer and String work, and non-numeric text
		// throws NumberFormatException.
		int margin = 30;
		int errorCorrection = 2;
		PDF417 encoder = new PDF417();
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.MARGIN))
				margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION))
				errorCorrection = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			// The compaction hint must be this package's Compaction enum because of the cast. It
			// is mapped to ZXing's enum by constant name, so the two enums need matching names.
			if (hints.containsKey(EncodeHintType.PDF417_COMPACTION))
				encoder.setCompaction(com.google.zxing.pdf417.encoder.Compaction
						.valueOf(((Compaction) hints.get(EncodeHintType.PDF417_COMPACTION)).name()));
		}
		encoder.generateBarcodeLogic(contents, errorCorrection);

		// moduli: redak po redak, visina modula aspectRatio
		byte[][] modules = encoder.getBarcodeMatrix().getScaledMatrix(1, Math.max(1, aspectRatio));
		int rows = modules.length;
		int cols = modules[0].length;
		// Example: a 300×100 box and a grid of 120 columns by 36 rows gives min(2, 2) = 2. A grid
		// larger than the box still gets scale 1, so the result can exceed the requested size.
		int scale = Math.max(1, Math.min(width / cols, height / rows));

		// The margin is added on top of the scaled grid: 120 columns at scale 2 with a margin of
		// 30 give a width of 300.
		BitMatrix matrix = new BitMatrix(cols * scale + 2 * margin, rows * scale + 2 * margin);
		for (int y = 0; y < rows; y++) {
			// getScaledMatrix vraća retke od zadnjeg prema prvom
			byte[] row = modules[rows - 1 - y];
			// Each dark module fills a scale×scale square offset by the margin; light modules stay
			// unset.
			for (int x = 0; x < cols; x++)
				if (row[x] == 1)
					matrix.setRegion(margin + x * scale, margin + y * scale, scale, scale);
		}
		return matrix;
	}
}
