/*
 * Tests three Organisation operations that use KVK data: OrganisationAdd, OrganisationSynch and
 * OrganisationCompare. setUp adds org 8 with outdated fields, org 9 without a KVK number, and org
 * 10, whose number the add test shows to be unknown. run executes one operation with a single
 * parameter and returns its value map.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static nl.talvanix.ventureplan.jobs.TestSupport.rows;
import static nl.talvanix.ventureplan.jobs.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KvkOrganisationOperationsTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandInWithExampleData();
		// Org 8 differs from its KVK record in name, adres and postcode. It matches in kvknummer,
		// vestigingsnummer and plaats, which the compare test relies on.
		sql("insert into vp_organisatie (org_id, naam, kvknummer, vestigingsnummer, adres, postcode, plaats) values "
				+ "(8, 'Groen Energie', '12345678', '000012345678', 'Oudegracht', '3511AA', 'Utrecht'), "
				+ "(9, 'Zonder KVK', null, null, null, null, null), (10, 'Opgeheven', '99999999', null, null, null, null)");
	}

	/**
	 * run sets one parameter per call: orgkvk for adding, and org_id for synch and compare.
	 */
	private Map<String, List<Object>> run(String pOperation, String pName, Object pValue) throws Exception {
		Operation lOperation = dataset("Organisation").getOperation(pOperation);
		lOperation.setParameter(pName, pValue);
		return lOperation.executeAsValueMap();
	}

	@Test
	void addCreatesTheOrganisationFromKvk() throws Exception {
		// Adding by number 87654321 returns the found name and stores all six fields as the search
		// data gives them.
		Map<String, List<Object>> lCreated = run("OrganisationAdd", "orgkvk", "87654321");

		assertEquals(List.of("Groen Water BV"), lCreated.get("naam"));
		assertEquals(List.of("Groen Water BV|87654321|000087654321|Coolsingel|3011AD|Rotterdam"),
				rows("select naam, kvknummer, vestigingsnummer, adres, postcode, plaats from vp_organisatie where kvknummer = '87654321'"));
	}

	@Test
	void synchWritesKvksValuesOverTheStoredOnes() throws Exception {
		// Synch replaces org 8's naam, adres and postcode with the KVK values. The other three
		// fields already match.
		run("OrganisationSynch", "org_id", "8");

		assertEquals(List.of("Groen Energie BV|12345678|000012345678|Stationsplein|3511ED|Utrecht"),
				rows("select naam, kvknummer, vestigingsnummer, adres, postcode, plaats from vp_organisatie where org_id = 8"));
	}

	@Test
	void compareListsExactlyTheFieldsThatDiffer() throws Exception {
		Map<String, List<Object>> lDiff = run("OrganisationCompare", "org_id", "8");

		// Only the three differing fields come back, as parallel lists of field name, stored value
		// and KVK value. Fields that match are omitted.
		assertEquals(List.of("naam", "adres", "postcode"), lDiff.get("veld"));
		assertEquals(List.of("Groen Energie", "Oudegracht", "3511AA"), lDiff.get("ventureplan"));
		assertEquals(List.of("Groen Energie BV", "Stationsplein", "3511ED"), lDiff.get("kvk"));
	}

	@Test
	void anUnknownOrMissingKvkNumberThrows() throws Exception {
		// An unknown number fails for add and for synch, and a null number fails for compare. Org
		// 10 keeps its stored name and null adres, so the failed synch writes nothing.
		assertThrows(OperationException.class, () -> run("OrganisationAdd", "orgkvk", "99999999"));
		assertThrows(OperationException.class, () -> run("OrganisationSynch", "org_id", "10"));
		assertThrows(OperationException.class, () -> run("OrganisationCompare", "org_id", "9"));
		assertEquals(List.of("Opgeheven|null"), rows("select naam, adres from vp_organisatie where org_id = 10"));
	}
}
