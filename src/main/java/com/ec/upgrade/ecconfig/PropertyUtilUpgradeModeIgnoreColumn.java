package com.ec.upgrade.ecconfig;

import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/*
 * Read the properties from UpgradeModeIgnoreColumnConfig.properties file
 * in the working directory.
 */
public class PropertyUtilUpgradeModeIgnoreColumn {
	private static final ILogger LOGGER = LoggerFactory
			.getLogger(PropertyUtilUpgradeModeIgnoreColumn.class);

	/**
	 * Filled once by the static block. A reload merges into it without clearing earlier keys.
	 */
	private static Properties properties = new Properties();

	private static final String COMMON_COLUMNS = "COMMON_COLUMNS";
	private static final String COMMA_SEPERATOR = ",";
	private static final String fileName = "UpgradeModeIgnoreColumnConfig.properties";

	static {
		loadProperty();
	}

	/**
	 * Load property file.
	 */
	public static void loadProperty() {

		// Open file
		InputStream input = null;

		try {
			input = new FileInputStream(new File(fileName).getAbsoluteFile());

			if (input != null) {
				properties.load(input);
				LOGGER.log(LogType.INFO, fileName
						+ " property loaded successfully");
			}

		} catch (IOException ex) {
			LOGGER.log(LogType.ERROR, fileName
					+ " could not property loaded successfully", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// No need for log.
				}
			}
		}
	}
	
	/**
	 * Ignore columns based on table name and COMMON_COLUMNS
	 * @param key table name
	 * @return columns to ignore, empty list when none are configured
	 */
	public static List<String> getUpgradeModeIgnoreColumns(String key) {

		List<String> columnList = new ArrayList<String>();

		// Table-specific columns are added first, then COMMON_COLUMNS. A null key still returns
		// the common columns.
		if (properties != null) {
			// table specific columns
			if( key != null ) {
				String columnString = properties.getProperty(key);
				if( columnString != null && columnString.length() > 0 ) {
					String[] columnArray;
					// Split string to string array
					columnArray = columnString.split(COMMA_SEPERATOR);
	
					// For each column in column string do the following
					for (String columnName : columnArray) {
						// Add value in string list (after trimming space if any)
						if (columnName.length() > 0) {
							// Table-specific entries are not de-duplicated among themselves.
							columnList.add(columnName.trim());
						}
					}
				}
			}

			// Common columns.

			String commonColumnString = properties

					.getProperty(COMMON_COLUMNS);
			if( commonColumnString != null && commonColumnString.length() > 0 ) {

				String[] columnArray;
				// Split string to string array
				columnArray = commonColumnString.split(COMMA_SEPERATOR);
	
				// For each column in column string do the following
				for (String columnName : columnArray) {
					// Add value in string list (after trimming space if any)
					if (columnName != null && columnName.length() > 0) {
						// A common column is skipped if it is already present. For example, key
						// "A,B" with common "B,C" gives [A, B, C].
						if( !columnList.contains(columnName.trim()) )
							columnList.add(columnName.trim());
					}
				}
			}
		}
		return columnList;
	}	
}
