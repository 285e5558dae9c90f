/*
 * Wraps one streamed upload item without reading it. writeTo opens the item's stream and copies it
 * into the given file, replacing earlier content; the third argument to Streams.copy closes the
 * file stream once copying ends.
 */
package hr.taltalix.util.http.server.forms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.util.Streams;

/**
 * Poslana datoteka; sadržaj se može zapisati dok se ne pročita sljedeći dio
 */
public class FilePart extends Part {

	private FileItemStream item;

	FilePart(FileItemStream item) {
		super(item.getFieldName());
		this.item = item;
	}

	public String getFileName() {
		return item.getName();
	}

	public void writeTo(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			Streams.copy(item.openStream(), out, true);
		}
	}

	@Override
	public boolean isFile() {
		return true;
	}
}
