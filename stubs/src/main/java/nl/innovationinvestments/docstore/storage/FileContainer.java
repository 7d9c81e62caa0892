// Stand-in for the maker's docstore FileContainer, which no registry serves: one file of a
// FilesContainer.
package nl.innovationinvestments.docstore.storage;

import java.io.InputStream;

public class FileContainer {

	public InputStream inputStream;

	public String name;

	public String contentType;

	public long size;

	public String fieldname;

	public String localPathName;
}
