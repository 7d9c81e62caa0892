// Stand-in for the Ventureplan (Cheyenne) web application at LOCAL_BASE, which can't be had here:
// login with Cheyenne.username and Cheyenne.password, sessions with their cntxt, logout, and the
// mailforward store, which writes content to a file named content_id in <data>/mailforward.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class CheyenneHandler implements HttpHandler {

	private final String iUser;
	private final String iPassword;
	private final File iMailforward;
	/** session id to cntxt */
	private final Map<String, String> iSessions = new ConcurrentHashMap<String, String>();

	CheyenneHandler(ConfigurationProperties pConfig, File pData) {
		iUser = pConfig.get("Cheyenne.username");
		iPassword = pConfig.get("Cheyenne.password");
		iMailforward = new File(pData, "mailforward");
	}

	public void handle(HttpExchange pExchange) throws IOException {
		String lSession = StandInServer.cookie(pExchange, "JSESSIONID");
		if (pExchange.getRequestURI().getPath().startsWith("/jsp/logout.jsp")) {
			if (lSession != null) {
				iSessions.remove(lSession);
			}
			StandInServer.send(pExchange, 200, "logged out");
			return;
		}
		if ("POST".equals(pExchange.getRequestMethod())) {
			store(pExchange, lSession, StandInServer.parameters(StandInServer.body(pExchange)));
			return;
		}
		Map<String, String> lParams = StandInServer.parameters(pExchange.getRequestURI().getRawQuery());
		boolean lCredentials = iUser != null && iUser.equals(lParams.get("_username")) && iPassword != null
				&& iPassword.equals(lParams.get("_passwd"));
		if (lCredentials) {
			lSession = UUID.randomUUID().toString().replace("-", "");
			iSessions.put(lSession, UUID.randomUUID().toString());
		} else if (lSession == null || !iSessions.containsKey(lSession) || !"cntxt".equals(lParams.get("cmode"))) {
			StandInServer.send(pExchange, 401, "not logged in");
			return;
		}
		pExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + lSession + "; Path=/");
		StandInServer.send(pExchange, 200, "cntxt".equals(lParams.get("cmode")) ? iSessions.get(lSession) : "Ventureplan");
	}

	private void store(HttpExchange pExchange, String pSession, Map<String, String> pForm) throws IOException {
		String lCntxt = pSession == null ? null : iSessions.get(pSession);
		if (!"xml.mailforward_store".equals(pForm.get("cddid")) || lCntxt == null || !lCntxt.equals(pForm.get("cntxt"))
				|| pForm.get("content_id") == null) {
			StandInServer.send(pExchange, 403, "forbidden");
			return;
		}
		iMailforward.mkdirs();
		File lFile = new File(iMailforward, new File(pForm.get("content_id")).getName());
		Files.writeString(lFile.toPath(), pForm.getOrDefault("content", ""), StandardCharsets.UTF_8);
		StandInServer.send(pExchange, 200, "<stored/>");
	}
}
