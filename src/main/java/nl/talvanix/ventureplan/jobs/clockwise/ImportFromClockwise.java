/*
 * Fetches hour records as JSON from the URL in configuration key CLOCKWISE.url and replays each
 * record into the Import operation of dataset Uren. Values given to setParameter(String, Object)
 * are collected in iParams and all become query parameters of one GET, so they have to be set
 * before executeAsValueList runs; the list overload ignores its values. executeAsValueList is the
 * one execute method that does work, since executeAsValueMap and executeAsResultset return null.
 * Each record's fields go both to Import and into the returned row, so the result mirrors what was
 * imported, in JSON field order.
 */
package nl.talvanix.ventureplan.jobs.clockwise;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * Imports the hour records of Clockwise: each record is handed to operation Import of dataset
 * Uren, and the records are returned as rows.
 */
public class ImportFromClockwise implements Operation {

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(ImportFromClockwise.class);

	private Properties iProperties;
	/**
	 * A HashMap gives no iteration order, so the order of query parameters in the GET is not
	 * fixed; setting the same name twice keeps the last value.
	 */
	private Map<String, Object> iParams = new HashMap<String, Object>();
	private Dataset iDataset;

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

	/**
	 * GETs CLOCKWISE.url with the operation's parameters as query parameters. Any status other
	 * than 200 throws.
	 */
	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		String lProc = "Import from Clockwise";
		PROCESS_LOGGER.start(lProc);
		List<Map<String, Object>> lRetVal = new ArrayList<Map<String, Object>>();
		// Both keys are read on every run, so a CLOCKWISE.token changed in the configuration takes
		// effect on the next call without a new operation instance.
		String lUrl = ConfigurationProperties.get().get("CLOCKWISE.url");
		String lToken = ConfigurationProperties.get().get("CLOCKWISE.token");
		JsonNode lRecords;
		try (CloseableHttpClient lClient = HttpClients.createDefault()) {
			URIBuilder lUri = new URIBuilder(lUrl);
			// Each stored parameter becomes exactly one query parameter, with String.valueOf
			// turning non-String values such as numbers into text.
			for (Map.Entry<String, Object> lParam : iParams.entrySet()) {
				lUri.addParameter(lParam.getKey(), String.valueOf(lParam.getValue()));
			}
			HttpGet lGet = new HttpGet(lUri.build());
			// The token is sent as an OAuth bearer token; a token the server refuses yields a
			// non-200 answer and the method throws before any record is imported.
			lGet.addHeader("Authorization", "Bearer " + lToken);
			lGet.addHeader("Accept", "application/json");
			log4j.info("Get hours from " + lGet.getURI());
			try (CloseableHttpResponse lResponse = lClient.execute(lGet)) {
				// The body is read while the response is still open; try-with-resources closes
				// response and client also when the status check below throws.
				String lBody = IOUtils.toString(lResponse.getEntity().getContent(), "UTF-8");
				// Only 200 counts as success; for example an answer of 401 throws with message
				// "Clockwise answered httpstatus: 401".
				if (lResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new OperationException("Clockwise answered httpstatus: " + lResponse.getStatusLine().getStatusCode());
				}
				// readTree parses the whole body; iterating a JsonNode yields array elements, or
				// field values for an object, and nothing for a scalar, so an empty array imports
				// nothing and returns an empty list.
				lRecords = new ObjectMapper().readTree(lBody);
			}
		} catch (IOException | URISyntaxException e) {
			throw new OperationException("Error fetching hours from Clockwise", e);
		}

		Dataset lUren;
		try {
			// The dataset is looked up only after the fetch succeeded, so a failed HTTP call
			// touches nothing in Uren.
			lUren = new XamEngine().getDataset("Uren");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		// Each record gets its own LinkedHashMap, so every returned row keeps the field order of
		// its JSON object.
		for (JsonNode lRecord : lRecords) {
			Map<String, Object> lRow = new LinkedHashMap<String, Object>();
			Operation lImport = lUren.getOperation("Import");
			Iterator<Map.Entry<String, JsonNode>> lFields = lRecord.fields();
			while (lFields.hasNext()) {
				Map.Entry<String, JsonNode> lField = lFields.next();
				// JSON null becomes Java null, numbers keep a Number type through numberValue, and
				// everything else becomes asText: booleans give "true" or "false", nested objects
				// and arrays give an empty string.
				Object lValue = lField.getValue().isNull() ? null : lField.getValue().isNumber() ? lField.getValue().numberValue() : lField.getValue().asText();
				lRow.put(lField.getKey(), lValue);
				lImport.setParameter(lField.getKey(), lValue);
			}
			// The Import result is discarded; an exception from it ends the loop, so records
			// imported before it stay imported and PROCESS_LOGGER.complete is not reached.
			lImport.executeAsValueMap();
			lRetVal.add(lRow);
		}
		PROCESS_LOGGER.complete(lProc);
		return lRetVal;
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDataset) {
		iDataset = pDataset;
	}

	@Override
	public String getDescription() {
		return "Imports hours from Clockwise";
	}
}
