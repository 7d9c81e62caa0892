/*
 * Pushes changed project records to the Dynamics opportunities endpoint, one HTTP PATCH per
 * pending change. executeAsValueList fetches the changes for vp_project aimed at dynamics and gets
 * a bearer token through AzureLogin on the first change. For each change it loads the project row
 * through the Project dataset's DynamicsData operation, serialises it to JSON with Jackson and
 * sends it. Failures in building the data, serialising or sending mark that change as error code 8
 * and the loop goes on. The HTTP client and Project dataset are created in the constructor, and
 * the client is released in close.
 */
package nl.talvanix.ventureplan.jobs.dynamics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.model.Change;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 *
 * Dataset operations SyncProjects
 *
 */
public class SyncProjects implements Operation {

	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(SyncProjects.class);
	private Properties iProperties = null;
	private Map<String, Object> iParams = new HashMap<String, Object>();
	private XamEngine iXE = null;
	private Dataset iDataset;

	private Dataset iProjectDataset;

	private CloseableHttpClient iClient = null;

	/**
	 * The Project dataset is looked up eagerly; a DatasetException is rethrown unchecked, so a
	 * missing dataset fails at creation rather than at execution.
	 */
	public SyncProjects() {
		iClient = HttpClients.createDefault();
		iXE = new XamEngine();
		try {
			iProjectDataset = iXE.getDataset("Project");

		} catch (DatasetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {

	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean supportsResultset() {
		// Result sets are not offered, so callers run this operation through executeAsValueList.
		return false;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		return null;
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		List<Change> lChanges = null;
		// Fetched once and reused for every change; only its proj_id parameter is reset on each
		// iteration.
		Operation projData = iProjectDataset.getOperation("DynamicsData");
		ObjectMapper mapper = new ObjectMapper();
		String token = null;

		String clientId = ConfigurationProperties.get().get("DYNAMICS.client_id");
		String clientSecret = ConfigurationProperties.get().get("DYNAMICS.client_secret");
		String resource = ConfigurationProperties.get().get("DYNAMICS.resource");
		String authority = ConfigurationProperties.get().get("DYNAMICS.authority");
		if (log4j.isDebugEnabled()) {
			log4j.debug("DYNAMCS.client_id=" + clientId);
			// Only whether the secret is set is logged, never its value.
			log4j.debug("DYNAMCS.client_secret=" + (clientSecret == null ? null : "****"));
			log4j.debug("DYNAMCS.resource=" + resource);
			log4j.debug("DYNAMCS.authority=" + authority);
		}
		// This is the base collection URL; a single record is addressed by appending its id in
		// parentheses below.
		String dynamicsUrlBase = resource + "/api/data/v9.0/opportunities";

		lChanges = Change.getChanges("vp_project", "dynamics");
		for (Change lChange : lChanges) {
			log4j.info("Processing change: " + lChange.toString());
			// the token is retrieved once, for the first change
			if (token == null) {
				log4j.info("First change, get token from " + authority);
				AzureLogin azureLogin = new AzureLogin(clientId, clientSecret, resource, authority);
				token = azureLogin.getToken();
			}
			projData.setParameter("proj_id", lChange.getItemId());
			List<Map<String, Object>> lResults = projData.executeAsValueList();
			// An empty result marks the change as error 8 and moves on; if several rows come back,
			// only the first is used.
			if (lResults.isEmpty()) {
				log4j.warn("Change id: " + lChange.getId() + " has no project data!!!");
				lChange.markAsError(8, "No project data");
				continue;
			}
			StringWriter lBodyJson = new StringWriter();
			// For example, a dynamics_id of 42 gives the base followed by "(42)"; the key is then
			// removed so it is not sent in the JSON body.
			String dynamicsUrl = dynamicsUrlBase + "(" + lResults.get(0).get("dynamics_id") + ")";
			lResults.get(0).remove("dynamics_id");

			try {
				mapper.writeValue(lBodyJson, lResults.get(0));
			} catch (IOException e) {
				log4j.warn("Change id: " + lChange.getId() + " has errors when creating body", e);
				lChange.markAsError(8, "Error creating body!");
				continue;
			}
			if (log4j.isDebugEnabled()) {
				log4j.debug("JSON body: " + lBodyJson.toString());
			}
			log4j.info("Sending change " + lChange.toString() + " data to " + resource);
			HttpPatch patch = new HttpPatch(dynamicsUrl);
			patch.addHeader("Authorization", "Bearer " + token);
			patch.addHeader("Content-Type","application/json; charset=utf-8");
			patch.addHeader("Accept", "application/json");
			patch.addHeader("OData-MaxVersion", "4.0");
			patch.addHeader("OData-Version", "4.0");
			try {
				StringEntity body = new StringEntity(lBodyJson.toString(), "UTF-8");
				patch.setEntity(body);
				log4j.info("Send to url: " + dynamicsUrl);
				log4j.debug("-- body: " + patch.toString());
				CloseableHttpResponse lGetResponse = iClient.execute(patch);         // send request
				// Only 204 No Content counts as success; any other status logs the response body
				// and marks the change as error 8 with that status.
				if (lGetResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
					log4j.warn("Change id: " + lChange.getId() + " has errors when sending body, httpstatus: "+ lGetResponse.getStatusLine().getStatusCode());
					String lerror = IOUtils.toString(lGetResponse.getEntity().getContent(), "UTF-8");
					log4j.warn("--returnb body: " + lerror);
					lChange.markAsError(8, "Error sending body, httpstatus: "+ lGetResponse.getStatusLine().getStatusCode());
					continue;
				}
			} catch (IOException e) {
				log4j.warn("Change id: " + lChange.getId() + " has errors when sending body", e);
				lChange.markAsError(8, "Error sending body!");
				continue;
			}
			// Reached only when the PATCH returned 204.
			lChange.markAsSuccess();
		}
		// No result rows are produced; the outcome is recorded on each Change instead.
		return null;
	}

	@Override
	public void close() {
		// Closes the client created in the constructor and ignores any exception from closing.
		IOUtils.closeQuietly(iClient);
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDataset) {
		this.iDataset = pDataset;
	}

	@Override
	public String getDescription() {
		return "Synchronizes project data to Dynamics";
	}

}
