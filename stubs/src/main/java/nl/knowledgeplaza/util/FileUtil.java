// Stand-in for the maker's FileUtil, which no registry serves.
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class FileUtil {

	/**
	 * "a/b/f.docx" gives "f.docx".
	 */
	public static String removePath(String pPath, char pSeparator) {
		return pPath.substring(pPath.lastIndexOf(pSeparator) + 1);
	}

	/**
	 * "f.docx" gives "f"; a name without extension comes back as is.
	 */
	public static String stripExtention(String pName) {
		int lDot = pName.lastIndexOf('.');
		return lDot < 0 ? pName : pName.substring(0, lDot);
	}

	/**
	 * "a/b/f.docx" gives "a/b"; a name without separator gives "".
	 */
	public static String getPath(String pPath, char pSeparator) {
		int lSep = pPath.lastIndexOf(pSeparator);
		return lSep < 0 ? "" : pPath.substring(0, lSep);
	}

	public static void copyURLToFile(URL pUrl, File pFile) throws IOException {
		org.apache.commons.io.FileUtils.copyURLToFile(pUrl, pFile);
	}
}
