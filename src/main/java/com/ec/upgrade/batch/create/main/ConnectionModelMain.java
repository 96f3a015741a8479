package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.deploy.main.DeltaPackageType;
import com.ec.upgrade.batch.model.DBSelectOptionsModel;
import com.ec.upgrade.batch.model.DbConnectionModel;

/**
 * A Model to store the connection object model and corresponding selections
 */
public class ConnectionModelMain {
	private DbConnectionModel source = null;
	private DbConnectionModel target = null;
	/**
	 * Starts non-null, and no setter below stores null, so getDbSelectOptions never returns null.
	 */
	private DBSelectOptionsModel dbSelectOptions = new DBSelectOptionsModel();
	private DeltaPackageType deltaPackageType = null;

	/**
	 * @return the source
	 */
	public DbConnectionModel getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(DbConnectionModel source) {
		this.source = source;
		// Changing either connection discards earlier selections, so set source and target before
		// setDbSelectOptions.
		this.dbSelectOptions = new DBSelectOptionsModel();
	}

	/**
	 * @return the target
	 */
	public DbConnectionModel getTarget() {
		return target;
	}

	/**
	 * @param target the target to set
	 */
	public void setTarget(DbConnectionModel target) {
		this.target = target;
		this.dbSelectOptions = new DBSelectOptionsModel();
	}

	/**
	 * @return the dbSelectOptions
	 */
	public DBSelectOptionsModel getDbSelectOptions() {
		return dbSelectOptions;
	}

	/**
	 * @param dbSelectOptions the dbSelectOptions to set
	 */
	public void setDbSelectOptions(DBSelectOptionsModel dbSelectOptions) {
		// Flags are copied into the held options object rather than keeping the caller's instance;
		// null leaves the current selections unchanged.
		if (dbSelectOptions != null) {
			this.dbSelectOptions.setClassSelected(dbSelectOptions.isClassSelected());
			this.dbSelectOptions.setConfigurationsSelected(dbSelectOptions.isConfigurationsSelected());
			this.dbSelectOptions.setDataModelSelected(dbSelectOptions.isDataModelSelected());
			this.dbSelectOptions.setViewsPackagesTriggersSelected(dbSelectOptions.isViewsPackagesTriggersSelected());
		}
	}

	/**
	 * @return the deltaPackageType
	 */
	public DeltaPackageType getDeltaPackageType() {
		return deltaPackageType;
	}

	/**
	 * @param deltaPackageType the deltaPackageType to set
	 */
	public void setDeltaPackageType(DeltaPackageType deltaPackageType) {
		this.deltaPackageType = deltaPackageType;
	}

}
