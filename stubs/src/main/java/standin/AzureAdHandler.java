// Stand-in for Azure AD at DYNAMICS.authority, which can't be had here: POST .../oauth2/token with
// the client credentials grant and the configured DYNAMICS.client_id and DYNAMICS.client_secret
// answers a new access token; anything else 401.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class AzureAdHandler implements HttpHandler {

	private final String iClientId;
	private final String iClientSecret;
	private final Set<String> iTokens;

	AzureAdHandler(ConfigurationProperties pConfig, Set<String> pTokens) {
		iClientId = pConfig.get("DYNAMICS.client_id");
		iClientSecret = pConfig.get("DYNAMICS.client_secret");
		iTokens = pTokens;
	}

	public void handle(HttpExchange pExchange) throws IOException {
		Map<String, String> lForm = StandInServer.parameters(StandInServer.body(pExchange));
		if (!"POST".equals(pExchange.getRequestMethod()) || !pExchange.getRequestURI().getPath().endsWith("/oauth2/token")
				|| !"client_credentials".equals(lForm.get("grant_type")) || iClientId == null
				|| !iClientId.equals(lForm.get("client_id")) || iClientSecret == null
				|| !iClientSecret.equals(lForm.get("client_secret"))) {
			StandInServer.send(pExchange, 401, "{\"error\": \"invalid_client\"}");
			return;
		}
		String lToken = UUID.randomUUID().toString();
		iTokens.add(lToken);
		StandInServer.send(pExchange, 200, "{\"access_token\": \"" + lToken + "\", \"token_type\": \"Bearer\"}");
	}
}
