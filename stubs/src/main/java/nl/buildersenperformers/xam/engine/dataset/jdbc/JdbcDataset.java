// Stand-in for the XAM engine's JDBC datasets, which the maker ships and no registry serves: each
// operation is SQL from the configuration, or an Operation class. The database is the one of
// xam.jdbc.url, xam.jdbc.user and xam.jdbc.password.
package nl.buildersenperformers.xam.engine.dataset.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

public class JdbcDataset implements Dataset {

	private static final Map<String, Connection> cConnections = new HashMap<String, Connection>();

	private final String iName;
	private final Map<String, String> iOperations;
	private final String iUrl;
	private final String iUser;
	private final String iPassword;
	private Properties iProperties;

	public JdbcDataset(String pName, Map<String, String> pOperations, ConfigurationProperties pConfig) {
		iName = pName;
		iOperations = pOperations;
		iUrl = pConfig.get("xam.jdbc.url");
		iUser = pConfig.get("xam.jdbc.user");
		iPassword = pConfig.get("xam.jdbc.password");
	}

	/**
	 * One open connection a database URL, shared by all datasets of this process.
	 */
	Connection getConnection() throws SQLException {
		synchronized (cConnections) {
			Connection lConnection = cConnections.get(iUrl);
			if (lConnection == null || lConnection.isClosed()) {
				lConnection = DriverManager.getConnection(iUrl, iUser, iPassword);
				cConnections.put(iUrl, lConnection);
			}
			return lConnection;
		}
	}

	public Operation getCreate() throws OperationException {
		return getOperation("Create");
	}

	public Operation getRead() throws OperationException {
		return getOperation("Read");
	}

	public Operation getUpdate() throws OperationException {
		return getOperation("Update");
	}

	public Operation getDelete() throws OperationException {
		return getOperation("Delete");
	}

	public Operation getList() throws OperationException {
		return getOperation("List");
	}

	public List<String> listOperations() {
		List<String> lRetVal = new ArrayList<String>();
		for (String lKey : iOperations.keySet()) {
			lRetVal.add(lKey.endsWith(".class") ? lKey.substring(0, lKey.length() - 6) : lKey);
		}
		return lRetVal;
	}

	public Operation getOperation(String pOperation) throws OperationException {
		Operation lOperation;
		String lClass = iOperations.get(pOperation + ".class");
		if (lClass != null) {
			try {
				lOperation = (Operation) Class.forName(lClass).getDeclaredConstructor().newInstance();
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof OperationException) {
					throw (OperationException) e.getCause();
				}
				throw new OperationException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new OperationException(e);
			}
		} else if (iOperations.containsKey(pOperation)) {
			lOperation = new JdbcOperation(this, pOperation, iOperations.get(pOperation));
		} else {
			throw new OperationException("Unknown operation " + iName + "." + pOperation);
		}
		lOperation.setProperties(iProperties);
		lOperation.setDataset(this);
		return lOperation;
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	public String getDescription() {
		return "JDBC dataset " + iName;
	}

	public String getDocumentation() {
		return null;
	}
}
