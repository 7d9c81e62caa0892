/*
 * Searches the KVK register over HTTP and returns the matches as seven parallel columns. Callers
 * first set orgnaam, orgplaats and orgkvk through setParameter, then call executeAsValueMap. That
 * method reads the API key, page size and search url from ConfigurationProperties, builds a query
 * from the non-empty filters, sends a GET and parses the JSON reply with Jackson. Each entry of
 * resultaten adds one value to every column, so index i in each list describes the same
 * organisation. The remaining interface methods return fixed values, store what they are given or
 * do nothing.
 */
package nl.talvanix.ventureplan.jobs.kvk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class OrganisationSearchOperation implements Operation {
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Filled by setParameter(String, Object) and read only by executeAsValueMap; setting the same
	 * name again replaces the earlier value.
	 */
	private Map<String, Object> iParams = new HashMap<>();

	private Dataset iDataset;
	private Properties iProperties;
	/**
	 * Parameter names that executeAsValueMap looks up. All three must be set, to an empty string
	 * to leave a filter out, because a missing one makes toString throw a NullPointerException
	 * before any request is made.
	 */
	private static final String corgnaam = "orgnaam";
	private static final String corgplaats = "orgplaats";
	private static final String corgkvk = "orgkvk";

	public boolean canExecute() {
		return true;
	}

	public void close() {
	}

	public ResultSet executeAsResultset() throws OperationException {

		return null;
	}

	public List<Map<String, Object>> executeAsValueList() throws OperationException {

		return null;
	}

	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		String orgnaam = null;
		String orgplaats = null;
		String orgkvk = null;

		orgplaats = iParams.get(corgplaats).toString();
		orgnaam = iParams.get(corgnaam).toString();
		orgkvk = iParams.get(corgkvk).toString();
		// Instellingen uit configuration_properties laden
		String token = ConfigurationProperties.get().get("kvk.Key").toString();
		String aantal_resultaten = ConfigurationProperties.get().get("kvk.AantalResultaten").toString();
		String url_string = ConfigurationProperties.get().get("kvk.Searchurl").toString();

		if (log4j.isDebugEnabled()) {
			log4j.debug("Kvk.key = ***");
			log4j.debug("Kvk.Addurl = " + url_string);
		}

		// Zoekstring maken
		String url_search = "";
		// Stays true until a filter is added, so the first filter opens the query with ? and later
		// ones join with &. Example: naam Bakker, empty plaats and kvkNummer 123 give
		// ?naam=Bakker&kvkNummer=123.
		boolean isFirst = true;
		
		try {
			if (!orgnaam.isEmpty()) {
				if (isFirst) {
					// URLEncoder applies form encoding, so a space becomes + and characters such
					// as & are escaped and cannot split the query.
					url_search = "?" + "naam=" + URLEncoder.encode(orgnaam, "UTF-8");
					isFirst = false;
				} else {
					url_search = url_search + "&naam=" + URLEncoder.encode(orgnaam, "UTF-8");
				}
			}

			if (!orgplaats.isEmpty()) {
				if (isFirst) {
					url_search = "?" + "plaats=" + URLEncoder.encode(orgplaats, "UTF-8");
					isFirst = false;
				} else {
					url_search = url_search + "&plaats=" + URLEncoder.encode(orgplaats, "UTF-8");
				}
			}

			if (!orgkvk.isEmpty()) {
				if (isFirst) {
					url_search = "?" + "kvkNummer=" + URLEncoder.encode(orgkvk, "UTF-8");
					isFirst = false;
				} else {
					url_search = url_search + "&kvkNummer=" + URLEncoder.encode(orgkvk, "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e1) {
			// Java always supports UTF-8, so this branch is not expected to run; wrapping keeps
			// the declared exception to OperationException.
			throw new OperationException(e1);
		}

		if (log4j.isDebugEnabled()) {
			log4j.debug("created url based on filters = " + url_search + "&resultatenPerPagina=" + aantal_resultaten);
		}

		// Stays without keys until a reply is parsed or a 404 is handled, which decides what the
		// caller receives.
		Map<String, List<Object>> final_map = new HashMap<>();
		HttpURLConnection con = null;

		// Lege lijsten aanmaken
		List<Object> kvknummer = new ArrayList<Object>();
		List<Object> adres = new ArrayList<Object>();
		List<Object> type = new ArrayList<Object>();
		List<Object> plaats = new ArrayList<Object>();
		List<Object> naam = new ArrayList<Object>();
		List<Object> vestigingsnummer = new ArrayList<Object>();
		List<Object> postcode = new ArrayList<Object>();

			// API call maken naar KVK
			try {
				// The query, with the number of results per page, is appended directly to
				// kvk.Searchurl, so that setting must not already contain a query string.
				URL url = new URL(url_string + url_search + (isFirst ? "?" : "&") + "resultatenPerPagina=" + aantal_resultaten);
				// With no filter set, isFirst is still true, so the page size opens the query as
				// ?resultatenPerPagina= followed by the configured count; otherwise it is joined
				// with &.
				if (log4j.isDebugEnabled()) {
					log4j.debug("url called = " + url);
				}
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestProperty("User-Agent", "PostmanRuntime/7.26.2");
				con.setRequestProperty("Accept", "*/*");
				con.setRequestProperty("Connection", "keep-alive");
				con.setRequestProperty("Content-Type", "json");
				// The key from kvk.Key travels in this header rather than in the url, so the urls
				// written to the debug log do not contain it.
				con.setRequestProperty("apikey", token);

				// Respons naar JSON nodes converteren
				ObjectMapper mapper = new ObjectMapper();
				// getInputStream sends the request; for a 404 reply HttpURLConnection throws
				// FileNotFoundException, which the first catch handles.
				JsonNode root = mapper.readTree(con.getInputStream());
				// A reply without resultaten leaves this null, so the loop throws and the general
				// catch reports it as an OperationException.
				JsonNode service_answer = root.get("resultaten");
				if (log4j.isDebugEnabled()) {
					log4j.debug("Resultaat: " + service_answer);
				}
				// Alle resultaten doorlopen en in de goede lijsten stouwen
				for (JsonNode orgs : service_answer) {
					// organisaties
					if (orgs.get("kvkNummer") != null) {
						// textValue gives null for a node that is not a JSON string, so a number
						// or JSON null is stored as null, while an absent field becomes an empty
						// string.
						kvknummer.add(orgs.get("kvkNummer").textValue());
					} else {
						kvknummer.add("");
					}
					if (orgs.get("naam") != null) {
						naam.add(orgs.get("naam").textValue());
					} else {
						naam.add("");
					}
					if (orgs.get("vestigingsnummer") != null) {
						vestigingsnummer.add(orgs.get("vestigingsnummer").textValue());
					} else {
						vestigingsnummer.add("");
					}

					// Adressen
					JsonNode adresTussen = orgs.get("adres");
					JsonNode adresNode = null;
					// binnenlandsAdres wins when both are present. A result with neither address
					// still adds empty values, so the four address columns keep the same length as
					// kvknummer.
					if (adresTussen != null && adresTussen.get("binnenlandsAdres") != null) {
						adresNode = adresTussen.get("binnenlandsAdres");
						if (adresNode != null) {

							if (adresNode.get("type") != null) {
								type.add(adresNode.get("type").textValue());
							} else {
								type.add("");
							}
							if (adresNode.get("straatnaam") != null) {
								adres.add(adresNode.get("straatnaam").textValue());
							} else {
								adres.add("");
							}
							if (adresNode.get("plaats") != null) {
								plaats.add(adresNode.get("plaats").textValue());
							} else {
								plaats.add("");
							}
							if (adresNode.get("postcode") != null) {
								postcode.add(adresNode.get("postcode").textValue());
							} else {
								postcode.add("");
							}

						}
					} else if (adresTussen != null && adresTussen.get("buitenlandsAdres") != null) { // als binnenlands
																										// adres niet
																										// bestaat ->
																										// buitenlands
																										// pakken
						adresNode = adresTussen.get("buitenlandsAdres");
						if (adresNode != null) {

							if (adresNode.get("type") != null) {
								type.add(adresNode.get("type").textValue());
							} else {
								type.add("");
							}
							// Foreign addresses map straatHuisnummer to adres and
							// postcodeWoonplaats to plaats, so for these rows the plaats column
							// holds postcode and town together.
							if (adresNode.get("straatHuisnummer") != null) {
								adres.add(adresNode.get("straatHuisnummer").textValue());
							} else {
								adres.add("");
							}
							if (adresNode.get("postcodeWoonplaats") != null) {
								plaats.add(adresNode.get("postcodeWoonplaats").textValue());
							} else {
								plaats.add("");
							}
							postcode.add(""); // postcode niet los beschikbaar -> LET OP invoerder kan dus 2x
												// postcode en plaatsnaam typen
						}
					} else { // geen adres gevonden

						type.add("");
						adres.add("");
						plaats.add("");
						postcode.add("");

					}
				}
				// These lowercase keys are the column names callers read; each list has one entry
				// per element of resultaten, possibly none.
				final_map.put("kvknummer", kvknummer);
				final_map.put("adres", adres);
				final_map.put("type", type);
				final_map.put("plaats", plaats);
				final_map.put("naam", naam);
				final_map.put("vestigingsnummer", vestigingsnummer);
				final_map.put("postcode", postcode);
				return final_map;
				
			} catch (FileNotFoundException e) { // simuleren 200
				// The response code picks the result: a 404 returns all seven keys with empty
				// lists, the same shape as a search without hits, while any other code returns the
				// map with no keys.
				try {
					int responseCode = con.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
						return final_map;
					} else {
						final_map.put("kvknummer", kvknummer);
						final_map.put("adres", adres);
						final_map.put("type", type);
						final_map.put("plaats", plaats);
						final_map.put("naam", naam);
						final_map.put("vestigingsnummer", vestigingsnummer);
						final_map.put("postcode", postcode);
						return final_map;
					}
				} catch (IOException e1) {
					log4j.error("Error fetching data", e);
					throw new OperationException("Error fetching data", e);
				}

			}catch (Exception e) {
				// Any other failure, such as a malformed url, a network error, a JSON parse error
				// or another HTTP error reply raised as IOException, is logged and rethrown
				// wrapped.
				log4j.error("Error fetching data", e);
				throw new OperationException("Error fetching data", e);
			}
	}

	public String getDescription() {
		return "Get list of organisations based of search";
	}

	public Operator getOperator(String pName) {
		return null;
	}


	public void setDataset(Dataset pDS) {
		iDataset = pDS;
	}

	/**
	 * Stores the value under its name for executeAsValueMap; the three search filters must arrive
	 * through this overload to be used.
	 */
	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	public void setParameter(String pName, List<Object> pValue) {
		
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	public boolean supportsResultset() {
		return false;
	}

}
