/*
 * Tests the Onboarding dataset's processQueue operation, which claims pending rows of
 * ob_aanvraag_queue and gives each one a status. setUp seeds two request types and three questions
 * of type 1. The tests check the summary counts, the queue statuses and error codes, the stored
 * answer file and the limit parameter.
 */
package nl.talvanix.ventureplan.jobs.onboarding;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProcessQueueTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandIn();
		// Type 2 carries false and is rejected as UNKNOWN_TYPE in the test below. Questions 42 and
		// 44 are text, and 43 is a number.
		sql("insert into ob_aanvraag_type values (1, 'Lening', true), (2, 'Oud', false); "
				+ "insert into xam_question values (42, 1, 'QT_TEXT'), (43, 1, 'QT_NUMBER'), (44, 1, 'QT_TEXT')");
	}

	private Map<String, List<Object>> processQueue() throws Exception {
		Operation lOperation = dataset("Onboarding").getOperation("processQueue");
		return lOperation.executeAsValueMap();
	}

	@Test
	void anItemWithATextAnswerIsCompletedAndItsAnswerStored() throws Exception {
		sql("insert into ob_aanvraag_queue (aanvraag_type_id, requester_email, payload_json) "
				+ "values (1, 'a@example.org', '{\"42\": \"Ons plan\", \"43\": \"5\", \"44\": \" \"}')");

		Map<String, List<Object>> lSummary = processQueue();

		assertEquals(List.of(1L), lSummary.get("claimed"));
		assertEquals(List.of(1L), lSummary.get("completed"));
		assertEquals(List.of("completed"), rows("select status from ob_aanvraag_queue"));
		// Exactly one file lands in data/mailforward, and it holds the answer to question 42.
		// Neither the number answer nor the blank text answer adds a file.
		Path lStore = iDir.resolve("data/mailforward");
		try (var lFiles = Files.list(lStore)) {
			assertEquals(1, lFiles.count());
		}
		assertEquals("Ons plan", Files.readString(lStore.resolve("ia1_xam_intake_answer")));
	}

	@Test
	void invalidJsonAndAFailedProcessingAreRejectedWithTheirCodes() throws Exception {
		sql("insert into ob_aanvraag_queue (aanvraag_type_id, requester_email, payload_json) "
				+ "values (1, 'b@example.org', 'no json'), (2, 'c@example.org', '{}')");

		Map<String, List<Object>> lSummary = processQueue();

		// Both rows are claimed and both are rejected: 'no json' with INVALID_JSON and type 2 with
		// UNKNOWN_TYPE. Neither creates a vp_aanvraag row.
		assertEquals(List.of(2L), lSummary.get("rejected"));
		assertEquals(List.of(0L), lSummary.get("completed"));
		assertEquals(List.of("rejected|INVALID_JSON", "rejected|UNKNOWN_TYPE"),
				rows("select status, error_code from ob_aanvraag_queue order by queue_id"));
		assertEquals(List.of(), rows("select aanvraag_id from vp_aanvraag"));
	}

	@Test
	void onlyLimitItemsAreClaimed() throws Exception {
		// Three rows of type 1 with empty '{}' payloads and no requester_email. Such rows still
		// complete.
		sql("insert into ob_aanvraag_queue (aanvraag_type_id, payload_json) values (1, '{}'), (1, '{}'), (1, '{}')");
		Operation lOperation = dataset("Onboarding").getOperation("processQueue");
		// limit is passed as a string. With 2, the summary counts two claims, and the third row by
		// queue_id stays pending.
		lOperation.setParameter("limit", "2");

		assertEquals(List.of(2L), lOperation.executeAsValueMap().get("claimed"));
		assertEquals(List.of("completed", "completed", "pending"), rows("select status from ob_aanvraag_queue order by queue_id"));
	}
}
