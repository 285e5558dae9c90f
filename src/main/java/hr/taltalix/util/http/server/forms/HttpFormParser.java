/*
 * Reads multipart/form-data request bodies as a stream with Commons FileUpload. The constructor
 * checks the content type and adapts the HttpExchange into a RequestContext, with a limit on total
 * size. readNextPart then returns each part in turn: form fields are read fully into a ParamPart
 * using the given encoding, and files are returned as unread FilePart streams. Parts share one
 * body stream, so a file must be consumed before the next call. FileUploadException is always
 * rethrown as IOException.
 */
package hr.taltalix.util.http.server.forms;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

/**
 * Čita dijelove multipart/form-data zahtjeva redom kojim su poslani
 */
public class HttpFormParser {

	private FileItemIterator items;
	private String encoding;

	public HttpFormParser(final HttpExchange exchange, int maxSize, final String encoding) throws IOException {
		final String contentType = exchange.getRequestHeaders().getFirst("Content-type");
		// The check ignores case and accepts parameters after the type, such as a boundary.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data"))
			throw new IOException("Zahtjev nije multipart/form-data");
		this.encoding = encoding;

		FileUpload upload = new FileUpload();
		// The limit covers the whole body. Exceeding it is reported while parts are read and
		// reaches the caller as an IOException.
		upload.setSizeMax(maxSize);
		upload.setHeaderEncoding(encoding);
		try {
			items = upload.getItemIterator(new RequestContext() {
				public String getCharacterEncoding() {
					return encoding;
				}

				public String getContentType() {
					return contentType;
				}

				// -1 means the length is unknown, so the size limit is enforced as the body is
				// read rather than checked up front.
				public int getContentLength() {
					return -1;
				}

				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			});
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sljedeći dio ili null kad ih više nema
	 */
	public Part readNextPart() throws IOException {
		try {
			if (!items.hasNext())
				return null;
			FileItemStream item = items.next();
			// A field's value is read to the end here, so a ParamPart never depends on the stream
			// afterwards.
			if (item.isFormField())
				return new ParamPart(item.getFieldName(), Streams.asString(item.openStream(), encoding));
			return new FilePart(item);
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
