/*
 * Tests the Factuur dataset's GenerateFactuur operation for task 100. start seeds two loan parts,
 * a FACTUUR template and two vp_factuur rows, one of which uses template type NONE. The tests then
 * check the rows written to vp_task, vp_workflow and vp_factuur: with the configured properties,
 * with an empty property set, and with a refused login.
 */
package nl.talvanix.ventureplan.jobs.finfact;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import nl.buildersenperformers.xam.engine.Operation;
import nl.talvanix.ventureplan.jobs.StandInTest;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

import org.junit.jupiter.api.Test;

class GenerateFactuurTest extends StandInTest {

	private void start() throws Exception {
		startStandIn();
		// Loan part 1 carries 5 and 50, which reappear as org_id and proj_id of the expected
		// workflow. Nota 1 uses FACTUUR, which has a vp_template row; nota 2 uses NONE, which has
		// none.
		sql("insert into vp_financiering values (1, 'L-001', 5, 50), (2, 'L-002', 6, 60); "
				+ "insert into vp_template values ('FACTUUR', 'factuur.docx'); "
				+ "insert into vp_factuur (task_id, nota_id, fr_id, medewerker_id, rundate, template_type, facts, factuur_nr) values "
				+ "(100, 1, 1, 7, '2026-12-01', 'FACTUUR', '1,2', 'F-2026-1'), (100, 2, 2, 7, '2026-12-01', 'NONE', '3', 'F-2026-2')");
	}

	@Test
	void aLoanPartWithTemplatesGetsItsTaskAndWorkflowOneWithoutIsSkipped() throws Exception {
		start();
		Operation lOperation = dataset("Factuur").getOperation("GenerateFactuur");
		lOperation.setParameter("task_id", 100);
		lOperation.executeAsResultset();

		// Only nota 1 yields a task, with its facts '1,2' copied into trxs. Nota 2 keeps -1 for
		// wfw_id and doc_id, while nota 1 is linked to workflow 1 and document 1.
		assertEquals(List.of("1|1,2|FACTUUR|F-2026-1"), rows("select fr_id, trxs, template_type, factuur_nr from vp_task"));
		assertEquals(List.of("5|50|1|1"), rows("select w.org_id, w.proj_id, w.fr_id, w.doc_id from vp_workflow w"));
		assertEquals(List.of("1|1|1", "2|-1|-1"), rows("select nota_id, wfw_id, doc_id from vp_factuur order by nota_id"));
	}

	@Test
	void withoutUseWFNoWorkflowIsMade() throws Exception {
		start();
		Operation lOperation = dataset("Factuur").getOperation("GenerateFactuur");
		// An empty Properties object replaces the dataset's properties, so useWF is absent. wfw_id
		// then becomes 0 instead of a workflow id, while the document is still made.
		lOperation.setProperties(new Properties());
		lOperation.setParameter("task_id", 100);
		lOperation.executeAsResultset();

		assertEquals(List.of(), rows("select wfw_id from vp_workflow"));
		assertEquals(List.of("1|0|1", "2|-1|-1"), rows("select nota_id, wfw_id, doc_id from vp_factuur order by nota_id"));
	}

	@Test
	void aRefusedLoginGeneratesNothing() throws Exception {
		start();
		// A wrong Cheyenne.password in the configuration in force makes the operation throw, and
		// no vp_task row may be written.
		ConfigurationProperties.get().getProperties().setProperty("Cheyenne.password", "wrong");
		Operation lOperation = dataset("Factuur").getOperation("GenerateFactuur");
		lOperation.setParameter("task_id", 100);

		assertThrows(OperationException.class, lOperation::executeAsResultset);
		assertEquals(List.of(), rows("select task_id from vp_task"));
	}
}
