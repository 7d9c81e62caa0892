/*
 * Base for the operations that bring KVK data into dataset Organisatie: subclasses supply
 * executeAsValueMap and getDescription and combine readOrganisation, which loads the row of
 * parameter org_id, with lookupKvk, which runs OrganisationSearchOperation by KVK number and
 * flattens its first hit into a map of the cFields. Parameters are collected through
 * setParameter(String, Object) before execution; the list overload discards its values.
 * getOrganisatie asks a new XamEngine for the dataset on each call.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.kvk.OrganisationSearchOperation;

/**
 * Shared part of the operations that bring KVK data into the Organisatie dataset: the lookup at
 * KVK by KVK number and the reading of a stored organisation. executeAsValueMap does the work.
 */
public abstract class KvkOrganisationOperation implements Operation {

	/**
	 * The organisation fields that KVK gives, in the order they are written and compared.
	 */
	protected static final String[] cFields = { "naam", "kvknummer", "vestigingsnummer", "adres", "postcode", "plaats" };

	protected Map<String, Object> iParams = new HashMap<String, Object>();
	protected Properties iProperties;
	protected Dataset iDataset;

	/**
	 * The first organisation that KVK finds for the number, field by field.
	 */
	protected Map<String, Object> lookupKvk(Object pKvkNummer) throws OperationException {
		// The number is checked through toString, so an empty String is rejected just like null.
		if (pKvkNummer == null || pKvkNummer.toString().isEmpty()) {
			throw new OperationException("No kvknummer");
		}
		OrganisationSearchOperation lSearch = new OrganisationSearchOperation();
		lSearch.setProperties(iProperties);
		// Name and place are passed as empty text and the number as text, so only orgkvk carries a
		// search value.
		lSearch.setParameter("orgnaam", "");
		lSearch.setParameter("orgplaats", "");
		lSearch.setParameter("orgkvk", pKvkNummer.toString());
		Map<String, List<Object>> lFound = lSearch.executeAsValueMap();
		// A missing or empty kvknummer column in the search result means no hit.
		if (lFound.get("kvknummer") == null || lFound.get("kvknummer").isEmpty()) {
			throw new OperationException("Organisation " + pKvkNummer + " not found at KVK");
		}
		Map<String, Object> lRetVal = new LinkedHashMap<String, Object>();
		// Only the first value of each result column is kept, in cFields order; when the method
		// returns, the map has all six keys.
		for (String lField : cFields) {
			lRetVal.put(lField, lFound.get(lField).get(0));
		}
		return lRetVal;
	}

	protected Dataset getOrganisatie() throws OperationException {
		try {
			return new XamEngine().getDataset("Organisatie");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
	}

	/**
	 * The stored organisation of parameter org_id.
	 */
	protected Map<String, Object> readOrganisation() throws OperationException {
		// Only org_id is set on the read, and the first row is used even when more come back.
		Operation lRead = getOrganisatie().getRead();
		lRead.setParameter("org_id", iParams.get("org_id"));
		List<Map<String, Object>> lRows = lRead.executeAsValueList();
		// A null and an empty result both mean no match and throw with the org_id in the message.
		if (lRows == null || lRows.isEmpty()) {
			throw new OperationException("Organisation " + iParams.get("org_id") + " not found");
		}
		return lRows.get(0);
	}

	public Operator getOperator(String pName) {
		return null;
	}

	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	public void setParameter(String pName, List<Object> pValue) {
	}

	public boolean canExecute() {
		return true;
	}

	public boolean supportsResultset() {
		return false;
	}

	public ResultSet executeAsResultset() throws OperationException {
		return null;
	}

	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		return null;
	}

	public void close() {
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	public void setDataset(Dataset pDS) {
		iDataset = pDS;
	}
}
