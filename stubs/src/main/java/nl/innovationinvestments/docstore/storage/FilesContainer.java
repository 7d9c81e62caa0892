// Stand-in for the maker's docstore FilesContainer, which no registry serves: a directory name,
// its files and form properties.
package nl.innovationinvestments.docstore.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesContainer {

	public String dirName;

	public List<FileContainer> files = new ArrayList<FileContainer>();

	public Map<String, String> properties = new HashMap<String, String>();
}
