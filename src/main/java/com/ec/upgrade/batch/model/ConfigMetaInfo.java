/*
 * Reads the run settings from upgradeConfig.properties through UpgradePropertyUtil, on every call,
 * as trimmed strings. The singleton carries no state of its own. The enum getters turn the text
 * into DeltaPackageType or ToolRunningMode and apply defaults when a setting is absent.
 * ConnectionMain uses getSetting directly for the database and compare settings.
 */
package com.ec.upgrade.batch.model;

import org.apache.commons.lang3.StringUtils;

import com.ec.upgrade.batch.deploy.main.DeltaPackageType;
import com.ec.upgrade.commons.UpgradePropertyUtil;
import com.ec.upgrade.deploy.model.ToolRunningMode;

/**
 * Where and how a headless run writes or reads its delta package, from upgradeConfig.properties
 * in the working directory. Paths are never null: an absent setting reads as "".
 */
public final class ConfigMetaInfo {
	public static final String DELTA_PATH = "DELTA_PATH";
	public static final String DELTA_FOLDER_NAME = "DELTA_FOLDER_NAME";
	public static final String DELTA_PACKAGE_TYPE = "DELTA_PACKAGE_TYPE";
	public static final String RUN_AS_MODE = "RUN_AS_MODE";
	public static final String REPOSITORY_PATH = "REPOSITORY_PATH";
	public static final String UPGRADE_FROM_RELEASE = "UPGRADE_FROM_RELEASE";
	public static final String UPGRADE_TO_RELEASE = "UPGRADE_TO_RELEASE";
	public static final String UPGRADE_MODULE = "UPGRADE_MODULE";

	private static final ConfigMetaInfo INSTANCE = new ConfigMetaInfo();

	private ConfigMetaInfo() {
	}

	public static ConfigMetaInfo getInstance() {
		return INSTANCE;
	}

	public String getDeltaPath() {
		return getSetting(DELTA_PATH);
	}

	public String getDeltaFolderName() {
		return getSetting(DELTA_FOLDER_NAME);
	}

	/**
	 * @return YML when the setting is absent; IllegalArgumentException for an unknown value.
	 */
	public DeltaPackageType getDeltaPackageType() {
		String type = getSetting(DELTA_PACKAGE_TYPE);
		// The value is upper-cased first, so "sql" and "Sql" both give SQL.
		return type.isEmpty() ? DeltaPackageType.YML : DeltaPackageType.valueOf(type.toUpperCase());
	}

	/**
	 * @return CMT when the setting is absent; IllegalArgumentException for an unknown value.
	 */
	public ToolRunningMode getRunAsMode() {
		String mode = getSetting(RUN_AS_MODE);
		// Like getDeltaPackageType, this is case-insensitive; ConnectionMain catches the
		// IllegalArgumentException for the package type.
		return mode.isEmpty() ? ToolRunningMode.CMT : ToolRunningMode.valueOf(mode.toUpperCase());
	}

	/**
	 * @return the release repository folder of an upgrade-mode run.
	 */
	public String getRepositoryPath() {
		return getSetting(REPOSITORY_PATH);
	}

	public String getUpgradeFromRelease() {
		return getSetting(UPGRADE_FROM_RELEASE);
	}

	public String getUpgradeToRelease() {
		return getSetting(UPGRADE_TO_RELEASE);
	}

	/**
	 * @return the code of the highest installed module, e.g. TRAN.
	 */
	public String getUpgradeModule() {
		return getSetting(UPGRADE_MODULE);
	}

	/**
	 * Package-private so ConnectionMain can read settings that have no getter here; trimToEmpty
	 * turns both null and blank values into "".
	 */
	static String getSetting(String name) {
		return StringUtils.trimToEmpty(UpgradePropertyUtil.getProperty(name));
	}
}
