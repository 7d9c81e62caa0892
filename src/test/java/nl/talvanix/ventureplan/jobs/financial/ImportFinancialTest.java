/*
 * Tests the Documenten dataset's ImportFinancial operation, which turns a stored xlsx document
 * into an XML cache file. setUp writes two workbooks under iDir's data folder and registers them,
 * plus a docx, in vp_document. importFinancial runs the operation for one doc_id and returns its
 * FinancialCacheFile list. The tests cover the rendered Dashboard sheet, a workbook without that
 * sheet, reuse of an existing cache file and a document that is not Excel.
 */
package nl.talvanix.ventureplan.jobs.financial;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImportFinancialTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandIn();
		// The folder mirrors docstore_loc '/7/v3/cijfers.xlsx' of document 7, inserted below, with
		// data prepended.
		Files.createDirectories(iDir.resolve("data/7/v3"));
		try (XSSFWorkbook lBook = new XSSFWorkbook(); OutputStream lOut = Files.newOutputStream(iDir.resolve("data/7/v3/cijfers.xlsx"))) {
			XSSFSheet lSheet = lBook.createSheet("Dashboard");
			// row 12 is never used
			for (int i = 0; i <= 25; i++) {
				// The loop creates 25 rows, indexes 0 to 25, and leaves index 12 absent from the
				// sheet.
				if (i != 12) {
					lSheet.createRow(i);
				}
			}
			XSSFCellStyle lNumber = lBook.createCellStyle();
			// The pattern #,##0.00 gives thousands grouping and two decimals. The test expects
			// 1234.5 to come out as 1.234,50, so the separators follow Dutch use.
			lNumber.setDataFormat(lBook.createDataFormat().getFormat("#,##0.00"));
			lSheet.getRow(9).createCell(0).setCellValue("Omzet");
			lSheet.getRow(9).createCell(2).setCellValue(1234.5);
			lSheet.getRow(9).getCell(2).setCellStyle(lNumber);
			// C10 is the cell at row index 9, column index 2, so the formula doubles 1234.5 to
			// 2469, which the test expects as 2.469,00. No result is stored with the formula here,
			// so that value has to come from evaluating it.
			lSheet.getRow(10).createCell(2).setCellFormula("C10*2");
			lSheet.getRow(10).getCell(2).setCellStyle(lNumber);
			lBook.write(lOut);
		}
		Files.createDirectories(iDir.resolve("data/9/v1"));
		// Document 9 is a valid workbook, but its only sheet is Blad1, so it has no Dashboard
		// sheet.
		try (XSSFWorkbook lBook = new XSSFWorkbook(); OutputStream lOut = Files.newOutputStream(iDir.resolve("data/9/v1/blad.xlsx"))) {
			lBook.createSheet("Blad1");
			lBook.write(lOut);
		}
		// Document 7 has current_version_id 3, which shows up in the cache name 7_3.xml. Document
		// 8 gets a row but no file on disk.
		sql("insert into vp_document (doc_id, doc_name, docstore_loc, current_version_id) values "
				+ "(7, 'cijfers.xlsx', '/7/v3/cijfers.xlsx', 3), (8, 'brief.docx', '/8/v1/brief.docx', 1), "
				+ "(9, 'blad.xlsx', '/9/v1/blad.xlsx', 1)");
	}

	/**
	 * The session_id is fixed. The tests read the first list entry either as a file URI string or
	 * as a status word.
	 */
	private List<Object> importFinancial(int pDocId) throws Exception {
		Operation lOperation = dataset("Documenten").getOperation("ImportFinancial");
		lOperation.setParameter("doc_id", pDocId);
		lOperation.setParameter("session_id", "s1");
		return lOperation.executeAsValueMap().get("FinancialCacheFile");
	}

	@Test
	void theDashboardBecomesXmlWithDutchNumbers() throws Exception {
		List<Object> lResult = importFinancial(7);

		// The first result is a URI string. Its path must be iDir/7_3.xml, which is doc_id 7
		// joined with current_version_id 3.
		Path lCache = Path.of(URI.create((String) lResult.get(0)));
		assertEquals(iDir.resolve("7_3.xml"), lCache);
		String lXml = Files.readString(lCache);
		// A text cell gets an empty class and a number cell gets align-right. Both cells of row
		// index 9 sit next to each other, in one row.
		assertTrue(lXml.contains("<cell class=\"\" colspan=\"1\"><value>Omzet</value></cell>"
				+ "<cell class=\"align-right \" colspan=\"1\"><value>1.234,50</value></cell>"), lXml);
		assertTrue(lXml.contains("<value>2.469,00</value>"), lXml);
		// Splitting on <row> yields one more piece than there are occurrences, hence the minus
		// one; 16 non-empty row elements are expected.
		assertEquals(16, lXml.split("<row>").length - 1);
		assertTrue(lXml.contains("<row/>"), lXml);
	}

	@Test
	void aWorkbookWithoutDashboardFailsEachTimeAndLeavesNoCacheFile() throws Exception {
		// The second attempt shows that the failed first call leaves nothing, such as a partial
		// cache file, that would change the outcome.
		assertThrows(OperationException.class, () -> importFinancial(9));
		assertFalse(Files.exists(iDir.resolve("9_1.xml")));
		assertThrows(OperationException.class, () -> importFinancial(9));
	}

	@Test
	void aSecondCallReturnsTheCachedFile() throws Exception {
		importFinancial(7);
		// Overwriting the cache with marker text reveals whether the next call rebuilds the file
		// or reuses it.
		Files.writeString(iDir.resolve("7_3.xml"), "cached");

		// The URI has to match File.toURI form exactly, and the marker text has to survive, so the
		// existing file is returned untouched.
		assertEquals(iDir.resolve("7_3.xml").toFile().toURI().toString(), importFinancial(7).get(0));
		assertEquals("cached", Files.readString(iDir.resolve("7_3.xml")));
	}

	@Test
	void aDocumentThatIsNoExcelGivesNoExcel() throws Exception {
		// Document 8 yields a single NO_EXCEL entry instead of a URI, and no exception.
		assertEquals(List.of("NO_EXCEL"), importFinancial(8));
	}
}
