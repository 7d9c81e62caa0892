/*
 * Serves as a XAM dataset that offers only four named organisation operations; the create, read,
 * update, delete, list, description and documentation accessors all return null. getOperation
 * builds a new operation on every call and gives it the properties stored by setProperties, so
 * setProperties must run first or operations receive null. listOperations reports the same four
 * names that getOperation accepts.
 */
package nl.talvanix.ventureplan.jobs.organisation;

import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.kvk.OrganisationSearchOperation;

public class OrganisationDataset implements Dataset {

	/**
	 * Stays null until setProperties is called and is shared by every operation this dataset
	 * creates.
	 */
	private Properties iProperties = null;

	public Operation getCreate() throws OperationException {
		return null;
	}

	public Operation getDelete() throws OperationException {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getDocumentation() {
		return null;
	}

	public Operation getList() throws OperationException {
		return null;
	}

	@Override
	public Operation getOperation(String pOperationName)
			throws OperationException {

		Operation lRet;
		// A null name throws NullPointerException from the string switch; an unknown name falls to
		// the default case and returns null.
		switch (pOperationName) {

		case "OrganisationSearch":
			lRet = new OrganisationSearchOperation();
			lRet.setProperties(iProperties);
			return lRet;
		case "OrganisationAdd":
			lRet = new AddOrganisationOperation();
			lRet.setProperties(iProperties);
			return lRet;
		case "OrganisationSynch":
			lRet = new SynchronizeOrganisationOperation();
			lRet.setProperties(iProperties);
			return lRet;
		case "OrganisationCompare":
			lRet = new CompareOrganisationOperation();
			lRet.setProperties(iProperties);
			return lRet;
		default:
			lRet = null;
		}

		return lRet;
	}

	@Override
	public Operation getRead() throws OperationException {
		return null;
	}

	public Operation getUpdate() throws OperationException {
		return null;
	}

	/**
	 * Builds a new list on each call; its names must match the switch cases in getOperation.
	 */
	public List<String> listOperations() {
		List<String> lRetVal = new ArrayList<String>();
		lRetVal.add("OrganisationSearch");
		lRetVal.add("OrganisationAdd");
		lRetVal.add("OrganisationSynch");
		lRetVal.add("OrganisationCompare");
		return lRetVal;
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

}
