/*
 * Checks SyncProjects of dataset Dynamics against the StandInServer, with projects 50 and 70
 * inserted before each test. Changes queued in vp_change for target dynamics are sent and then
 * marked with a status, a change for another target keeps its state, and a failed login ends the
 * whole run with nothing marked.
 */
package nl.talvanix.ventureplan.jobs.dynamics;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.List;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncProjectsTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandIn();
		sql("insert into vp_project values (50, 'opp-50', 'Zonnepark Noord', 250000, 'Zon op dak'), (70, null, 'Windpark', 1, null)");
	}

	private void syncProjects() throws Exception {
		dataset("Dynamics").getOperation("SyncProjects").executeAsValueList();
	}

	@Test
	void aPendingChangeReachesDynamicsAndIsMarkedSuccess() throws Exception {
		sql("insert into vp_change (item_type, item_id, target) values ('vp_project', 50, 'dynamics'), ('vp_project', 50, 'other')");
		syncProjects();

		// The opportunity file is named after the second column of project 50, and its JSON holds
		// name, estimated value as a decimal number, and description.
		assertEquals("{\"name\":\"Zonnepark Noord\",\"estimatedvalue\":250000.0,\"description\":\"Zon op dak\"}",
				Files.readString(iDir.resolve("data/dynamics/opportunities/opp-50.json")));
		// Change 1 for target dynamics ends with status 1 and no errors, while change 2 for target
		// other keeps status 0.
		assertEquals(List.of("1|1|0", "2|0|0"), rows("select id, status, error_count from vp_change order by id"));
	}

	@Test
	void aChangeWithoutProjectDataIsMarkedWithItsReason() throws Exception {
		sql("insert into vp_change (item_type, item_id, target) values ('vp_project', 70, 'dynamics')");
		syncProjects();

		// The change is marked status 8 with its reason and an error count of 1, and the run
		// itself does not throw.
		assertEquals(List.of("8|No project data|1"), rows("select status, error_reason, error_count from vp_change"));
	}

	@Test
	void aWrongClientSecretStopsTheRun() throws Exception {
		sql("insert into vp_change (item_type, item_id, target) values ('vp_project', 50, 'dynamics')");
		ConfigurationProperties.get().getProperties().setProperty("DYNAMICS.client_secret", "wrong");

		assertThrows(OperationException.class, this::syncProjects);
		// Status 0 remains, so a login failure leaves the queued change untouched for a later run.
		assertEquals(List.of("0"), rows("select status from vp_change"));
	}
}
