/*
 * Turns upgradeConfig.properties into a ConnectionModelMain for a create run. It checks the delta
 * folder settings, opens and tests the source and then the target database, and reads the four
 * compare switches. Every failure is logged and ends in null, so the caller has only that one
 * result to check.
 */
package com.ec.upgrade.batch.model;

import java.sql.SQLException;

import com.ec.upgrade.batch.create.main.ConnectionModelMain;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.OracleDatabase;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

/**
 * Opens the source and target databases named in upgradeConfig.properties and reads which
 * object kinds to compare.
 */
public class ConnectionMain {
	private static final ILogger LOGGER = LoggerFactory.getLogger(ConnectionMain.class);

	/**
	 * @return the connections and selections, or null (with the reason logged) when a setting is
	 *         missing or wrong, or a database cannot be reached.
	 */
	public ConnectionModelMain connectToDatabases() {
		try {
			ConfigMetaInfo metaInfo = ConfigMetaInfo.getInstance();
			// The folder settings are checked before any connection is opened, so a bad
			// configuration never reaches the databases.
			if (metaInfo.getDeltaPath().isEmpty() || metaInfo.getDeltaFolderName().isEmpty()) {
				LOGGER.log(LogType.ERROR, String.format("%s and %s must be set in upgradeConfig.properties", ConfigMetaInfo.DELTA_PATH,
						ConfigMetaInfo.DELTA_FOLDER_NAME));
				return null;
			}
			DbConnectionModel source = connect("SOURCE");
			if (source == null) {
				return null;
			}
			// The target is opened only after the source succeeded.
			DbConnectionModel target = connect("TARGET");
			if (target == null) {
				return null;
			}

			ConnectionModelMain connectionModel = new ConnectionModelMain();
			connectionModel.setDeltaPackageType(metaInfo.getDeltaPackageType());
			// setSource and setTarget reset the selections, so the options are set last.
			connectionModel.setSource(source);
			connectionModel.setTarget(target);
			DBSelectOptionsModel options = new DBSelectOptionsModel();
			options.setDataModelSelected(isSelected("COMPARE_DATA_MODEL"));
			options.setViewsPackagesTriggersSelected(isSelected("COMPARE_VIEWS_PACKAGES_TRIGGERS"));
			options.setClassSelected(isSelected("COMPARE_CLASSES"));
			options.setConfigurationsSelected(isSelected("COMPARE_CONFIGURATIONS"));
			connectionModel.setDbSelectOptions(options);
			return connectionModel;
		} catch (IllegalArgumentException e) {
			LOGGER.log(LogType.ERROR, "Invalid setting in upgradeConfig.properties: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Opens the database of one side from its <SIDE>_DB_USER, <SIDE>_DB_PASSWORD and
	 * <SIDE>_DB_URL settings.
	 */
	public static DbConnectionModel connect(String side) {
		String user = ConfigMetaInfo.getSetting(side + "_DB_USER");
		String password = ConfigMetaInfo.getSetting(side + "_DB_PASSWORD");
		String url = ConfigMetaInfo.getSetting(side + "_DB_URL");
		// The settings are checked in the order user, password, URL, and only the first missing
		// one is logged; the log names settings but never prints the password value.
		for (String[] setting : new String[][] { { "_DB_USER", user }, { "_DB_PASSWORD", password }, { "_DB_URL", url } }) {
			if (setting[1].isEmpty()) {
				LOGGER.log(LogType.ERROR, String.format("%s%s is missing in upgradeConfig.properties", side, setting[0]));
				return null;
			}
		}
		try {
			Database database = new OracleDatabase(user, password, url);
			// A failed test and an SQLException both lead to null, and only the SQLException is
			// logged with its stack trace.
			if (!database.testConnection()) {
				LOGGER.log(LogType.ERROR, String.format("Could not connect to the %s database %s as %s", side, url, user));
				return null;
			}
			LOGGER.log(LogType.INFO, String.format("Connected to the %s database %s as %s", side, url, user));
			return new DbConnectionModel(database, user, url);
		} catch (SQLException e) {
			LOGGER.log(LogType.ERROR, String.format("Could not connect to the %s database %s as %s", side, url, user), e);
			return null;
		}
	}

	private static boolean isSelected(String option) {
		// Only "true", in any case, selects an option; an absent or any other value gives false.
		return Boolean.parseBoolean(ConfigMetaInfo.getSetting(option));
	}
}
