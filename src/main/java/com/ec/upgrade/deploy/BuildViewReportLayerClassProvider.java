/*
 * Works out which view and report layer classes need a rebuild after an upgrade, then flags them
 * in the database. getBuildClasses joins three lookups into one set. The first takes the FROM and
 * TO class names of rows matching the given nav models. The second takes classes whose attribute
 * values match a measurement type or unit in the TV_UNIT delta file under packagePath. The third
 * takes classes that depend on tables which lost columns. Each lookup turns its inputs into quoted
 * SQL fragments, fills a query template from QueryPropertiesUtility and maps rows through a
 * ResultSetProcessor. An empty input skips the query and gives an empty set.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;

public class BuildViewReportLayerClassProvider {
	private static final String FROM_CLASS_NAME = "FROM_CLASS_NAME";
	private static final String TO_CLASS_NAME = "TO_CLASS_NAME";
	private static final String CLASS_NAME = "CLASS_NAME";
	private static final String TV_UNIT = "TV_UNIT";
	private static final String TV_UOM_SETUP = "TV_UOM_SETUP";
	private static final String MEASUREMENT_TYPE = "MEASUREMENT_TYPE";
	private static final String UNIT = "UNIT";

	/**
	 * Collects the CLASS_NAME column of each row into a set, so duplicate rows collapse to one
	 * entry. A null result set yields an empty set.
	 */
	private final class ClassesResultProcessor implements ResultSetProcessor<Set<String>> {

		@Override
		public Set<String> process(ResultSet rs) throws SQLException {
			Set<String> resl = new HashSet<>();
			while (rs != null && rs.next()) {
				resl.add(rs.getString(CLASS_NAME));
			}

			return resl;
		}

	}

	/**
	 * Adds both ends of each matching row, so a class that appears as either FROM or TO is
	 * included, and only once.
	 */
	private final class NavModelClassesResultProcessor implements ResultSetProcessor<Set<String>> {

		@Override
		public Set<String> process(ResultSet rs) throws SQLException {
			Set<String> resl = new HashSet<>();
			while (rs != null && rs.next()) {
				resl.add(rs.getString(FROM_CLASS_NAME));
				resl.add(rs.getString(TO_CLASS_NAME));
			}

			return resl;
		}

	}

	private final ILogger LOGGER = LoggerFactory.getLogger(BuildViewReportLayerClassProvider.class);

	private Database database;

	/**
	 * Directory that holds the delta package; the TV_UNIT delta check, the TV_UNIT.yml read and
	 * the content provider all resolve against it.
	 */
	private String packagePath;

	/**
	 * A null database is rejected here because every lookup and the final update go through it;
	 * packagePath is stored without a check.
	 */
	public BuildViewReportLayerClassProvider(Database db, String packagePath) {
		if (db == null) {
			throw new IllegalArgumentException("Missing database");
		}

		this.database = db;
		this.packagePath = packagePath;
	}

	/**
	 * The three lookups run in order and any of them may throw SQLException. All three input sets
	 * are iterated, so they must be non-null. The HashSet union means a class found by more than
	 * one lookup appears once. The dirty flags are set before returning, so the returned set is
	 * exactly the set that was flagged.
	 */
	public Set<String> getBuildClasses(Set<String> navModelObjects, ConfigurationDataExtendedSerializationProvider deltaSerializer, Set<String> listOfTablesWithDroppedColumns) throws SQLException {
		Set<String> classesToBuild = new HashSet<>();

		Set<String> navResult = getNavModelBuildClasses(navModelObjects);
		Set<String> uomResult = getUOMBuildClasses(deltaSerializer);
		Set<String> classesWithDeletedColumn = getClassesWithDeletedColumn(listOfTablesWithDroppedColumns);

		classesToBuild.addAll(navResult);
		classesToBuild.addAll(uomResult);
		classesToBuild.addAll(classesWithDeletedColumn);

		// Example: nav gives {A, B}, UOM gives {B} and dropped columns give {C}, so the result is
		// {A, B, C} and one UPDATE covers 'A','B','C'.
		setDirtyIndForClassesToBuild(classesToBuild);

		return classesToBuild;
	}

	/**
	 * Each name has its single quotes doubled and is wrapped in quotes, then the names are joined
	 * with commas to fill the template's placeholder. For example, A'B becomes 'A''B'.
	 */
	private void setDirtyIndForClassesToBuild(Set<String> classesToBuild) throws SQLException {
		List<String> condition = new ArrayList<>();

		for (String className : classesToBuild) {
			condition.add(String.format("'%s'", StringUtils.replace(className, "'", "''")));
		}

		// No classes means no UPDATE is issued.
		if (!condition.isEmpty()) {
			String classes = StringUtils.join(condition, ",");
			String query = String.format(QueryPropertiesUtility.getQuery("UPDATE_VIEW_LAYER_DIRTY_IND_QUERY"), classes);

			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, UPDATE_VIEW_LAYER_DIRTY_IND_QUERY: \n %s ", database.getConnectionInfo().getUser(), query));
			database.executeUpdate(query);
		}
	}

	/**
	 * Each model becomes a MODEL = '...' test, and the tests are joined with OR. For example, {M1,
	 * M2} gives MODEL = 'M1' OR MODEL = 'M2'.
	 */
	private Set<String> getNavModelBuildClasses(Set<String> navModelObjects) throws SQLException {
		List<String> condition = new ArrayList<>();
		for (String model : navModelObjects) {
			condition.add(String.format("MODEL = '%s'", StringUtils.replace(model, "'", "''")));
		}

		if (!condition.isEmpty()) {
			String whereClause = StringUtils.join(condition, " OR ");
			String query = String.format(QueryPropertiesUtility.getQuery("GET_TV_NAV_MODEL_CLASSES"), whereClause);
			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, GET_TV_NAV_MODEL_CLASSES: \n %s ", database.getConnectionInfo().getUser(), query));

			return database.executeQuery(query, new NavModelClassesResultProcessor(), null);
		}

		return new HashSet<String>();
	}

	private Set<String> getUOMBuildClasses(ConfigurationDataExtendedSerializationProvider deltaSerializer) throws SQLException {
		// Find the classes that use a measurement type or unit touched by the TV_UNIT delta
		Set<String> uomSetupValues = getMeasurementTypeUnitValues(deltaSerializer);

		List<String> condition = new ArrayList<>();

		for (String value : uomSetupValues) {
			String escapedValue = StringUtils.replace(value, "'", "''");
			// The column matched depends on the class model flag: PROPERTY_VALUE under the new
			// model, UOM_CODE otherwise. In both cases the quoted values are OR-joined as for nav
			// models.
			if (UpgradeConstants.EC_NEW_CLASSMODEL_FLAG) {
				condition.add(String.format("PROPERTY_VALUE = '%s'", escapedValue));
			} else {
				condition.add(String.format("UOM_CODE = '%s'", escapedValue));
			}
		}

		if (!condition.isEmpty()) {
			String whereClause = StringUtils.join(condition, " OR ");
			String query = String.format(QueryPropertiesUtility.getQuery("GET_CLASS_ATTR_PRESENTATION_CLASSES"), whereClause);
			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, GET_CLASS_ATTR_PRESENTATION_CLASSES QUERY: \n %s ", database.getConnectionInfo().getUser(), query));

			return database.executeQuery(query, new ClassesResultProcessor(), null);
		}

		return new HashSet<>();
	}

	/**
	 * Builds the same comma-separated list of quoted, quote-escaped table names as
	 * setDirtyIndForClassesToBuild uses for class names.
	 */
	private Set<String> getClassesWithDeletedColumn(Set<String> listOfTablesWithDroppedColumns) throws SQLException {

		List<String> condition = new ArrayList<>();
		for (String table : listOfTablesWithDroppedColumns) {
			condition.add(String.format("'%s'", StringUtils.replace(table, "'", "''")));
		}

		if (!condition.isEmpty()) {

			final String tablesWithDeletedColumns = StringUtils.join(condition, ",");
			// The template takes the table list in two places, so the same string is passed as
			// both format arguments.
			final String query = String.format(QueryPropertiesUtility.getQuery("GET_CLASSES_DEPENDENT_ON_TABLES_QUERY"), tablesWithDeletedColumns, tablesWithDeletedColumns);
			LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, GET_CLASSES_DEPENDENT_ON_TABLES_QUERY: \n %s ", database.getConnectionInfo().getUser(), query));

			return database.executeQuery(query, new ClassesResultProcessor(), null);
		}
		return new HashSet<String>();
	}

	/**
	 * Returns an empty set unless a TV_UNIT delta exists. Values come from the MEASUREMENT_TYPE
	 * and UNIT keys of TV_UOM_SETUP related items. Which items are read depends on the group
	 * status: MODIFIED or UNDEFINED use the delta group itself, ADDED uses the source
	 * configuration and DELETED uses the target configuration. Any other status adds nothing. Null
	 * key values are skipped, and the values are kept as strings in one set, so a type and a unit
	 * with the same text count once.
	 */
	private Set<String> getMeasurementTypeUnitValues(ConfigurationDataExtendedSerializationProvider deltaSerializer) {

		Set<String> result = new HashSet<>();

		if (DeltaPackageUtilityMethods.hasConfigurationGroupDelta(packagePath, TV_UNIT)) {
			// Load the TV_UNIT delta and retrieve any MEASUREMENT_TYPE or UNIT reference
			// that is being modified, added or deleted
			Map<String, ConfigurationItemGroupExtended> delta = deltaSerializer.deserialize(readFileFromDisk(packagePath, String.format("%s.yml", TV_UNIT)));

			if (delta != null && !delta.isEmpty()) {

				ConfigurationSettingGroupDeltaContentProvider contentProvider = new ConfigurationSettingGroupDeltaContentProvider(packagePath, TV_UNIT, delta);

				for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {

					ConfigurationItemGroupExtended group = deltaEntry.getValue();

					ConfigurationItemStatus status = group.getStatus();
					// Changed or undefined groups carry their related rows in the delta entry
					// itself, so no extra file is loaded.
					if (status == ConfigurationItemStatus.MODIFIED || status == ConfigurationItemStatus.UNDEFINED) {
						SortedMap<String, List<ConfigurationItem>> related = group.getRelated();
						if (related != null && !related.isEmpty()) {
							List<ConfigurationItem> relatedItemList = related.get(TV_UOM_SETUP);
							if (relatedItemList != null && !relatedItemList.isEmpty()) {
								for (ConfigurationItem relatedItem : relatedItemList) {
									Object measurementType = relatedItem.getKeyValue(MEASUREMENT_TYPE);
									Object unit = relatedItem.getKeyValue(UNIT);
									if (measurementType != null) {
										result.add(measurementType.toString());
									}
									if (unit != null) {
										result.add(unit.toString());
									}
								}
							}
						}
					} else if (status == ConfigurationItemStatus.ADDED) {
						// An added group is looked up on the source side through the content
						// provider, by the same key as the delta entry.
						ConfigurationItemGroup sourceGroup = contentProvider.getSourceConfiguration(deltaEntry.getKey());
						SortedMap<String, List<ConfigurationItem>> sourceRelated = sourceGroup.getRelated();
						if (sourceRelated != null && !sourceRelated.isEmpty()) {
							List<ConfigurationItem> sourceRelatedItemList = sourceRelated.get(TV_UOM_SETUP);
							if (sourceRelatedItemList != null && !sourceRelatedItemList.isEmpty()) {
								for (ConfigurationItem sourceRelatedItem : sourceRelatedItemList) {
									Object measurementType = sourceRelatedItem.getKeyValue(MEASUREMENT_TYPE);
									Object unit = sourceRelatedItem.getKeyValue(UNIT);
									if (measurementType != null) {
										result.add(measurementType.toString());
									}
									if (unit != null) {
										result.add(unit.toString());
									}
								}
							}
						}
					}
					else if (status == ConfigurationItemStatus.DELETED) {
						// A deleted group is looked up on the target side, by the same key as the
						// delta entry.
						ConfigurationItemGroup targetGroup = contentProvider.getTargetConfiguration(deltaEntry.getKey());
						SortedMap<String, List<ConfigurationItem>> targetRelated = targetGroup.getRelated();
						if (targetRelated != null && !targetRelated.isEmpty()) {
							List<ConfigurationItem> targetRelatedItemList = targetRelated.get(TV_UOM_SETUP);
							if (targetRelatedItemList != null && !targetRelatedItemList.isEmpty()) {
								for (ConfigurationItem targetRelatedItem : targetRelatedItemList) {
									Object measurementType = targetRelatedItem.getKeyValue(MEASUREMENT_TYPE);
									Object unit = targetRelatedItem.getKeyValue(UNIT);
									if (measurementType != null) {
										result.add(measurementType.toString());
									}
									if (unit != null) {
										result.add(unit.toString());
									}
								}
							}
						}
					}
				}

			}

		}

		return result;
	}

	/**
	 * Returns null rather than throwing when the file cannot be read. The bytes are decoded with
	 * the JVM's default charset, so the text depends on that setting.
	 */
	private String readFileFromDisk(String directory, String fileName) {
		try {
			Path aPath;

			aPath = Paths.get(directory, fileName);

			return new String(Files.readAllBytes(aPath), Charset.defaultCharset());
		} catch (IOException e) {
			return null;
		}
	}

}
