/*
 * Runs the data model comparison of tables and user defined types between the source and target
 * databases held by a ConnectionModelMain. It wraps the resulting list of DbObjectDiff entries in
 * a DataModelSummaryModel that is kept on the instance and whose differences are replaced on every
 * call.
 */
package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.model.DataModelSummaryModel;
import com.ec.upgrade.diff.CompareException;
import com.ec.upgrade.diff.DataModelCompareExecutor;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.exception.TimeoutException;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.util.TimeConverter;

import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to calculate the data model differences summary
 */
public class DataModelSummaryMain {

	private static final ILogger LOGGER = LoggerFactory.getLogger(DataModelSummaryMain.class);
	private DataModelSummaryModel dataModelModel = null;
	private ConnectionModelMain connectionModel = null;
	
	/**
	 * Parameterized constructor
	 * @param connectionModel connection model
	 */
	public DataModelSummaryMain(ConnectionModelMain connectionModel) {
		this.connectionModel = connectionModel;
	}

	/**
	 * Method to set all the differences data
	 * @return dataModelModel object
	 */
	public DataModelSummaryModel calculateDifferences() {
		if (dataModelModel == null) {
			dataModelModel = new DataModelSummaryModel();
		}
		// Starts as an empty list, so a comparison failure not caused by a connection problem
		// still stores an empty list instead of keeping the previous result.
		List<DbObjectDiff> diffs = new ArrayList<>();

		LOGGER.log(LogType.INFO, "Comparing tables and user defined types from source and target");
		long startTime = System.currentTimeMillis();

		DataModelCompareExecutor executor;
		executor = new DataModelCompareExecutor(this.connectionModel.getSource().getDatabase(),
				this.connectionModel.getTarget().getDatabase());

		try {
			diffs = executor.execute();
		} catch (CompareException e) {
			LOGGER.log(LogType.FATAL, "Error occurred while comparing tables and user defined types from source and target", e);

			// A timeout or recoverable SQL error returns a new empty model and skips the timing
			// log; the instance's cached model is left untouched.
			if (e.getCause() != null
					&& (e.getCause() instanceof TimeoutException || e.getCause() instanceof SQLRecoverableException)) {
				LOGGER.log(LogType.FATAL, "Unable to connect to the Database. Please check your network connection.");
				return new DataModelSummaryModel();
			}
		}
		dataModelModel.setDifferences(diffs);

		// The elapsed time covers executor construction and the comparison, and it is logged even
		// after a failure that was not a connection problem.
		long totalTime = System.currentTimeMillis() - startTime;
		LOGGER.log(LogType.INFO, "Total time taken to compare tables and user defined types from source and target is: "
				+ TimeConverter.convert(totalTime));

		return dataModelModel;
	}
}
