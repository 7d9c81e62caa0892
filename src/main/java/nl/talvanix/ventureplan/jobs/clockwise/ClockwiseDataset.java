/*
 * Exposes one named import operation, ImportFromClockwise, through the engine's Dataset interface,
 * while the create, read, update, delete and list getters return null. A caller takes a name from
 * listOperations and passes it to getOperation, which builds the operation and hands it the
 * properties stored earlier by setProperties.
 */
package nl.talvanix.ventureplan.jobs.clockwise;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class ClockwiseDataset implements Dataset {

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();
	@SuppressWarnings("unused")
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(ClockwiseDataset.class);

	private Properties iProperties;

	/**
	 * No generic CRUD or list operation exists here; work is offered only through the named
	 * operations of getOperation.
	 */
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

	@Override
	public List<String> listOperations() {
		List<String> lRetVal = new ArrayList<String>();
		// The simple class name must equal the case label in getOperation, or a listed name would
		// come back as null.
		lRetVal.add(ImportFromClockwise.class.getSimpleName());
		return lRetVal;
	}

	@Override
	public Operation getOperation(String pOperation) throws OperationException {
		Operation lOperation = null;

		// A null name throws NullPointerException from the string switch, and any unlisted name
		// returns null.
		switch (pOperation) {
		case "ImportFromClockwise":
			lOperation = new ImportFromClockwise();
			// The operation gets whatever setProperties stored before this call, so properties set
			// later do not reach operations already created.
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
		return "Dataset voor imports vanuit Clockwise";
	}

	public String getDocumentation() {
		ClassLoader classLoader = getClass().getClassLoader();
		InputStream lDocStream = classLoader.getResourceAsStream("clockwise/documentation.md");
		try {
			return IOUtil.toString(lDocStream);
		} catch (IOException e) {
			log4j.error("Could not get documentation", e);
			return null;
		}
	}

}
