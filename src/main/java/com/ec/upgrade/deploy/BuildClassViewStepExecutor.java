/*
 * Regenerates view and report layers in the database by running SQL templates loaded through
 * QueryPropertiesUtility: the CLASS templates for the step's class name, or the FULL templates
 * when that name is blank. The one-argument execute only runs the two templates and logs failures,
 * leaving the step's failure reason null. The two-argument execute also reads an error count after
 * each template through GenCodeErrorResultProcessor, and it stores an IllegalStateException on the
 * step when either layer fails. In both methods the view layer runs before the report layer, and
 * each has its own try block, so a failed view build does not stop the report build.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.model.BuildClassViewStepContext;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class BuildClassViewStepExecutor extends AbstractDeltaStepExecutor<BuildClassViewStepContext> {

	private static final ILogger LOGGER = LoggerFactory.getLogger(BuildClassViewStepExecutor.class);

	/**
	 * Reads ERRORCOUNT from the first row only, because the loop returns on its first pass. A null
	 * result set or one with no rows gives null, which every caller here treats the same as a zero
	 * count.
	 */
	public class GenCodeErrorResultProcessor implements ResultSetProcessor<Integer> {
		@Override
		public Integer process(ResultSet rs) throws SQLException {
			if (rs != null) {
				while (rs.next()) {
					return rs.getInt("ERRORCOUNT");
				}

				return null;
			} else {
				return null;
			}

		}
	}

	public BuildClassViewStepExecutor(Database database) {

		super(database);
	}

	// quotes are doubled so a class name cannot leave the SQL string literal
	private static String quoteLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}

	@Override
	public void execute(BuildClassViewStepContext step) {
		if (step != null) {
			// Cleared first so that a reason left on the step by an earlier run does not survive
			// into this one.
			step.setFailureReason(null);

			// A null, empty or whitespace-only class name takes the else branch. A named class is
			// put into the %s of both CLASS templates, with its quotes doubled.
			if (!StringUtils.isBlank(step.getClassName())) {
				String classBuildviewlayertemplateQuery = String
						.format(QueryPropertiesUtility.getQuery("EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE"),quoteLiteral(step.getClassName()));

				String classBuildreportlayertemplateQuery = String
						.format(QueryPropertiesUtility.getQuery("EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE"),quoteLiteral(step.getClassName()));

				try {

					LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE QUERY: \n %s ",getDatabase().getConnectionInfo().getUser(),classBuildviewlayertemplateQuery));
					this.getDatabase().executeUpdate(classBuildviewlayertemplateQuery);

					LOGGER.log(LogType.INFO,"CLASS BUILD VIEW LAYER TEMPLATE QUERY executed successfully");

				    } catch (SQLException e) {
						LOGGER.log(LogType.FATAL, "Failed to execute Build View layer", e);
					   }

				// This still runs when the view update above threw, since the exception was caught
				// and only logged.
				try {
					LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE QUERY: \n %s ",getDatabase().getConnectionInfo().getUser(),classBuildreportlayertemplateQuery));
					this.getDatabase().executeUpdate(classBuildreportlayertemplateQuery);
					LOGGER.log(LogType.INFO,"CLASS BUILD REPORT LAYER TEMPLATE QUERY executed successfully");

				} catch (SQLException e) {
					LOGGER.log(LogType.FATAL, "Failed to execute Build Report layer", e);
				}
		}
			else {
					// The FULL templates are used as loaded, with no String.format, because they
					// take no class name.
					String fullBuildviewlayertemplateQuery = QueryPropertiesUtility.getQuery("EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE");
					String fullBuildreportlayertemplateQuery = QueryPropertiesUtility.getQuery("EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE");

					try {

						LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE: \n %s ",getDatabase().getConnectionInfo().getUser(),fullBuildviewlayertemplateQuery ));
						this.getDatabase().executeUpdate(fullBuildviewlayertemplateQuery);

						LOGGER.log(LogType.INFO,"CLASS BUILD VIEW LAYER TEMPLATE QUERY executed successfully");

					    } catch (SQLException e) {
							LOGGER.log(LogType.FATAL, "Failed to execute Build View layer", e);
						   }

					try {
						LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE: \n %s ",getDatabase().getConnectionInfo().getUser(),fullBuildreportlayertemplateQuery ));
						this.getDatabase().executeUpdate(fullBuildreportlayertemplateQuery);
						LOGGER.log(LogType.INFO,"CLASS BUILD REPORT LAYER TEMPLATE QUERY executed successfully");

					} catch (SQLException e) {
						LOGGER.log(LogType.FATAL, "Failed to execute Build Report layer", e);
					}
			}
		}
	}

	/**
	 * Follows the same layer order and template choice as execute(step). It also counts a layer as
	 * failed when the error count read after its update is above zero, or when any SQL call for
	 * that layer throws.
	 */
	public void execute(BuildClassViewStepContext step, boolean flag) {
		if (step != null) {
			// The two layers are tracked apart so the message below can name the view layer, the
			// report layer or both.
			boolean failedViewLayer = false;
			boolean failedReportLayer = false;
			step.setFailureReason(null);
			if (!StringUtils.isBlank(step.getClassName())) {
				// The same variable serves both layers, but each check reads the value assigned
				// just before it. If a query throws before that assignment, the catch marks the
				// layer failed anyway.
				Integer errorcount = 0;
				try {
					String classBuildviewlayertemplateQuery = null;
					classBuildviewlayertemplateQuery = String
							.format(QueryPropertiesUtility.getQuery("EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE"),
									quoteLiteral(step.getClassName()));

					LOGGER.log(LogType.TRACE,String.format("DATABASE:%s, EC_11_2_SP03_CLASS_BUILDVIEWLAYERTEMPLATE QUERY: \n %s " ,getDatabase().getConnectionInfo().getUser(), classBuildviewlayertemplateQuery ));
					this.getDatabase().executeUpdate(classBuildviewlayertemplateQuery);
					// The count query runs after the update, so it sees what that layer's build
					// left behind; it takes no class name.
					String genCodeErrortemplateQuery = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
					LOGGER.log(LogType.TRACE,
							String.format("DATABASE:%s, GENCODEERRORTEMPLATE: \n %s ",
									getDatabase().getConnectionInfo().getUser(), genCodeErrortemplateQuery));
					errorcount = this.getDatabase().executeQuery(genCodeErrortemplateQuery,
							new GenCodeErrorResultProcessor(), null);
					LOGGER.log(LogType.INFO, "BUILD VIEW LAYER ERROR COUNT:\n " + errorcount);

					// A count of 3 marks the view layer failed, while 0 or null leaves it passing.
					if (errorcount != null && errorcount > 0) {
						failedViewLayer = true;
					}

				} catch (SQLException e) {
					// A failure in either the update or the count query lands here, so the report
					// layer below still runs.
					failedViewLayer = true;
					LOGGER.log(LogType.FATAL, "Failed to execute Build View layer", e);
				}
				try {
					String classBuildreportlayertemplateQuery = null;
					classBuildreportlayertemplateQuery = String
							.format(QueryPropertiesUtility.getQuery("EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE"),
									quoteLiteral(step.getClassName()));

					LOGGER.log(LogType.TRACE,
							String.format("DATABASE:%s, EC_11_2_SP03_CLASS_BUILDREPORTLAYERTEMPLATE QUERY: \n %s ",
									getDatabase().getConnectionInfo().getUser(), classBuildreportlayertemplateQuery));
					this.getDatabase().executeUpdate(classBuildreportlayertemplateQuery);
					String genCodeErrortemplateQuery = String
							.format(QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE"));

					LOGGER.log(LogType.TRACE, "GENCODEERRORTEMPLATE QUERY:\n " + genCodeErrortemplateQuery);
					// The report layer is judged by a fresh count, read after its own update.
					errorcount = this.getDatabase().executeQuery(genCodeErrortemplateQuery,
							new GenCodeErrorResultProcessor(), null);

					if (errorcount != null && errorcount > 0) {
						failedReportLayer = true;
					}
				} catch (SQLException e) {
					failedReportLayer = true;
					LOGGER.log(LogType.FATAL, "Failed to execute Build Report layer", e);
				}

				// Only one reason is stored. Both flags give the combined message; otherwise the
				// message names the one layer that failed. With neither flag set, the reason stays
				// null from the reset above.
				if (failedViewLayer || failedReportLayer) {
					if (failedViewLayer && failedReportLayer) {
						step.setFailureReason(new IllegalStateException(
								"Error occurred while generating view and report layer for class "
										+ step.getClassName()
										+ " We are marking this as failure based on T_TEMPTEXT Table entries found WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build View and Report layer might have been run successfully"));
					} else if (failedViewLayer) {
						step.setFailureReason(
								new IllegalStateException("Error occurred while generating view layer for class "
										+ step.getClassName()
										+ " We are marking this as failure based on T_TEMPTEXT Table entries found WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build View layer might have been run successfully"));
					} else if (failedReportLayer) {
						step.setFailureReason(
								new IllegalStateException("Error occurred while generating report layer for class "
										+ step.getClassName()
										+ " We are marking this as failure based on T_TEMPTEXT Table entries WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build Report layer might have been run successfully"));
					}
				}
			} else {
				// Same flow for the FULL templates, and the messages below leave out the class
				// name.
				Integer errorcount = 0;
				try {
					String fullBuildviewlayertemplateQuery = null;
					fullBuildviewlayertemplateQuery = QueryPropertiesUtility
							.getQuery("EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE");

					LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, EC_11_2_SP03_FULL_BUILDVIEWLAYERTEMPLATE: \n %s ",getDatabase().getConnectionInfo().getUser(),fullBuildviewlayertemplateQuery ));
					this.getDatabase().executeUpdate(fullBuildviewlayertemplateQuery);

					String gencodeerrortemplateQuery = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
					LOGGER.log(LogType.TRACE, "GENCODEERRORTEMPLATE QUERY:\n " + gencodeerrortemplateQuery);
					// As in the class branch, a null count from an empty result leaves the view
					// layer passing.
					errorcount = this.getDatabase().executeQuery(gencodeerrortemplateQuery,
							new GenCodeErrorResultProcessor(), null);

					if (errorcount != null && errorcount > 0) {
						failedViewLayer = true;
					}

				} catch (SQLException e) {
					failedViewLayer = true;
					LOGGER.log(LogType.FATAL, "Failed to execute Build View layer", e);

				}
				// This runs even after the view layer failed, so both layers are always tried.
				try {
					String fullBuildreportlayertemplateQuery = null;
					fullBuildreportlayertemplateQuery = QueryPropertiesUtility
							.getQuery("EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE");

					LOGGER.log(LogType.TRACE,String.format("DATABASE:%s, EC_11_2_SP03_FULL_BUILDREPORTLAYERTEMPLATE: \n %s ",getDatabase().getConnectionInfo().getUser(), fullBuildreportlayertemplateQuery));
					this.getDatabase().executeUpdate(fullBuildreportlayertemplateQuery);

					String gencodeerrortemplateQuery = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
					LOGGER.log(LogType.TRACE, "GENCODEERRORTEMPLATE QUERY:\n " + gencodeerrortemplateQuery);
					errorcount = this.getDatabase().executeQuery(gencodeerrortemplateQuery,
							new GenCodeErrorResultProcessor(), null);

					if (errorcount != null && errorcount > 0) {
						failedReportLayer = true;
					}
				} catch (SQLException e) {
					failedReportLayer = true;
					LOGGER.log(LogType.FATAL, "Failed to execute Build Report layer", e);
				}
				// For example, a thrown view update plus a report count of 0 sets only the
				// view-layer message.
				if (failedViewLayer || failedReportLayer) {

					if (failedViewLayer && failedReportLayer) {
						step.setFailureReason(new IllegalStateException(
								"Error occurred while generating view and report layer.  We are marking this as failure based on T_TEMPTEXT Table entries found WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build View and Report layer has been run successfully"));
					} else if (failedViewLayer) {
						step.setFailureReason(new IllegalStateException(
								"Error occurred while generating view layer. We are marking this as failure based on T_TEMPTEXT Table entries found WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build View layer has been run successfully"));
					} else if (failedReportLayer) {
						step.setFailureReason(new IllegalStateException(
								"Error occurred while generating report layer. We are marking this as failure based on T_TEMPTEXT Table entries WHERE ID='GENCODEERROR'. "
										+ "Ideally Before this build Report layer has been run successfully"));
					}
				}
			}
		}
	}
}
