// Stand-in for Dynamics at DYNAMICS.resource, which can't be had here: PATCH
// /api/data/v9.0/opportunities(<id>) with a token that AzureAdHandler issued merges the JSON body
// into that opportunity's record, <data>/dynamics/opportunities/<id>.json, and answers 204.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DynamicsHandler implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern cOpportunity = Pattern.compile(".*/api/data/v9\\.0/opportunities\\(([A-Za-z0-9-]+)\\)");

	private final File iOpportunities;
	private final Set<String> iTokens;

	DynamicsHandler(File pData, Set<String> pTokens) {
		iOpportunities = new File(pData, "dynamics/opportunities");
		iTokens = pTokens;
	}

	public void handle(HttpExchange pExchange) throws IOException {
		String lAuthorization = pExchange.getRequestHeaders().getFirst("Authorization");
		if (lAuthorization == null || !lAuthorization.startsWith("Bearer ") || !iTokens.contains(lAuthorization.substring(7))) {
			StandInServer.send(pExchange, 401, "{\"error\": \"invalid token\"}");
			return;
		}
		Matcher lMatcher = cOpportunity.matcher(pExchange.getRequestURI().getPath());
		if (!"PATCH".equals(pExchange.getRequestMethod()) || !lMatcher.matches()) {
			StandInServer.send(pExchange, 404, "{\"error\": \"not found\"}");
			return;
		}
		JsonNode lChanges = MAPPER.readTree(StandInServer.body(pExchange));
		if (!lChanges.isObject()) {
			StandInServer.send(pExchange, 400, "{\"error\": \"object expected\"}");
			return;
		}
		File lRecord = new File(iOpportunities, lMatcher.group(1) + ".json");
		// A missing record is created, and If-Match or If-None-Match headers are ignored, unlike
		// Dynamics, where If-Match: * makes a PATCH on a missing record fail instead of creating
		// it.
		ObjectNode lOpportunity = lRecord.isFile() ? (ObjectNode) MAPPER.readTree(lRecord) : MAPPER.createObjectNode();
		lOpportunity.setAll((ObjectNode) lChanges);
		iOpportunities.mkdirs();
		MAPPER.writeValue(lRecord, lOpportunity);
		StandInServer.send(pExchange, 204, null, new byte[0]);
	}
}
