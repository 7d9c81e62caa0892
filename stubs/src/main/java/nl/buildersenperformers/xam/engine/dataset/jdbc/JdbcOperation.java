// Stand-in for the XAM engine's JDBC operations, which the maker ships and no registry serves:
// runs its SQL with :name parameters; of several statements separated by ';', the last one's
// result is returned. A statement that is no query gives an empty result.
package nl.buildersenperformers.xam.engine.dataset.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.knowledgeplaza.util.Properties;

import org.h2.tools.SimpleResultSet;

public class JdbcOperation implements Operation {

	private static final Pattern cParameter = Pattern.compile("(?<!:):([A-Za-z_][A-Za-z0-9_]*)");

	private final JdbcDataset iJdbcDataset;
	private final String iName;
	private final String iSql;
	private Map<String, Object> iParams = new HashMap<String, Object>();

	JdbcOperation(JdbcDataset pDataset, String pName, String pSql) {
		iJdbcDataset = pDataset;
		iName = pName;
		iSql = pSql;
	}

	public Operator getOperator(String pName) {
		return null;
	}

	public void setParameter(String pName, Object pValue) {
		iParams.put(pName, pValue);
	}

	public void setParameter(String pName, List<Object> pValue) {
		iParams.put(pName, pValue);
	}

	public boolean canExecute() {
		return true;
	}

	public boolean supportsResultset() {
		return true;
	}

	public ResultSet executeAsResultset() throws OperationException {
		try {
			ResultSet lResult = null;
			for (String lSql : iSql.split(";")) {
				if (lSql.isBlank()) {
					continue;
				}
				List<String> lNames = new ArrayList<String>();
				Matcher lMatcher = cParameter.matcher(lSql);
				while (lMatcher.find()) {
					lNames.add(lMatcher.group(1));
				}
				PreparedStatement lStatement = iJdbcDataset.getConnection().prepareStatement(lMatcher.replaceAll("?"));
				for (int i = 0; i < lNames.size(); i++) {
					lStatement.setObject(i + 1, iParams.get(lNames.get(i)));
				}
				if (lStatement.execute()) {
					lStatement.closeOnCompletion();
					lResult = lStatement.getResultSet();
				} else {
					lStatement.close();
					lResult = null;
				}
			}
			return lResult != null ? lResult : new SimpleResultSet();
		} catch (SQLException e) {
			throw new OperationException("Operation " + iName + " failed: " + e.getMessage(), e);
		}
	}

	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		Map<String, List<Object>> lRetVal = new LinkedHashMap<String, List<Object>>();
		for (Map<String, Object> lRow : executeAsValueList()) {
			for (Map.Entry<String, Object> lEntry : lRow.entrySet()) {
				lRetVal.computeIfAbsent(lEntry.getKey(), k -> new ArrayList<Object>()).add(lEntry.getValue());
			}
		}
		return lRetVal;
	}

	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		List<Map<String, Object>> lRetVal = new ArrayList<Map<String, Object>>();
		try (ResultSet lResult = executeAsResultset()) {
			ResultSetMetaData lMetaData = lResult.getMetaData();
			while (lResult.next()) {
				Map<String, Object> lRow = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= lMetaData.getColumnCount(); i++) {
					lRow.put(lMetaData.getColumnLabel(i), lResult.getObject(i));
				}
				lRetVal.add(lRow);
			}
		} catch (SQLException e) {
			throw new OperationException(e);
		}
		return lRetVal;
	}

	public void close() {
	}

	public void setProperties(Properties pProperties) {
	}

	public void setDataset(Dataset pDataset) {
	}

	public String getDescription() {
		return iSql;
	}
}
