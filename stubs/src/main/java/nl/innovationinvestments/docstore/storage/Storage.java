// Stand-in for the maker's docstore storage interface, which no registry serves.
package nl.innovationinvestments.docstore.storage;

import java.io.IOException;

public interface Storage {

	FilesContainer select(FilesContainer pFilesContainer) throws IOException;
}
