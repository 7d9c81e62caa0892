// Stand-in for the KVK search API at kvk.Searchurl, which can't be had here: answers the
// organisations of <data>/kvk.json that match every filter given (naam and plaats contain it,
// ignoring case; kvkNummer equal), at most resultatenPerPagina of them, for requests that carry
// the configured kvk.Key as apikey.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class KvkHandler implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String iKey;
	private final File iOrganisations;

	KvkHandler(ConfigurationProperties pConfig, File pData) {
		iKey = pConfig.get("kvk.Key");
		iOrganisations = new File(pData, "kvk.json");
	}

	public void handle(HttpExchange pExchange) throws IOException {
		if (iKey == null || !iKey.equals(pExchange.getRequestHeaders().getFirst("apikey"))) {
			StandInServer.send(pExchange, 401, "{\"fout\": \"invalid apikey\"}");
			return;
		}
		Map<String, String> lFilters = StandInServer.parameters(pExchange.getRequestURI().getRawQuery());
		ObjectNode lAnswer = MAPPER.createObjectNode();
		// The answer holds only resultaten, without the paging fields such as totaal that the KVK
		// search API sends with them.
		ArrayNode lResults = lAnswer.putArray("resultaten");
		// Without resultatenPerPagina every match is returned, and pagina is never read, so a
		// later page can't be asked for, unlike the KVK search API, which pages its results by
		// pagina and resultatenPerPagina.
		int lPerPage = Integer.parseInt(lFilters.getOrDefault("resultatenPerPagina", String.valueOf(Integer.MAX_VALUE)));
		if (iOrganisations.isFile()) {
			for (JsonNode lOrganisation : MAPPER.readTree(iOrganisations)) {
				if (lResults.size() < lPerPage && contains(lOrganisation.path("naam").asText(), lFilters.get("naam"))
						&& contains(plaats(lOrganisation.path("adres")), lFilters.get("plaats"))
						&& (lFilters.get("kvkNummer") == null || lFilters.get("kvkNummer").equals(lOrganisation.path("kvkNummer").asText()))) {
					lResults.add(lOrganisation);
				}
			}
		}
		if (lResults.isEmpty()) {
			StandInServer.send(pExchange, 404, "{\"fout\": \"geen resultaten\"}");
			return;
		}
		StandInServer.send(pExchange, 200, "application/json", MAPPER.writeValueAsBytes(lAnswer));
	}

	private static String plaats(JsonNode pAdres) {
		return pAdres.has("binnenlandsAdres") ? pAdres.path("binnenlandsAdres").path("plaats").asText()
				: pAdres.path("buitenlandsAdres").path("postcodeWoonplaats").asText();
	}

	private static boolean contains(String pValue, String pFilter) {
		return pFilter == null || pValue.toLowerCase(Locale.ROOT).contains(pFilter.toLowerCase(Locale.ROOT));
	}
}
