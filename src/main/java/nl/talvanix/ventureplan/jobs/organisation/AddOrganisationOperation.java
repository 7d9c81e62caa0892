/*
 * Creates one organisation: lookupKvk turns parameter orgkvk into the six KVK fields, each is set
 * as a parameter of the Create operation of Organisatie, and Create's value map is returned
 * unchanged.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;

/**
 * Creates the organisation of KVK number orgkvk from its KVK data, through Organisatie.Create.
 */
public class AddOrganisationOperation extends KvkOrganisationOperation {

	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		// A missing or empty orgkvk throws in lookupKvk before the Create operation is fetched.
		Map<String, Object> lKvkData = lookupKvk(iParams.get("orgkvk"));
		Operation lCreate = getOrganisatie().getOperation("Create");
		for (Map.Entry<String, Object> lField : lKvkData.entrySet()) {
			lCreate.setParameter(lField.getKey(), lField.getValue());
		}
		return lCreate.executeAsValueMap();
	}

	public String getDescription() {
		return "Adds an organisation from KVK";
	}
}
