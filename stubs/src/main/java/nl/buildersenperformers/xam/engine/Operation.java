// Stand-in for the XAM engine's Operation interface, which the maker ships and no registry serves.
package nl.buildersenperformers.xam.engine;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import nl.knowledgeplaza.util.Properties;

public interface Operation extends Operator {

	boolean canExecute();

	boolean supportsResultset();

	ResultSet executeAsResultset() throws OperationException;

	Map<String, List<Object>> executeAsValueMap() throws OperationException;

	List<Map<String, Object>> executeAsValueList() throws OperationException;

	void close();

	void setProperties(Properties pProperties);

	void setDataset(Dataset pDataset);

	String getDescription();
}
