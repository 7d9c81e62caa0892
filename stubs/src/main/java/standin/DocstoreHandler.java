// Stand-in for the Ventureplan docstore at DOCSTORE_BASE, which can't be had here: GET serves the
// file at the path under the data folder; a multipart POST stores its file part in the folder
// that its URL part names.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

public class DocstoreHandler implements HttpHandler {

	private final File iData;

	DocstoreHandler(File pData) {
		iData = pData;
	}

	public void handle(HttpExchange pExchange) throws IOException {
		if ("POST".equals(pExchange.getRequestMethod())) {
			upload(pExchange);
			return;
		}
		File lFile = file(pExchange.getRequestURI().getPath().substring("/docstore".length()));
		if (lFile == null || !lFile.isFile()) {
			StandInServer.send(pExchange, 404, "not found");
			return;
		}
		StandInServer.send(pExchange, 200, "application/octet-stream", Files.readAllBytes(lFile.toPath()));
	}

	/**
	 * The file at a path under the data folder, or null for a path that leaves it.
	 */
	private File file(String pPath) throws IOException {
		File lFile = new File(iData, pPath).getCanonicalFile();
		return lFile.toPath().startsWith(iData.getCanonicalFile().toPath()) ? lFile : null;
	}

	private void upload(HttpExchange pExchange) throws IOException {
		File lDir = null;
		try {
			FileItemIterator lItems = new FileUpload().getItemIterator(new RequestContext() {
				public String getCharacterEncoding() {
					return "UTF-8";
				}

				public String getContentType() {
					return pExchange.getRequestHeaders().getFirst("Content-Type");
				}

				public int getContentLength() {
					String lLength = pExchange.getRequestHeaders().getFirst("Content-Length");
					return lLength == null ? -1 : Integer.parseInt(lLength);
				}

				public InputStream getInputStream() {
					return pExchange.getRequestBody();
				}
			});
			// DocStore sends the URL part before the file part.
			while (lItems.hasNext()) {
				FileItemStream lItem = lItems.next();
				if (lItem.isFormField() && "URL".equals(lItem.getFieldName())) {
					lDir = file(Streams.asString(lItem.openStream(), "UTF-8"));
				} else if (!lItem.isFormField() && lDir != null) {
					lDir.mkdirs();
					try (InputStream lIn = lItem.openStream()) {
						Files.copy(lIn, new File(lDir, new File(lItem.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					StandInServer.send(pExchange, 200, "stored");
					return;
				}
			}
		} catch (FileUploadException e) {
			StandInServer.send(pExchange, 400, e.getMessage());
			return;
		}
		StandInServer.send(pExchange, 400, "URL and file expected");
	}
}
