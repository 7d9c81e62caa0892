// Stand-in for the Clockwise hours API at CLOCKWISE.url, which can't be had here: answers the
// hour records of <data>/clockwise.json whose date lies within the from and to query parameters,
// when given, for requests that carry the configured CLOCKWISE.token as bearer token.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class ClockwiseHandler implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String iToken;
	private final File iHours;

	ClockwiseHandler(ConfigurationProperties pConfig, File pData) {
		iToken = pConfig.get("CLOCKWISE.token");
		iHours = new File(pData, "clockwise.json");
	}

	public void handle(HttpExchange pExchange) throws IOException {
		if (iToken == null || !("Bearer " + iToken).equals(pExchange.getRequestHeaders().getFirst("Authorization"))) {
			StandInServer.send(pExchange, 401, "{\"error\": \"invalid token\"}");
			return;
		}
		Map<String, String> lParams = StandInServer.parameters(pExchange.getRequestURI().getRawQuery());
		ArrayNode lAnswer = MAPPER.createArrayNode();
		if (iHours.isFile()) {
			for (JsonNode lRecord : MAPPER.readTree(iHours)) {
				// ISO dates compare as text
				String lDate = lRecord.path("date").asText();
				if ((lParams.get("from") == null || lDate.compareTo(lParams.get("from")) >= 0)
						&& (lParams.get("to") == null || lDate.compareTo(lParams.get("to")) <= 0)) {
					lAnswer.add(lRecord);
				}
			}
		}
		StandInServer.send(pExchange, 200, "application/json", MAPPER.writeValueAsBytes(lAnswer));
	}
}
