/*
 * Checks the hour import against the StandInServer and its example data: a run with from and to on
 * the same day imports exactly the one matching record into vp_uren and returns one row, and a
 * token the server refuses makes the run throw.
 */
package nl.talvanix.ventureplan.jobs.clockwise;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImportFromClockwiseTest extends StandInTest {

	private Operation iOperation;

	@BeforeEach
	void setUp() throws Exception {
		startStandInWithExampleData();
		iOperation = dataset("Clockwise").getOperation("ImportFromClockwise");
		iOperation.setParameter("from", "2026-12-01");
		iOperation.setParameter("to", "2026-12-01");
	}

	@Test
	void theRecordsWithinFromAndToReachUren() throws Exception {
		assertEquals(1, iOperation.executeAsValueList().size());
		assertEquals(List.of("2|2026-12-01|jan|P-50|8.00|Rapportage"), rows("select * from vp_uren"));
	}

	@Test
	void aWrongTokenThrows() throws Exception {
		// The token is read from configuration at each execution, so changing it after setUp still
		// applies to this run.
		ConfigurationProperties.get().getProperties().setProperty("CLOCKWISE.token", "wrong");

		assertThrows(OperationException.class, iOperation::executeAsValueList);
		// vp_uren stays empty because the status check throws before the Uren dataset is used.
		assertEquals(List.of(), rows("select * from vp_uren"));
	}
}
