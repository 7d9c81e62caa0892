/*
 * Makes one OAuth2 client-credentials token request against an Azure AD authority and returns the
 * access token text. The four constructor values are stored as given and sent on every getToken
 * call; nothing is cached, so each call builds its own HTTP client and makes a new request.
 */
package nl.talvanix.ventureplan.jobs.dynamics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Gets an access token from Azure AD with the client credentials grant.
 */
public class AzureLogin {

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();

	private String iClientId;
	private String iClientSecret;
	private String iResource;
	private String iAuthority;

	/**
	 * pAuthority gets "/oauth2/token" appended verbatim, so the value is used as a URL prefix; an
	 * authority ending in a slash gives a double slash in the path.
	 */
	public AzureLogin(String pClientId, String pClientSecret, String pResource, String pAuthority) {
		iClientId = pClientId;
		iClientSecret = pClientSecret;
		iResource = pResource;
		iAuthority = pAuthority;
	}

	/**
	 * Posts to authority + "/oauth2/token" and returns access_token. Any status other than 200
	 * throws.
	 */
	public String getToken() throws OperationException {
		HttpPost lPost = new HttpPost(iAuthority + "/oauth2/token");
		List<NameValuePair> lForm = new ArrayList<NameValuePair>();
		// The four fields are sent as a UTF-8 URL-encoded form body; resource names the API the
		// token is requested for.
		lForm.add(new BasicNameValuePair("grant_type", "client_credentials"));
		lForm.add(new BasicNameValuePair("client_id", iClientId));
		lForm.add(new BasicNameValuePair("client_secret", iClientSecret));
		lForm.add(new BasicNameValuePair("resource", iResource));
		try (CloseableHttpClient lClient = HttpClients.createDefault()) {
			lPost.setEntity(new UrlEncodedFormEntity(lForm, "UTF-8"));
			try (CloseableHttpResponse lResponse = lClient.execute(lPost)) {
				String lBody = IOUtils.toString(lResponse.getEntity().getContent(), "UTF-8");
				if (lResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// On failure the body is logged at warn before throwing, so the server's error
					// text reaches the log while the exception carries only the status code.
					log4j.warn("Token request failed: " + lBody);
					throw new OperationException("Could not get token, httpstatus: " + lResponse.getStatusLine().getStatusCode());
				}
				// get returns null when access_token is absent or the parsed body is not a JSON
				// object, and that case becomes an OperationException instead of a
				// NullPointerException.
				JsonNode lToken = new ObjectMapper().readTree(lBody).get("access_token");
				if (lToken == null) {
					throw new OperationException("No access_token in answer");
				}
				return lToken.asText();
			}
		} catch (IOException e) {
			throw new OperationException("Could not get token", e);
		}
	}
}
