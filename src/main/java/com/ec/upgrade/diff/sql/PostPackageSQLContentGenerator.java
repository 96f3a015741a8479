/*
 * Writes the post-PVT SQL script common/regenerate_packages_triggers_post_PVT.sql under the delta
 * root from two step producers: one regenerates triggers and packages for changed tables, and one
 * runs post code generation data migration steps. The context-taking generate derives the changed
 * table names with getRegenObjects and passes them to the trigger producer, then asks the second
 * producer for its steps. A flag read through isRegenObjectExists and set through
 * setRegenObjectExists decides whether the spool and milestone header must still be written before
 * any steps, so the header goes in only while that flag is false.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.DataModelStepProducer;
import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.PostCodeGenDeltaStepProducer;
import com.ec.upgrade.deploy.RegenrateTriggersStepProducer;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatusProvider;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PostPackageSQLContentGenerator extends AbstractDeltaContentSQLGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {
	public PostPackageSQLContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	/**
	 * Returns DeltaContentStatus.YES whether or not any steps were written. Any exception,
	 * including a NullPointerException from a null monitor, is rethrown as
	 * DeltaContentGenerationException with the original message and cause.
	 */
	public DeltaContentStatus generate(DataModelStepProducerContext dataModelStepsContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		try {
			// A null context is replaced with one built from an empty HashMap, no second argument
			// and the delta root path, so the producers below still get a usable context.
			if (dataModelStepsContext == null) {
				dataModelStepsContext = new DataModelStepProducerContext(new HashMap<>(), null,
						getDeltaRootPath());
			}

			Set<String> regenObjects = null;
			// After the replacement above the context can no longer be null, so this check always
			// passes.
			if (dataModelStepsContext != null) {
				regenObjects = getRegenObjects(dataModelStepsContext.getDelta());
			}
			DataModelStepProducer sp = null;
			String commentStr = "-- Scripts for generating scripts for regenerating triggers and packages after Datamodel, PVT--";
			monitor.setTaskName("Generating scripts for regenerating triggers and packages");

			// The trigger producer receives the changed table names plus the code generation
			// package status read from the target database.
			sp = new RegenrateTriggersStepProducer(dataModelStepsContext, regenObjects,
					EcCodeGenPackageStatusProvider.getEcCodeGenPackageStatus(getTarget()));
			if (sp.getSteps() != null && !sp.getSteps().isEmpty()) {
				// When the flag is already true, the header exists and only the steps are written
				// under their comment line.
				if (isRegenObjectExists())
					{
					writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
							"regenerate_packages_triggers_post_PVT.sql",
							sp.getSteps(), commentStr, true);
					} else{
						// script header: spool, error handling, output settings and milestone start
						writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
								"regenerate_packages_triggers_post_PVT.sql",
								String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"),
										"logs", "&upgrade append")
										+ QueryPropertiesUtility
												.getQuery("ERROR_COMMANDS")
										+ QueryPropertiesUtility.getQuery(
												"SERVEROUTPUT_ON_COMMAND")
										+ QueryPropertiesUtility.getQuery(
												"FEEDBACK_ON_COMMAND")
										+ QueryPropertiesUtility.getQuery(
												"TIMING_ON_COMMAND")
										+ String.format(
												QueryPropertiesUtility
														.getQuery("STARTING_MILESTONE"),
												"regenerate_packages_triggers_post_PVT.sql"
														.substring(0, "regenerate_packages_triggers_post_PVT.sql".length()
																- 4))
										+ String.format(QueryPropertiesUtility
												.getQuery("UPDATE_MILESTONE_QUERY"),
												"IN_PROGRESS",
												"regenerate_packages_triggers_post_PVT.sql"
														.substring(0, "regenerate_packages_triggers_post_PVT.sql".length()
																- 4)),
								true);
						writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
								"regenerate_packages_triggers_post_PVT.sql",
								sp.getSteps(), commentStr, true);
						// Setting the flag here means the post code generation section below, or
						// any later writer checking the flag, will not repeat the header.
						setRegenObjectExists(true);
					}
				}
			
		
			// The same producer variable is reused for the second section, which goes to the same
			// file and repeats the header-or-steps decision above.
			commentStr = "-- Scripts for executing post code generation data migration scripts if any --";
			monitor.setTaskName("Generating scripts for executing post code generation data migration scripts if any");
			sp = new PostCodeGenDeltaStepProducer(dataModelStepsContext);
			if (sp.getSteps() != null && !sp.getSteps().isEmpty()) {
						if (isRegenObjectExists())
							{
							writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
									"regenerate_packages_triggers_post_PVT.sql",
									sp.getSteps(), commentStr, true);
					} else {
						// Milestone names are the file name minus its 4-character .sql suffix,
						// giving regenerate_packages_triggers_post_PVT for both the starting
						// milestone and the IN_PROGRESS update.
						writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
								"regenerate_packages_triggers_post_PVT.sql",
								String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"),
								"logs", "&upgrade append")
						                        + QueryPropertiesUtility.getQuery("ERROR_COMMANDS")
				                                        + QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND")
				                                        + QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND")
				                                        + QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND")
				                                        + String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"),
				                                                        "regenerate_packages_triggers_post_PVT.sql"
				                                                                        .substring(0, "regenerate_packages_triggers_post_PVT.sql".length() - 4))
				                                        +
				                                        String.format(
				                                                        QueryPropertiesUtility
				                                                                        .getQuery("UPDATE_MILESTONE_QUERY"),
				                                                        "IN_PROGRESS",
				                                                        "regenerate_packages_triggers_post_PVT.sql"
				                                                                        .substring(0,
				                                                                                        "regenerate_packages_triggers_post_PVT.sql"
				                                                                                                        .length()
				                                                                                                        - 4)),
								true);
						writeToDisk(Paths.get(getDeltaRootPath(), "common").toString(),
								"regenerate_packages_triggers_post_PVT.sql",
								sp.getSteps(), commentStr, true);
						setRegenObjectExists(true);
					}

			}
		} catch (Exception e) {
			throw new DeltaContentGenerationException(e.getMessage(), e);
		}
		return DeltaContentStatus.YES;
	}
	
	/**
	 * Collects the delta keys whose table status is ADDED, MODIFIED or UNDEFINED, skipping keys
	 * that end in _JN once trimmed and upper-cased; any other status is left out.
	 */
	public static Set<String> getRegenObjects(Map<String, TableDTO> delta) {
		Set<String> result = new HashSet<>();
		// An empty map yields an empty set; a null map throws NullPointerException here.
		for (Map.Entry<String, TableDTO> deltaEntry : delta.entrySet()) {
			DataModelStatus status = deltaEntry.getValue().getStatus();
			if ((status == DataModelStatus.ADDED || status == DataModelStatus.MODIFIED
					|| status == DataModelStatus.UNDEFINED)
					&& !deltaEntry.getKey().trim().toUpperCase().endsWith("_JN")) {
				result.add(deltaEntry.getKey());
			}
		}
		return result;
	}

	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		return null;
	}

	
}
