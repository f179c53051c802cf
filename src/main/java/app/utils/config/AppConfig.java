/*
 * Builds one lazily created, process-wide configuration view that looks a key up first in JVM
 * system properties, then in environment variables, then in properties read from a list of file
 * locations. The static setters only edit the location list and the override table. The list is
 * read once, when the instance is built, so changes must come before the first getInstance call or
 * be followed by reload. All static getters go through getCfg, which creates the instance on first
 * use.
 */
package app.utils.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads configurations
 * 0) System properties and environment variables
 * 1) Config properties from file
 */
public class AppConfig {

	public static final String LIST_DELIMITER = ",";

	private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

	private static AppConfig instance;

	/**
	 * Read by the constructor. setConfigFileLocation and addConfigFileLocation replace or prepend
	 * to it, and null means no file source at all.
	 */
	private static List<String> sourceFileLocations = new ArrayList<>(
			Arrays.asList("config/application.properties"));

	/**
	 * Kept apart from the composite view: nothing here merges it into configs, and the getter
	 * returns this same mutable object.
	 */
	private static Properties contextParamsOverride = new Properties();

	private CompositeConfiguration configs;

	private AppConfig() throws ConfigurationException {
		// combines all configuration sources to a single provider
		configs = new CompositeConfiguration();

		// 0) SystemConfiguration and EnvironmentConfiguration
		SystemConfiguration sysConfigs = new SystemConfiguration();
		EnvironmentConfiguration envConfigs = new EnvironmentConfiguration();
		// 1) PropertyConfiguration
		PropertiesConfiguration propsConfigs = new PropertiesConfiguration();
		// 0) SystemConfiguration and EnvironmentConfiguration take precedence
		configs.addConfiguration(sysConfigs);
		// CompositeConfiguration answers from the first source holding the key, so this add order
		// makes system properties beat environment variables, and both beat any file.
		configs.addConfiguration(envConfigs);

		if (AppConfig.sourceFileLocations != null) {
			// 1) PropertyConfiguration
			AppConfig.sourceFileLocations.forEach(sourceFileLocation -> AppConfig.addConfigsFromFile(propsConfigs, sourceFileLocation));
			configs.addConfiguration(propsConfigs);
		}
	}

	/**
	 * Tries the location as a file system path first and falls back to a classpath resource. A
	 * missing resource or a read failure is only logged, so the constructor goes on with whatever
	 * was loaded.
	 */
	public static void addConfigsFromFile(PropertiesConfiguration propsConfigs, String sourceFileLocation) {
		try {
			Path filePath = Path.of(sourceFileLocation);
			if (Files.exists(filePath)) {
				try (FileReader reader = new FileReader(filePath.toFile())) {
					propsConfigs.read(reader);
				}
			}
			else {
				try (InputStream resourceAsStream = AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
					if (resourceAsStream != null) {
						Properties properties = new Properties();
						properties.load(resourceAsStream);
						for (String key : properties.stringPropertyNames()) {
							String value = properties.getProperty(key);
							propsConfigs.addProperty(key, value);
						}
					}
					else {
						LOG.error("Failed to load file " + sourceFileLocation);
					}
				}
			}
		}
		catch (ConfigurationException | IOException e) {
			LOG.error("Failed to retrieve configs from file " + sourceFileLocation, e);
		}
	}

	public static void setConfigFileLocation(String... fileLocations) {
		if (fileLocations != null && fileLocations.length > 0) {
			// cleanup before adding
			AppConfig.sourceFileLocations = new ArrayList<>();
			AppConfig.prioritizeAndAddFileLocations(fileLocations);
		}
		else {
			// With no locations given, the file source is dropped entirely rather than reset to
			// the default.
			AppConfig.sourceFileLocations = null;
		}
	}

	public static void addConfigFileLocation(String... fileLocations) {
		if (fileLocations != null && fileLocations.length > 0) {
			if (null == AppConfig.sourceFileLocations) {
				AppConfig.sourceFileLocations = new ArrayList<>();
			}
			AppConfig.prioritizeAndAddFileLocations(fileLocations);
		}
	}

	/**
	 * Each location is inserted at the head, so locations added later are read earlier, and one
	 * call's arguments end up reversed: addConfigFileLocation("a", "b") on the default list yields
	 * [b, a, config/application.properties].
	 */
	private static void prioritizeAndAddFileLocations(String... fileLocations) {
		for (String fileLocation : fileLocations) {
			AppConfig.sourceFileLocations.add(0, fileLocation);
		}
	}

	public static void addContextParamProperty(Object key, Object value) {
		AppConfig.contextParamsOverride.put(key, value);
	}

	public static Properties getContextParamsOverride() {
		return contextParamsOverride;
	}

	public static AppConfig getInstance() {
		if (AppConfig.instance == null) {
			try {
				instance = new AppConfig();
			} catch (ConfigurationException e) {
				throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
			}
		}
		return instance;
	}

	/**
	 * Discards the current instance and rebuilds it at once, picking up the current location list
	 * and system properties.
	 */
	public static void reload() {
		AppConfig.instance = null;
		AppConfig.getInstance();
	}

	public CompositeConfiguration getConfigs() {
		return configs;
	}

	public static CompositeConfiguration getCfg() {
		return AppConfig.getInstance().getConfigs();
	}

	/**
	 * Any failure in lookup or conversion, such as a non-numeric value, yields the default instead
	 * of an exception.
	 */
	public static int getInt(String name, int defaultValue) {
		try {
			return AppConfig.getCfg().getInt(name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String name, boolean defaultValue) {
		try {
			return AppConfig.getCfg().getBoolean(name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String getString(String name) {
		return AppConfig.getCfg().getString(name);
	}

	public static String getString(String name, String defaultValue) {
		return AppConfig.getCfg().getString(name, defaultValue);
	}

	/**
	 * An absent key and a key set to the empty string both give the default.
	 */
	public static String getNonEmptyString(String name, String defaultValue) {
		String result = AppConfig.getCfg().getString(name, defaultValue);
		return result.length() == 0 ? defaultValue : result;
	}

}
