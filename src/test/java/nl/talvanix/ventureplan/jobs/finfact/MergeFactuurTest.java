/*
 * Tests the Factuur dataset's MergeFactuur operation over invoice runs. mergeRun seeds an
 * employee, two organisations, a docx and a pdf document, and run 200, then calls mergeFactuur,
 * which executes the operation with a fixed rundate and medewerker_id. The tests check the
 * converted and merged PDFs on disk, the merged flags, the mails queued in vp_mail, and that
 * several pending runs all reach status 2.
 */
package nl.talvanix.ventureplan.jobs.finfact;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import nl.buildersenperformers.xam.engine.Operation;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MergeFactuurTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandInWithExampleData();
	}

	@Test
	void aDocxIsConvertedAndMergedAndAnUnmergedDocumentMailed() throws Exception {
		// Organisation 5 merges and has no second admin address. Organisation 6 never merges, so
		// its pdf is the one mailed.
		mergeRun(true, null);

		// The docx of document 901 must appear as a one-page pdf in a new version folder v2,
		// beside the original v1.
		try (PDDocument lVersion = PDDocument.load(iDir.resolve("data/901/v2/F-2026-1.pdf").toFile())) {
			assertEquals(1, lVersion.getNumberOfPages());
		}
		// The merged_doc_id of the run with status 2 names the data folder, and that folder must
		// hold exactly one merged pdf.
		String lMergedId = rows("select merged_doc_id from vp_factuur_run where status = 2").get(0);
		File[] lMerged = iDir.resolve("data/" + lMergedId).toFile().listFiles();
		assertEquals(1, lMerged.length);
		try (PDDocument lRun = PDDocument.load(lMerged[0])) {
			assertEquals(1, lRun.getNumberOfPages());
		}
		// Nota 11 is flagged merged and nota 12 is not. Only the unmerged invoice, of organisation
		// 6, is mailed, with 'Factuur:' plus its invoice number as subject and document 902
		// attached.
		assertEquals(List.of("11|1", "12|0"), rows("select nota_id, merged from vp_factuur order by nota_id"));
		List<String> lMails = rows("select email_to, subject, doc_id from vp_mail");
		assertEquals(List.of("adm@blauw.example|Factuur:F-2026-2|902"), lMails);
		assertTrue(Files.exists(iDir.resolve("data/902/v1/F-2026-2.pdf")));
	}

	@Test
	void aMailedPdfGetsNoCcOfTheMailBeforeIt() throws Exception {
		// false turns merging off for organisation 5 as well, so both invoices are mailed. The
		// quoted literal becomes its second admin address.
		mergeRun(false, "'adm2@groen.example'");

		// Ordered by mail_id, the first mail carries organisation 5's second address as cc. The
		// next mail, for organisation 6, has a null cc, so a cc must not carry over from one mail
		// to the next.
		assertEquals(List.of("adm@groen.example|adm2@groen.example", "adm@blauw.example|null"),
				rows("select email_to, email_cc from vp_mail order by mail_id"));
	}

	@Test
	void everyRunOfTheJobLogsIn() throws Exception {
		// Three more pending runs without invoices; one call of the job must finish all of them.
		sql("insert into vp_factuur_run values (200, 1, null), (201, 1, null), (202, 1, null)");
		// assertTimeoutPreemptively aborts the call after 30 seconds, so a hanging run fails the
		// test instead of stalling it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), this::mergeFactuur);

		assertEquals(List.of("3"), rows("select count(*) from vp_factuur_run where status = 2"));
	}

	/**
	 * Merges run 200: the docx of organisation 5, with pGroenMerge and pGroenAdm2 (SQL), and the pdf
	 * of organisation 6, which is mailed.
	 */
	private void mergeRun(boolean pGroenMerge, String pGroenAdm2) throws Exception {
		// The parameters are pasted into the SQL as text. Passing Java null writes the word null,
		// which SQL reads as NULL, and a boolean is written as true or false.
		sql("insert into vp_medewerker values (7, 'Jan', 'jan'); "
				+ "insert into vp_organisatie (org_id, naam, email_adm, email_adm2, do_merge) values "
				+ "(5, 'Groen', 'adm@groen.example', " + pGroenAdm2 + ", " + pGroenMerge + "), (6, 'Blauw', 'adm@blauw.example', null, false); "
				+ "insert into vp_document (doc_id, org_id, doc_name, docstore_loc) values "
				+ "(901, 5, 'F-2026-1.docx', '/901/v1/F-2026-1.docx'), (902, 6, 'F-2026-2.pdf', '/902/v1/F-2026-2.pdf'); "
				+ "insert into vp_factuur_run values (200, 1, null); "
				+ "insert into vp_factuur (task_id, nota_id, fr_id, medewerker_id, factuur_nr, doc_id) values "
				+ "(200, 11, 1, 7, 'F-2026-1', 901), (200, 12, 2, 7, 'F-2026-2', 902)");
		mergeFactuur();
	}

	/**
	 * The operation runs for medewerker_id 7, the employee that mergeRun seeds.
	 * everyRunOfTheJobLogsIn calls this method without seeding that row itself.
	 */
	private void mergeFactuur() throws Exception {
		Operation lOperation = dataset("Factuur").getOperation("MergeFactuur");
		lOperation.setParameter("rundate", "2026-12-01");
		lOperation.setParameter("medewerker_id", "7");
		lOperation.executeAsResultset();
	}
}
