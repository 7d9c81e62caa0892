// Stand-in HTTP server for the servers the jobs talk to, which can't be had here: the Ventureplan
// web application (CheyenneHandler) and its docstore (DocstoreHandler), the KVK search
// (KvkHandler), Azure AD (AzureAdHandler) with Dynamics (DynamicsHandler), and Clockwise
// (ClockwiseHandler). Each is served under the path of its URL in the configuration. It listens on localhost,
// port standin.port, and keeps its files in folder standin.data of the configuration file that the
// jobs read:
//   java standin.StandInServer <configuration file>
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class StandInServer {

	public static void main(String[] pArgs) throws IOException {
		ConfigurationProperties.set(new ConfigurationProperties(new File[] { new File(pArgs[0]) }));
		HttpServer lServer = start(ConfigurationProperties.get());
		System.out.println("Stand-in listening on http://localhost:" + lServer.getAddress().getPort());
	}

	public static HttpServer start(ConfigurationProperties pConfig) throws IOException {
		File lData = new File(pConfig.get("standin.data"));
		lData.mkdirs();
		HttpServer lServer = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(pConfig.get("standin.port"))), 0);
		CheyenneHandler lCheyenne = new CheyenneHandler(pConfig, lData);
		lServer.createContext("/cheyenne", lCheyenne);
		lServer.createContext("/jsp/logout.jsp", lCheyenne);
		lServer.createContext("/docstore", new DocstoreHandler(lData));
		lServer.createContext(path(pConfig, "kvk.Searchurl"), new KvkHandler(pConfig, lData));
		Set<String> lTokens = ConcurrentHashMap.newKeySet();
		lServer.createContext(path(pConfig, "DYNAMICS.authority"), new AzureAdHandler(pConfig, lTokens));
		lServer.createContext(path(pConfig, "DYNAMICS.resource"), new DynamicsHandler(lData, lTokens));
		lServer.createContext(path(pConfig, "CLOCKWISE.url"), new ClockwiseHandler(pConfig, lData));
		lServer.start();
		return lServer;
	}

	private static String path(ConfigurationProperties pConfig, String pUrlKey) {
		return URI.create(pConfig.get(pUrlKey)).getPath();
	}

	/**
	 * The parameters of a query string or a form body.
	 */
	static Map<String, String> parameters(String pEncoded) {
		Map<String, String> lRetVal = new HashMap<String, String>();
		if (pEncoded != null) {
			for (String lPair : pEncoded.split("&")) {
				int lEq = lPair.indexOf('=');
				if (lEq > 0) {
					lRetVal.put(URLDecoder.decode(lPair.substring(0, lEq), StandardCharsets.UTF_8),
							URLDecoder.decode(lPair.substring(lEq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return lRetVal;
	}

	/**
	 * The value of a cookie of the request, or null.
	 */
	static String cookie(HttpExchange pExchange, String pName) {
		List<String> lHeaders = pExchange.getRequestHeaders().get("Cookie");
		String lRetVal = null;
		if (lHeaders != null) {
			for (String lHeader : lHeaders) {
				for (String lCookie : lHeader.split(";")) {
					String[] lPair = lCookie.trim().split("=", 2);
					if (lPair.length == 2 && lPair[0].equals(pName)) {
						lRetVal = lPair[1];
					}
				}
			}
		}
		return lRetVal;
	}

	static String body(HttpExchange pExchange) throws IOException {
		try (InputStream lIn = pExchange.getRequestBody()) {
			ByteArrayOutputStream lOut = new ByteArrayOutputStream();
			lIn.transferTo(lOut);
			return lOut.toString(StandardCharsets.UTF_8);
		}
	}

	static void send(HttpExchange pExchange, int pStatus, String pContentType, byte[] pBody) throws IOException {
		if (pContentType != null) {
			pExchange.getResponseHeaders().set("Content-Type", pContentType);
		}
		pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
		try (OutputStream lOut = pExchange.getResponseBody()) {
			lOut.write(pBody);
		}
	}

	static void send(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		send(pExchange, pStatus, "text/plain; charset=utf-8", pBody.getBytes(StandardCharsets.UTF_8));
	}
}
