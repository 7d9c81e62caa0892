/*
 * Tests the Lening dataset's monthly and yearly premie operations on a fresh install. setUp seeds
 * vp_premie with amounts for several loan parts and dates. Each test runs an operation for a
 * rundate and medewerker_id, then checks the bookings in vp_finfact, the rows in vp_rente_log and
 * the returned log list.
 */
package nl.talvanix.ventureplan.jobs.interest;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.talvanix.ventureplan.jobs.TestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PremieOperationsTest {

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.install();
		// Per the assertions, fr_id 1 has two amounts, 12.50 and 2.50, in the month of the monthly
		// rundate, and they sum to the booked 15.00. fr_id 2 is 0 and is left out. fr_id 3 lies in
		// the year before the yearly rundate. fr_id 4 lies one month earlier than fr_id 1's
		// amounts.
		sql("insert into vp_premie values (1, '2026-11-30', 12.50), (1, '2026-11-15', 2.50), (2, '2026-11-30', 0), "
				+ "(3, '2025-06-30', 100), (4, '2026-10-31', 9)");
	}

	@Test
	void monthlyBooksTheNonZeroPremiesOfTheMonth() throws Exception {
		Operation lOperation = dataset("Lening").getOperation("MonthylyPremieRevenueOperation");
		lOperation.setParameter("rundate", "2026-11-30");
		lOperation.setParameter("medewerker_id", "7");
		List<Map<String, Object>> lLog = lOperation.executeAsValueList();

		// The two amounts of fr_id 1 give one log map and one PREMIE booking, and that booking is
		// not marked start_of_year.
		assertEquals(1, lLog.size());
		assertEquals("PREMIE", lLog.get(0).get("code"));
		assertEquals(List.of("PREMIE|1|15.00|2026-11-30|7|false"),
				rows("select code, fr_id, waarde, bookdate, medewerker_id, start_of_year from vp_finfact"));
	}

	@Test
	void yearlyBooksLastYearsPremiesAsStartOfYear() throws Exception {
		Operation lOperation = dataset("Lening").getOperation("YearlyPremieOperation");
		lOperation.setParameter("rundate", "2026-01-01");
		lOperation.setParameter("medewerker_id", "7");
		lOperation.executeAsValueList();

		// Only fr_id 3's 100 from the year before is booked. It is dated on the rundate, marked
		// start_of_year and logged in vp_rente_log.
		assertEquals(List.of("PREMIE_JAAR|3|100.00|2026-01-01|true"),
				rows("select code, fr_id, waarde, bookdate, start_of_year from vp_finfact"));
		assertEquals(List.of("3|PREMIE_JAAR"), rows("select fr_id, code from vp_rente_log"));
	}

	@Test
	void aSecondRunLogsOnlyItsOwnFinFacts() throws Exception {
		Operation lOperation = dataset("Lening").getOperation("MonthylyPremieRevenueOperation");
		lOperation.setParameter("rundate", "2026-11-30");
		lOperation.setParameter("medewerker_id", "7");
		lOperation.executeAsValueList();
		// The same operation object is reused with an earlier rundate. Its result must list only
		// fr_id 4's 9.00, not the booking of the first run, while the table holds both.
		lOperation.setParameter("rundate", "2026-10-31");

		assertEquals(List.of("4|9.00"), logRows(lOperation.executeAsValueList()));
		assertEquals(2, rows("select ff_id from vp_finfact").size());
	}

	@Test
	void aMissingMedewerkerBooksNothing() throws Exception {
		Operation lOperation = dataset("Lening").getOperation("MonthylyPremieRevenueOperation");
		lOperation.setParameter("rundate", "2026-11-30");

		// With medewerker_id unset, executing throws NumberFormatException, and vp_finfact must
		// stay empty.
		assertThrows(NumberFormatException.class, lOperation::executeAsResultset);
		assertEquals(List.of(), rows("select ff_id from vp_finfact"));
	}

	/**
	 * Each log map is reduced to fr_id|waarde, so a run can be compared as plain strings.
	 */
	private static List<String> logRows(List<Map<String, Object>> pLog) {
		return pLog.stream().map(r -> r.get("fr_id") + "|" + r.get("waarde")).toList();
	}
}
