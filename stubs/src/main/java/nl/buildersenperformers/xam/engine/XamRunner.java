// Runner doing the XAM engine's part, which the maker ships and no registry serves:
//   <configuration file> <Dataset>                     describes the dataset
//   <configuration file> <Dataset> <Operation> [--map|--list|--resultset] name=value name:int=value ...
//                                                      runs the operation, prints its result and closes it
package nl.buildersenperformers.xam.engine;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class XamRunner {

	public static void main(String[] pArgs) throws Exception {
		if (pArgs.length < 2) {
			System.err.println("usage: <configuration file> <Dataset> [<Operation> [--map|--list|--resultset] name=value name:int=value ...]");
			System.exit(2);
		}
		ConfigurationProperties.set(new ConfigurationProperties(new File[] { new File(pArgs[0]) }));
		Dataset lDataset = new XamEngine().getDataset(pArgs[1]);
		if (pArgs.length == 2) {
			System.out.println(pArgs[1] + ": " + lDataset.getDescription());
			System.out.println("Operations: " + lDataset.listOperations());
			String lDocumentation = lDataset.getDocumentation();
			if (lDocumentation != null) {
				System.out.println(lDocumentation);
			}
			return;
		}
		Operation lOperation = lDataset.getOperation(pArgs[2]);
		String lMode = "--list";
		for (int i = 3; i < pArgs.length; i++) {
			if (pArgs[i].startsWith("--")) {
				lMode = pArgs[i];
				continue;
			}
			String lName = pArgs[i].substring(0, pArgs[i].indexOf('='));
			String lValue = pArgs[i].substring(pArgs[i].indexOf('=') + 1);
			if (lName.endsWith(":int")) {
				lOperation.setParameter(lName.substring(0, lName.length() - 4), Integer.valueOf(lValue));
			} else {
				lOperation.setParameter(lName, lValue);
			}
		}
		switch (lMode) {
		case "--map":
			System.out.println(lOperation.executeAsValueMap());
			break;
		case "--resultset":
			print(lOperation.executeAsResultset());
			break;
		default:
			System.out.println(lOperation.executeAsValueList());
		}
		lOperation.close();
	}

	private static void print(ResultSet pResult) throws Exception {
		if (pResult == null) {
			System.out.println("null");
			return;
		}
		ResultSetMetaData lMetaData = pResult.getMetaData();
		List<String> lRow = new ArrayList<String>();
		for (int i = 1; i <= lMetaData.getColumnCount(); i++) {
			lRow.add(lMetaData.getColumnLabel(i));
		}
		System.out.println(lRow);
		// A result set that the operation read to the end already prints no more rows.
		while (!pResult.isClosed() && pResult.next()) {
			lRow.clear();
			for (int i = 1; i <= lMetaData.getColumnCount(); i++) {
				lRow.add(String.valueOf(pResult.getObject(i)));
			}
			System.out.println(lRow);
		}
	}
}
