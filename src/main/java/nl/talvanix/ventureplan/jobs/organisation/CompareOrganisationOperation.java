/*
 * Reads the stored organisation of org_id, looks up its stored kvknummer at KVK and compares the
 * two field by field in cFields order. Matching fields are left out, so identical data gives three
 * empty lists, and entry i of veld, ventureplan and kvk always describes the same field.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.buildersenperformers.xam.engine.OperationException;

/**
 * Lists the fields of organisation org_id whose Ventureplan and KVK values differ, as lists veld,
 * ventureplan and kvk.
 */
public class CompareOrganisationOperation extends KvkOrganisationOperation {

	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		Map<String, Object> lStored = readOrganisation();
		Map<String, Object> lKvkData = lookupKvk(lStored.get("kvknummer"));
		List<Object> lVeld = new ArrayList<Object>();
		List<Object> lVentureplan = new ArrayList<Object>();
		List<Object> lKvkValues = new ArrayList<Object>();
		for (Map.Entry<String, Object> lField : lKvkData.entrySet()) {
			Object lStoredValue = lStored.get(lField.getKey());
			// The stored value is compared as text, so a stored number 12345678 matches a KVK
			// value given as the String "12345678"; two nulls also count as equal.
			if (!Objects.equals(lStoredValue == null ? null : lStoredValue.toString(), lField.getValue())) {
				lVeld.add(lField.getKey());
				lVentureplan.add(lStoredValue);
				lKvkValues.add(lField.getValue());
			}
		}
		Map<String, List<Object>> lRetVal = new LinkedHashMap<String, List<Object>>();
		lRetVal.put("veld", lVeld);
		lRetVal.put("ventureplan", lVentureplan);
		lRetVal.put("kvk", lKvkValues);
		return lRetVal;
	}

	public String getDescription() {
		return "Compares an organisation with KVK";
	}
}
