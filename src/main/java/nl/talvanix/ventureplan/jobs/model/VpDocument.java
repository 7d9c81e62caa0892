/*
 * Carries the identifying columns of one stored document and builds the URL that streams its file.
 * The fields are filled through setters; getFileStream reads docstoreLoc, docId and the session id
 * at call time, and reads DOCSTORE_BASE from configuration on each call.
 */
package nl.talvanix.ventureplan.jobs.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import nl.knowledgeplaza.util.ConfigurationProperties;

/**
 * A document row of Documenten.GetDocument. The file itself is read from the docstore under the
 * session that is set on it.
 */
public class VpDocument {

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	private Integer iDocId = null;

	private Integer iCurrentVersionId = null;

	private String iDocName = null;

	private String iDocstoreLoc = null;

	private String iSessionId = null;

	public Integer getDocId() {
		return iDocId;
	}

	public void setDocId(Integer pDocId) {
		iDocId = pDocId;
	}

	public Integer getCurrentVersionId() {
		return iCurrentVersionId;
	}

	public void setCurrentVersionId(Integer pCurrentVersionId) {
		iCurrentVersionId = pCurrentVersionId;
	}

	public String getDocName() {
		return iDocName;
	}

	public void setDocName(String pDocName) {
		iDocName = pDocName;
	}

	public String getDocstoreLoc() {
		return iDocstoreLoc;
	}

	public void setDocstoreLoc(String pDocstoreLoc) {
		iDocstoreLoc = pDocstoreLoc;
	}

	public void setSessionId(String pSessionId) {
		iSessionId = pSessionId;
	}

	/**
	 * Opens DOCSTORE_BASE + docstore_loc + "?P_DOC_ID=" + doc id + "&sid=" + session id.
	 */
	public InputStream getFileStream() throws IOException {
		// The parts are joined by plain concatenation without encoding; for example a base ending
		// in "/store", location "/get", doc id 7 and session "s1" give
		// ".../store/get?P_DOC_ID=7&sid=s1".
		String lUrl = ConfigurationProperties.get().get("DOCSTORE_BASE") + iDocstoreLoc
				+ "?P_DOC_ID=" + iDocId + "&sid=" + iSessionId;
		// The caller owns the returned stream and has to close it; how it is opened depends on the
		// URL scheme in DOCSTORE_BASE.
		return new URL(lUrl).openStream();
	}

	@Override
	public String toString() {
		// The session id is left out of this text.
		return "VpDocument [docId=" + iDocId + ", currentVersionId=" + iCurrentVersionId + ", docName=" + iDocName
				+ ", docstoreLoc=" + iDocstoreLoc + "]";
	}
}
