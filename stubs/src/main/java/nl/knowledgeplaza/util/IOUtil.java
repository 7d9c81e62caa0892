// Stand-in for the maker's IOUtil, which no registry serves.
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtil {

	public static String toString(InputStream pStream) throws IOException {
		if (pStream == null) {
			throw new IOException("no stream");
		}
		try (InputStream lStream = pStream) {
			return new String(lStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
