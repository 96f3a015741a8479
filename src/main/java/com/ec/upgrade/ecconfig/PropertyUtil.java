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

import org.apache.commons.lang3.StringUtils;

/*
 * Load and provide access to property values.
 */
public class PropertyUtil {
	private static final ILogger LOGGER = LoggerFactory
			.getLogger(PropertyUtil.class);

	/**
	 * Shared by every caller and filled once by the static block. If the file is missing it stays
	 * empty, so lookups return only an empty list.
	 */
	private static Properties properties = new Properties();

	private static final String ALL_COMMON_COLUMNS = "ALL_COMMON_COLUMNS";
	private static final String COMMA_SEPERATOR = ",";
	private static final String fileName = "BlacklistColumnConfig.properties";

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
			// The path is resolved against the process working directory, not the classpath.
			input = new FileInputStream(new File(fileName).getAbsoluteFile());

			if (input != null) {
				// load adds or overwrites keys without clearing earlier ones, so calling
				// loadProperty again merges into the existing values.
				properties.load(input);
				LOGGER.log(LogType.INFO, fileName + " property loaded successfully");
			}

		} catch (IOException ex) {
			LOGGER.log(LogType.ERROR, fileName + " could not property loaded successfully",ex);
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
	 * Get the comma separated list of column names for a CTS " Name "Split into
	 * individual column names.
	 * 
	 * @param key
	 *            Key as CTS or DTS names Not Null and blank
	 * @return List<String> Return List of string if there are any. Returns empty
	 *         list when no columns are found.
	 */
	public static List<String> getBlacklistColumn(String key) {

		List<String> columnList = new ArrayList<String>();

		// A null key returns an empty list, without even the ALL_COMMON_COLUMNS entries.
		if (properties != null && key != null) {
			// Get column String like "CENSOR_START_DATE,CENSOR_END_DATE" using
			// key such as "CTS COMMITMENT" or "DTS subscription"

			String columnString = properties.getProperty(key);

			if (!StringUtils.isBlank(columnString)) {
				addColumns(columnList, columnString);
			}

			// Get All common column.
			String commonColumnString = properties

					.getProperty(ALL_COMMON_COLUMNS);
			if (!StringUtils.isBlank(commonColumnString)) {
				addColumns(columnList, commonColumnString);
			}

			// Keys starting with OV, DV or TV also get the columns
			// configured under <prefix>_COMMON_COLUMNS.
			if (key.startsWith("OV") || key.startsWith("DV")
					|| key.startsWith("TV")) {
				// The prefix test above uses the untrimmed key, so only keys that begin directly
				// with OV, DV or TV get here. For example, "OV ORDERS" also reads
				// OV_COMMON_COLUMNS.
				String prefix = StringUtils.substring(key.trim(), 0, 2);
				String odtColumns = properties.getProperty(prefix
						+ "_COMMON_COLUMNS");

				if (!StringUtils.isBlank(odtColumns)) {
					addColumns(columnList, odtColumns);
				}
			}
		}
		return columnList;
	}

	/**
	 * Appends in configuration order and keeps duplicates, so a column listed under both the key
	 * and ALL_COMMON_COLUMNS appears twice.
	 */
	private static void addColumns(List<String> columnList, String columnString) {
		String[] columnArray;

		// Split string to string array
		columnArray = columnString.split(COMMA_SEPERATOR);

		// For each column in column string do the following
		for (String columnName : columnArray) {
			// Add value in string list (after trimming space if any)
			if (columnName.length() > 0) {
				columnList.add(columnName.trim());
			}
		}
	}

}
