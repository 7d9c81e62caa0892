/*
 * Checks ListDiffDocstore of dataset Documents against a FileSystem docstore built in a temporary
 * folder: three files under store/12/v1 and store/13, and four vp_document rows, three pointing at
 * those files and one at a path with no file. Each run writes resultFile with one line per file
 * plus a .properties line for each file and each folder, in lexical order. With doc_id 1 the
 * listed files are b.pdf and c.docx, and with org_id 5 they are a.pdf and c.docx.
 */
package nl.talvanix.ventureplan.jobs.export;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.talvanix.ventureplan.jobs.TestSupport;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListDiffDocstoreTest {

	@TempDir
	Path iDir;

	private Operation iOperation;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.install();
		Path lBase = iDir.resolve("store");
		Files.createDirectories(lBase.resolve("12/v1"));
		Files.createDirectories(lBase.resolve("13"));
		Files.writeString(lBase.resolve("12/v1/a.pdf"), "a");
		Files.writeString(lBase.resolve("12/v1/b.pdf"), "b");
		Files.writeString(lBase.resolve("13/c.docx"), "c");
		Files.writeString(iDir.resolve("docstore.properties"), "docstore.type=FileSystem\ndocstore.basedir=" + lBase + "\n");
		// The row with /missing/x.pdf has no file in the store and appears in no expected list.
		sql("insert into vp_document (org_id, docstore_loc) values (5, '/12/v1/a.pdf'), (5, '/missing/x.pdf'), "
				+ "(6, '/12/v1/b.pdf'), (5, '/13/c.docx')");

		iOperation = dataset("Documents").getOperation("ListDiffDocstore");
		iOperation.setParameter("base", "docstore");
		iOperation.setParameter("docstoreConfig", iDir.resolve("docstore.properties").toString());
		iOperation.setParameter("resultFile", iDir.resolve("diff.txt").toString());
	}

	@Test
	void listsEachNewFileAndItsFoldersOnce() throws Exception {
		iOperation.setParameter("doc_id", "1");
		iOperation.executeAsValueList();

		assertEquals(List.of("12.properties", "12/v1.properties", "12/v1/b.pdf", "12/v1/b.pdf.properties",
				"13.properties", "13/c.docx", "13/c.docx.properties"), Files.readAllLines(iDir.resolve("diff.txt")));
	}

	@Test
	void orgIdWinsOverDocId() throws Exception {
		iOperation.setParameter("doc_id", "3");
		// With both set, the result holds the files of organisation 5 rather than the selection of
		// doc_id 3.
		iOperation.setParameter("org_id", "5");
		iOperation.executeAsValueList();

		assertEquals(List.of("12.properties", "12/v1.properties", "12/v1/a.pdf", "12/v1/a.pdf.properties",
				"13.properties", "13/c.docx", "13/c.docx.properties"), Files.readAllLines(iDir.resolve("diff.txt")));
	}

	@Test
	void theFilesOfTheStorageAreClosed() throws Exception {
		// The cast needs a Unix-like platform, whose MXBean reports open file descriptors.
		UnixOperatingSystemMXBean lSystem = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		iOperation.setParameter("org_id", "5");
		iOperation.executeAsValueList();
		// The count is taken after a first run so one-time setup is excluded, and a second
		// identical run has to leave it unchanged.
		long lOpen = lSystem.getOpenFileDescriptorCount();
		iOperation.executeAsValueList();

		assertEquals(lOpen, lSystem.getOpenFileDescriptorCount());
	}

	@Test
	void withoutDocIdOrOrgIdNothingIsWritten() {
		// With neither doc_id nor org_id the run throws, and diff.txt is never created.
		assertThrows(OperationException.class, iOperation::executeAsValueList);
		assertEquals(false, new File(iDir.toFile(), "diff.txt").exists());
	}
}
