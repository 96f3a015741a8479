/*
 * Runs the package, trigger and view compare between the source and target databases of the
 * connection model and stores the result in a PTVModel, logging how long the compare took. The
 * model is created on the first call and reused on later calls, with its differences replaced each
 * time.
 */
package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.model.PTVModel;
import com.ec.upgrade.diff.CompareException;
import com.ec.upgrade.diff.PackageTriggerViewCompareExecutor;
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
 * Class to calculate the packages, triggers and views differences summary
 */
public class ViewSummaryMain {

	private static final ILogger LOGGER = LoggerFactory.getLogger(ViewSummaryMain.class);
	private PTVModel ptvModel = null;
	private ConnectionModelMain connectionModel = null;

	/**
	 * Parameterized constructor
	 * @param connectionModel connection model
	 */
	public ViewSummaryMain(ConnectionModelMain connectionModel) {
		this.connectionModel = connectionModel;
	}

	/**
	 * Method to set all the differences data
	 * @return ptvModel object
	 */
	public PTVModel calculateDifferences() {
		// The model is created only once, so later calls overwrite the differences of the same
		// instance.
		if (ptvModel == null) {
			ptvModel = new PTVModel();
		}
		List<DbObjectDiff> diffs = new ArrayList<>();

		LOGGER.log(LogType.INFO, "Comparing packages, triggers and views from source and target");
		long startTime = System.currentTimeMillis();

		PackageTriggerViewCompareExecutor executor = new PackageTriggerViewCompareExecutor(
				this.connectionModel.getSource().getDatabase(), this.connectionModel.getTarget().getDatabase());

		// A CompareException not caused by a lost connection is logged, and the run goes on with
		// an empty difference list.
		try {
			diffs = executor.execute();
		} catch (CompareException e) {
			LOGGER.log(LogType.FATAL, "Error occurred while comparing packages, triggers and views from source and target", e);

			// When a timeout or a recoverable SQL error is the cause, a new empty model is
			// returned and the stored model is left unchanged.
			if (e.getCause() != null
					&& (e.getCause() instanceof TimeoutException || e.getCause() instanceof SQLRecoverableException)) {
				LOGGER.log(LogType.FATAL, "Unable to connect to the Database. Please check your network connection.");
				return new PTVModel();
			}
		}
		ptvModel.setDifferences(diffs);

		long totalTime = System.currentTimeMillis() - startTime;
		LOGGER.log(LogType.INFO, "Total time taken to compare packages, triggers and views from source and target is: "
				+ TimeConverter.convert(totalTime));

		return ptvModel;
	}
}
