package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Every call returns a new Properties object. Nothing is cached between calls.
 */
public class PropertyUtilGeneric {
	private static final ILogger LOGGER = LoggerFactory
			.getLogger(PropertyUtilGeneric.class);

	/**
	 * This method loads given properties file from the file system,
	 * relative to the working directory.
	 * @param fileName properties file path
	 * @return loaded properties, empty if the file could not be read
	 */
	public static Properties loadPropertyFileFromClassPath(String fileName ) {
		
		// Open file
		InputStream input = null;
		// This object is returned even when loading fails, so callers get an empty set rather than
		// null. The failure is only logged as ERROR.
		Properties properties = new Properties();
		
		try {
			
			input = new FileInputStream(new File(fileName).getAbsoluteFile());

			if (input != null) {
				properties.load(input);
				LOGGER.log(LogType.INFO, fileName
						+ " property loaded successfully");
			}

		} catch (IOException ex) {
			LOGGER.log(LogType.ERROR, fileName
					+ " could not be loaded successfully", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// No need for log.
				}
			}
		}
		
		return properties;
		
	}
	
	
	/**
	 * Generic method to load a property by name.
	 * They must be accessible in the class path.
	 * Usage :
	 * Properties properties = PropertyUtilGeneric.loadPropertyAsAResource("BlacklistColumnConfig.properties");
	 * String propertyValue = properties.getProperty( key )
	 * @param fileName resource name
	 * @return loaded properties, empty if the resource could not be read
	 */
	public static Properties loadPropertyAsAResource(String fileName ) {
		
		// Open file
		InputStream input = null;
		Properties properties = new Properties();
		
		try {
			
			// The name is resolved from the classpath root through this class loader. A missing
			// resource gives a null stream, which is logged as FATAL and does not throw.
			input = QueryPropertiesUtility.class.getClassLoader().getResourceAsStream(fileName);

			if (input != null) {
				properties.load(input);
				LOGGER.log(LogType.INFO, fileName
						+ " property loaded successfully");
			} else {
				LOGGER.log(LogType.FATAL, fileName
						+ " property could not be loaded successfully");
			}

		} catch (IOException ex) {
			LOGGER.log(LogType.FATAL, fileName
					+ " property could not be loaded successfully", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// No need for log.
				}
			}
		}
		
		// An empty result can mean either a missing resource or an unreadable one. The caller
		// cannot tell these apart.
		return properties;
		
	}	
}
