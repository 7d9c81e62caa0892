// Stand-in for the maker's ConfigurationProperties, which no registry serves: the configuration
// in force, built from property files; a later file overrides an earlier one.
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ConfigurationProperties {

	private static ConfigurationProperties cCurrent = null;

	private final Properties iProperties = new Properties();

	public ConfigurationProperties(File[] pFiles) {
		for (File lFile : pFiles) {
			try (InputStream lIn = new FileInputStream(lFile)) {
				iProperties.load(lIn);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static ConfigurationProperties get() {
		return cCurrent;
	}

	public static void set(ConfigurationProperties pProperties) {
		cCurrent = pProperties;
	}

	public String get(String pKey) {
		return iProperties.getProperty(pKey);
	}

	/**
	 * The key qualified by the caller's class name wins over the plain key.
	 */
	public String get2(Object pCaller, String pKey) {
		String lValue = get(pCaller.getClass().getName() + "." + pKey);
		return lValue != null ? lValue : get(pKey);
	}

	public Properties getProperties() {
		return iProperties;
	}
}
