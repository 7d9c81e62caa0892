/*
 * Test helpers around the database named by xam.jdbc.url: install loads the example configuration
 * files and resets the schema, and sql and rows change or query it, each over a new JDBC
 * connection. startStandIn writes an extra properties file into a test folder so the StandInServer
 * data and the financial cache live there, installs with it, and then starts the server from the
 * installed configuration.
 */
package nl.talvanix.ventureplan.jobs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.ConfigurationProperties;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Installs the example configuration on an empty in-memory database, and reads and writes it.
 */
public class TestSupport {

	public static void install(File... pExtra) throws SQLException {
		// The extra files come after the example and test properties in the array passed to
		// ConfigurationProperties.
		List<File> lFiles = new ArrayList<File>(List.of(new File("stubs/configuration.properties"), new File("src/test/resources/test.properties")));
		lFiles.addAll(List.of(pExtra));
		ConfigurationProperties.set(new ConfigurationProperties(lFiles.toArray(new File[0])));
		// These are H2 commands: every object is dropped first, so each install starts from
		// stubs/schema.sql alone.
		sql("drop all objects; runscript from 'stubs/schema.sql'");
	}

	/**
	 * Installs the configuration with the stand-in's data folder (and the financial cache) in
	 * pDir, and starts the stand-in.
	 */
	public static HttpServer startStandIn(Path pDir, String... pSettings) throws IOException, SQLException {
		Path lSettings = pDir.resolve("standin.properties");
		// Each pSettings entry becomes one line of the file, for example "KEY=value".
		Files.writeString(lSettings, "standin.data=" + pDir.resolve("data") + "\nFINANCIAL.CachePath=" + pDir + "\n"
				+ String.join("\n", pSettings) + "\n");
		install(lSettings.toFile());
		return StandInServer.start(ConfigurationProperties.get());
	}

	public static Dataset dataset(String pName) throws Exception {
		return new XamEngine().getDataset(pName);
	}

	public static void sql(String pSql) throws SQLException {
		try (Connection lConnection = connect(); Statement lStatement = lConnection.createStatement()) {
			lStatement.execute(pSql);
		}
	}

	/**
	 * The rows of a query, each as its columns' text joined by "|".
	 */
	public static List<String> rows(String pQuery) throws SQLException {
		List<String> lRows = new ArrayList<String>();
		try (Connection lConnection = connect(); ResultSet lResult = lConnection.createStatement().executeQuery(pQuery)) {
			while (lResult.next()) {
				List<String> lRow = new ArrayList<String>();
				// Column indexes start at 1, and String.valueOf writes SQL NULL as "null", so a
				// row of 1 and NULL gives "1|null".
				for (int i = 1; i <= lResult.getMetaData().getColumnCount(); i++) {
					lRow.add(String.valueOf(lResult.getObject(i)));
				}
				lRows.add(String.join("|", lRow));
			}
		}
		return lRows;
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(ConfigurationProperties.get().get("xam.jdbc.url"), "sa", "");
	}
}
