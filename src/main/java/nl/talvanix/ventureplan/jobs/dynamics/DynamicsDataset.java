/*
 * Offers SyncProjects as the only named operation through the engine's Dataset interface, with the
 * CRUD and list getters returning null. A caller picks the name from listOperations, and
 * getOperation then builds a fresh SyncProjects and passes it the properties held from
 * setProperties.
 */
package nl.talvanix.ventureplan.jobs.dynamics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Dataset for Dynamics operations
 *
 */
public class DynamicsDataset implements Dataset {

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();

	private Properties iProperties;


	@Override
	public List<String> listOperations() {
		List<String> lRetVal = new ArrayList<String>();
		// This name has to match the case label "SyncProjects" in getOperation.
		lRetVal.add(SyncProjects.class.getSimpleName());
		return lRetVal;
	}

	@Override
	public Operation getOperation(String pOperation) throws OperationException {
		Operation lOperation = null;

		// Each matching call builds a new operation, so callers share no operation state; a null
		// name throws NullPointerException and an unknown one returns null.
		switch (pOperation) {
			case "SyncProjects":
				lOperation = new SyncProjects();
				lOperation.setProperties(iProperties);
				break;
		}
		return lOperation;
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties = pProperties;
	}


	@Override
	public String getDescription() {
		return "Synchronizes data to Dynamics";
	}

	/**
	 * Loads documentation.md from the dynamics classpath folder; an IOException is logged and
	 * turns into a null result.
	 */
	public String getDocumentation() {
		ClassLoader classLoader = getClass().getClassLoader();
		InputStream lDocStream = classLoader.getResourceAsStream("dynamics/documentation.md");
		try {
			return IOUtil.toString(lDocStream);
		} catch (IOException e) {
			log4j.error("Could not get documentation", e);
			return null;
		}
	}

	@Override
	public Operation getCreate() throws OperationException {
		return null;
	}


	@Override
	public Operation getRead() throws OperationException {
		return null;
	}


	@Override
	public Operation getUpdate() throws OperationException {
		return null;
	}

	@Override
	public Operation getDelete() throws OperationException {
		return null;
	}

	@Override
	public Operation getList() throws OperationException {
		return null;
	}

}
