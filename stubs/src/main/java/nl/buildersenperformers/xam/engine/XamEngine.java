// Stand-in for the XAM engine, which the maker ships and no registry serves. It reads the dataset
// definitions from the configuration in force:
//   xam.dataset.<Name>.class=<Dataset class>
//   xam.dataset.<Name>.operation.<Op>=<SQL with :name parameters>, or .operation.<Op>.class=<Operation class>
//   xam.dataset.<Name>.property.<key>=<value>
package nl.buildersenperformers.xam.engine;

import java.util.Map;
import java.util.TreeMap;

import nl.buildersenperformers.xam.engine.dataset.jdbc.JdbcDataset;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

public class XamEngine {

	public Dataset getDataset(String pName) throws DatasetException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		if (lConfig == null) {
			throw new DatasetException("No configuration in force");
		}
		String lPrefix = "xam.dataset." + pName + ".";
		Properties lProperties = new Properties();
		Map<String, String> lOperations = new TreeMap<String, String>();
		for (String lKey : lConfig.getProperties().stringPropertyNames()) {
			if (lKey.startsWith(lPrefix + "property.")) {
				lProperties.setProperty(lKey.substring((lPrefix + "property.").length()), lConfig.get(lKey));
			} else if (lKey.startsWith(lPrefix + "operation.")) {
				lOperations.put(lKey.substring((lPrefix + "operation.").length()), lConfig.get(lKey));
			}
		}
		Dataset lDataset;
		String lClass = lConfig.get(lPrefix + "class");
		if (lClass != null) {
			try {
				lDataset = (Dataset) Class.forName(lClass).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new DatasetException(e);
			}
		} else if (!lOperations.isEmpty()) {
			lDataset = new JdbcDataset(pName, lOperations, lConfig);
		} else {
			throw new DatasetException("Unknown dataset: " + pName);
		}
		lDataset.setProperties(lProperties);
		return lDataset;
	}
}
