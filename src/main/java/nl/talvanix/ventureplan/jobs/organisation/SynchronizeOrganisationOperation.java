/*
 * Reads organisation org_id, looks up its stored kvknummer at KVK, and sets org_id plus every KVK
 * field on the update operation of Organisatie. All six fields are written whether or not they
 * changed; the returned map gives each field a one-element list with the value sent, and it is
 * returned only if the update does not throw.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;

/**
 * Writes the KVK data over the stored organisation org_id, through Organisatie.Update, and
 * returns the values written.
 */
public class SynchronizeOrganisationOperation extends KvkOrganisationOperation {

	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		Map<String, Object> lStored = readOrganisation();
		Map<String, Object> lKvkData = lookupKvk(lStored.get("kvknummer"));
		Operation lUpdate = getOrganisatie().getUpdate();
		lUpdate.setParameter("org_id", iParams.get("org_id"));
		Map<String, List<Object>> lRetVal = new LinkedHashMap<String, List<Object>>();
		for (Map.Entry<String, Object> lField : lKvkData.entrySet()) {
			lUpdate.setParameter(lField.getKey(), lField.getValue());
			lRetVal.put(lField.getKey(), Collections.singletonList(lField.getValue()));
		}
		// The update's own result is discarded, while an exception from it propagates.
		lUpdate.executeAsValueMap();
		return lRetVal;
	}

	public String getDescription() {
		return "Synchronizes an organisation with KVK";
	}
}
