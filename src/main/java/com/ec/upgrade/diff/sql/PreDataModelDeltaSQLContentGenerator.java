/*
 * Builds datamodel/PreUpgrade.sql under the delta root from the steps of
 * PreUpgradeDeltaStepProducer and brackets them with milestone SQL. MilestoneUtils writes the
 * opening block, the base class writeToDisk adds the steps under a section comment, and
 * MilestoneUtils writes the closing block, so the three writes must stay in that order. Nothing is
 * written when the producer returns no steps.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.PreUpgradeDeltaStepProducer;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.sql.MilestoneUtils;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.infrastructure.Database;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

public class PreDataModelDeltaSQLContentGenerator extends AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {
	/**
	 * Holds its own copy of the root path for the MilestoneUtils writes, while the steps go
	 * through getDeltaRootPath() from the base class.
	 */
	String deltaRootPath;

	public PreDataModelDeltaSQLContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
		this.deltaRootPath = deltaRootPath;
	}

	/**
	 * Returns YES whenever no exception occurs, even when there are no steps. Failures, such as a
	 * null monitor, are wrapped in DeltaContentGenerationException with the original message and
	 * cause.
	 */
	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		try {
			// The producer gets a fresh context built from an empty map and the root path,
			// independent of the list argument.
			DataModelStepProducerContext dataModelStepContext = new DataModelStepProducerContext(new HashMap<>(), null,getDeltaRootPath());
		
			String commentStr = "-- Scripts for Executing pre upgrade scripts if any --";
			monitor.setTaskName("Generating scripts for Executing pre upgrade scripts if any");
			DataModelStepProducer sp = new PreUpgradeDeltaStepProducer(dataModelStepContext);
			List<DataModelDeltaExecutionStepContext> steps = sp.getSteps();
			if ((steps != null) && (!(steps.isEmpty()))) {
				MilestoneUtils milstoneUtils = new MilestoneUtils(deltaRootPath);
				// Opening block: the starting milestone and an IN_PROGRESS update, both named
				// PreUpgrade, which is the file name minus its 4-character .sql suffix.
				milstoneUtils.writeToDisk(Paths.get(deltaRootPath, "datamodel").toString(), "PreUpgrade.sql",
						String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"),
								"PreUpgrade.sql".substring(0, 
								"PreUpgrade.sql".length() - 4)) +
								String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"),
								"IN_PROGRESS", 
								"PreUpgrade.sql".substring(0, 
                                        "PreUpgrade.sql".length() - 4)), "" , true);
				writeToDisk(Paths.get(getDeltaRootPath(), "datamodel").toString(), "PreUpgrade.sql",
						sp.getSteps(), commentStr, true);
				
				// Closing block, written after the steps: SET_DEFINE_ON, a COMPLETED update and
				// the completing milestone for PreUpgrade, followed by spool off and commit.
				milstoneUtils.writeToDisk(Paths.get(deltaRootPath, "datamodel").toString(), "PreUpgrade.sql",
						QueryPropertiesUtility.getQuery("SET_DEFINE_ON") +
						String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"),
						"COMPLETED", 
						"PreUpgrade.sql".substring(0, 
                                "PreUpgrade.sql".length() - 4)) +
                        String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"),
                               "PreUpgrade.sql".substring(0, 
                                        "PreUpgrade.sql".length() - 4)) +
						QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND") +
						QueryPropertiesUtility.getQuery("COMMIT_COMMAND") , "" , true);
				
			}
		} catch (Exception e) {
			throw new DeltaContentGenerationException(e.getMessage(), e);
		}
		return DeltaContentStatus.YES;
	}

}
