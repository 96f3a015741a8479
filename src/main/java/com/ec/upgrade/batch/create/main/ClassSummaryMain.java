/*
 * Runs the class configuration comparison between the source and target databases held by a
 * ConnectionModelMain and packs the result into a ClassSummaryModel. calculateDifferences builds a
 * compare executor from both databases, copies its differences and both configurations into the
 * model, and logs the elapsed time. A comparison failure is logged. When that failure was caused
 * by a timeout or a recoverable SQL error, a new empty model is returned instead.
 */
package com.ec.upgrade.batch.create.main;

import com.ec.upgrade.batch.model.ClassSummaryModel;
import com.ec.upgrade.diff.ClassCompareResult;
import com.ec.upgrade.diff.ClassConfigurationCompareExecutor;
import com.ec.upgrade.diff.CompareException;
import com.ec.upgrade.exception.TimeoutException;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.util.TimeConverter;

import java.sql.SQLRecoverableException;

/**
 * Class to calculate the class definition differences summary
 */
public class ClassSummaryMain {

	private static final ILogger LOGGER = LoggerFactory.getLogger(ClassSummaryMain.class);

	private ConnectionModelMain connectionModel = null;
	private ClassSummaryModel classSummaryModel = null;

	/**
	 * Parameterized constructor
	 * @param connectionModel connection model
	 */
	public ClassSummaryMain(ConnectionModelMain connectionModel) {
		this.connectionModel = connectionModel;
	}

	/**
	 * Method to set all the differences data
	 * @return classSummaryModel
	 */
	public ClassSummaryModel calculateDifferences() {
		// The model is created once per instance and reused by later calls, which overwrite its
		// fields when a comparison succeeds.
		if (classSummaryModel == null) {
			classSummaryModel = new ClassSummaryModel();
		}

		LOGGER.log(LogType.INFO, "Comparing class definitions from source and target");
		long startTime = System.currentTimeMillis();

		ClassConfigurationCompareExecutor executor = new ClassConfigurationCompareExecutor(
				this.connectionModel.getSource().getDatabase(), this.connectionModel.getTarget().getDatabase());
		try {
			ClassCompareResult result = executor.execute();

			classSummaryModel.setDifferences(result.getDifferences());
			classSummaryModel.setCheckedList(result.getDifferences());
			classSummaryModel.setSourceConfiguration(result.getSourceConfiguration());
			classSummaryModel.setTargetConfiguration(result.getTargetConfiguration());
		} catch (CompareException e) {
			LOGGER.log(LogType.FATAL, "Error occurred while comparing class definitions from source and target", e);

			// Other comparison failures fall through, so the cached model is returned unchanged
			// after the timing log; on a first call that is a freshly constructed model.
			if (e.getCause() != null
					&& (e.getCause() instanceof TimeoutException || e.getCause() instanceof SQLRecoverableException)) {
				LOGGER.log(LogType.FATAL, "Unable to connect to the Database. Please check your network connection.");
				return new ClassSummaryModel();
			}
		}

		// The elapsed time includes building the executor as well as running the comparison.
		long totalTime = System.currentTimeMillis() - startTime;
		LOGGER.log(LogType.INFO, "Total time taken to compare class definitions from source and target is: "
				+ TimeConverter.convert(totalTime));

		return classSummaryModel;
	}
}
