/*
 * Tests the Organisation dataset's OrganisationSearch operation against example data. search
 * passes the name, place and KVK number filters, with empty strings for unused ones. It returns a
 * value map of seven parallel lists, in which one index describes one organisation.
 */
package nl.talvanix.ventureplan.jobs.kvk;

import static nl.talvanix.ventureplan.jobs.TestSupport.dataset;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.talvanix.ventureplan.jobs.StandInTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrganisationSearchTest extends StandInTest {

	@BeforeEach
	void setUp() throws Exception {
		startStandInWithExampleData();
	}

	private Map<String, List<Object>> search(String pNaam, String pPlaats, String pKvk) throws Exception {
		Operation lOperation = dataset("Organisation").getOperation("OrganisationSearch");
		lOperation.setParameter("orgnaam", pNaam);
		lOperation.setParameter("orgplaats", pPlaats);
		lOperation.setParameter("orgkvk", pKvk);
		return lOperation.executeAsValueMap();
	}

	@Test
	void theListsComeBackInStepForeignAddressIncluded() throws Exception {
		// The filter 'gr' matches three entries, in this order. The third is foreign: its
		// vestigingsnummer and postcode are empty, its house number sits inside adres and its
		// postal code inside plaats.
		Map<String, List<Object>> lFound = search("gr", "", "");

		assertEquals(List.of("12345678", "87654321", "55555555"), lFound.get("kvknummer"));
		assertEquals(List.of("Groen Energie BV", "Groen Water BV", "Green Wind GmbH"), lFound.get("naam"));
		assertEquals(List.of("000012345678", "000087654321", ""), lFound.get("vestigingsnummer"));
		assertEquals(List.of("Stationsplein", "Coolsingel", "Windstrasse 5"), lFound.get("adres"));
		assertEquals(List.of("3511ED", "3011AD", ""), lFound.get("postcode"));
		assertEquals(List.of("Utrecht", "Rotterdam", "10115 Berlin"), lFound.get("plaats"));
		assertEquals(List.of("bezoekadres", "bezoekadres", "bezoekadres"), lFound.get("type"));
	}

	@Test
	void everyFilterGivenNarrowsTheSearch() throws Exception {
		// Lowercase filters still match. Name plus place leaves only the Rotterdam entry of the
		// two 'groen' matches, and a KVK number alone finds exactly its own entry.
		assertEquals(List.of("87654321"), search("groen", "rotterdam", "").get("kvknummer"));
		assertEquals(List.of("12345678"), search("", "", "12345678").get("kvknummer"));
	}

	@Test
	void theConfiguredNumberOfResultsIsAPage() throws Exception {
		// kvk.AantalResultaten set to 2 caps the result at the first two of the three 'gr'
		// matches, in the same order.
		ConfigurationProperties.get().getProperties().setProperty("kvk.AantalResultaten", "2");

		assertEquals(List.of("12345678", "87654321"), search("gr", "", "").get("kvknummer"));
	}

	@Test
	void noMatchGivesSevenEmptyLists() throws Exception {
		// Name and place together match nothing. All seven keys are still present, each holding an
		// empty list.
		Map<String, List<Object>> lFound = search("groen", "berlin", "");

		assertEquals(7, lFound.size());
		lFound.values().forEach(l -> assertEquals(List.of(), l));
	}
}
