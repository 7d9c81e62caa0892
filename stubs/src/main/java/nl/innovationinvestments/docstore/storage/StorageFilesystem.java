// Stand-in for the maker's file system docstore storage, which no registry serves: select opens
// dirName + file name under <storageId>.basedir of the configuration in force.
package nl.innovationinvestments.docstore.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class StorageFilesystem implements Storage {

	private final String iBaseDir;

	public StorageFilesystem(String pStorageId) {
		iBaseDir = ConfigurationProperties.get().get(pStorageId + ".basedir");
	}

	public FilesContainer select(FilesContainer pFilesContainer) throws IOException {
		FilesContainer lRetVal = new FilesContainer();
		lRetVal.dirName = pFilesContainer.dirName;
		for (FileContainer lRequested : pFilesContainer.files) {
			File lFile = new File(new File(iBaseDir, pFilesContainer.dirName), lRequested.name);
			FileContainer lFound = new FileContainer();
			lFound.name = lRequested.name;
			lFound.inputStream = new FileInputStream(lFile);
			lFound.size = lFile.length();
			lFound.localPathName = lFile.getAbsolutePath();
			lRetVal.files.add(lFound);
		}
		return lRetVal;
	}
}
