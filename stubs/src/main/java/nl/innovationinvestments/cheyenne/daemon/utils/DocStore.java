// Stand-in for the maker's DocStore client, which no registry serves: Store posts the parts as
// multipart to DOCSTORE_BASE + url, under the given session.
package nl.innovationinvestments.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public class DocStore {

	private final String iSession;

	public DocStore(String pSession) {
		iSession = pSession;
	}

	public void Store(File pFile, String pName, Part[] pParts, String pUrl) throws IOException {
		PostMethod lPost = new PostMethod(ConfigurationProperties.get().get("DOCSTORE_BASE") + pUrl);
		lPost.setRequestHeader("Cookie", "JSESSIONID=" + iSession);
		lPost.setRequestEntity(new MultipartRequestEntity(pParts, lPost.getParams()));
		try {
			int lStatus = new HttpClient().executeMethod(lPost);
			if (lStatus / 100 != 2) {
				throw new IOException("Storing " + pName + " failed: " + lPost.getStatusLine());
			}
		} finally {
			lPost.releaseConnection();
		}
	}
}
