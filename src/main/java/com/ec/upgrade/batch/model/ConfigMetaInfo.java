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
		return type.isEmpty() ? DeltaPackageType.YML : DeltaPackageType.valueOf(type.toUpperCase());
	}

	/**
	 * @return CMT when the setting is absent; IllegalArgumentException for an unknown value.
	 */
	public ToolRunningMode getRunAsMode() {
		String mode = getSetting(RUN_AS_MODE);
		return mode.isEmpty() ? ToolRunningMode.CMT : ToolRunningMode.valueOf(mode.toUpperCase());
	}

	static String getSetting(String name) {
		return StringUtils.trimToEmpty(UpgradePropertyUtil.getProperty(name));
	}
}
