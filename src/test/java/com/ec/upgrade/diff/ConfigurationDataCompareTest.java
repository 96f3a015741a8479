/*
 * Compares class configuration between two databases built from the same EC schema script with two
 * differences: WELL's description and FIELD's LABEL property value. One test uses
 * ClassConfigurationCompareExecutor and another uses ConfigurationSettingGroupCompareExecutor with
 * the group from classGroup. Both expect exactly FIELD and WELL as modified, and AREA, which is
 * equal on both sides, is not reported. The last test points the group compare at a database
 * without the EC tables and expects a CompareException instead of a result.
 */
package com.ec.upgrade.diff;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;

/**
 * Configuration data read through the query files on the Oracle stand-in: class configuration
 * (ClassConfigurationDataProvider with SafeSelectQueryProvider) and a configuration group
 * (SafeHashQueryProvider, with a CLOB special column and a related table).
 */
public class ConfigurationDataCompareTest {

	/**
	 * Built once in setup and only read by the tests.
	 */
	private static Database source;
	private static Database target;

	@BeforeClass
	public static void createDatabases() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties");
		// script builds both databases from the same rows and varies only the two values passed
		// in.
		source = StandIn.database("SOURCE", script("A well", "'Field'"));
		// WELL differs in its CLOB description, FIELD in a property row that is NULL here.
		target = StandIn.database("TARGET", script("A changed well", "NULL"));
	}

	private static String script(String wellDescription, String fieldLabel) {
		// The AREA rows are identical on both sides and serve as the unchanged case.
		return String.join("\n", StandIn.EC_SCHEMA,
				"INSERT INTO CLASS_CNFG (CLASS_NAME, CLASS_TYPE, DB_OBJECT_NAME, DESCRIPTION) VALUES ('WELL', 'OBJECT', 'WELL', '" + wellDescription + "');",
				"INSERT INTO CLASS_CNFG (CLASS_NAME, CLASS_TYPE, DB_OBJECT_NAME) VALUES ('FIELD', 'OBJECT', 'FIELD');",
				"INSERT INTO CLASS_CNFG (CLASS_NAME, CLASS_TYPE, DB_OBJECT_NAME) VALUES ('AREA', 'OBJECT', 'AREA');",
				"INSERT INTO CLASS_ATTRIBUTE_CNFG (CLASS_NAME, ATTRIBUTE_NAME, DATA_TYPE) VALUES ('WELL', 'DEPTH', 'NUMBER');",
				"INSERT INTO CLASS_PROPERTY_CNFG (CLASS_NAME, PROPERTY_CODE, PROPERTY_VALUE) VALUES ('FIELD', 'LABEL', " + fieldLabel + ");",
				"INSERT INTO CLASS_PROPERTY_CNFG (CLASS_NAME, PROPERTY_CODE, PROPERTY_VALUE) VALUES ('AREA', 'LABEL', 'Area');");
	}

	@Test
	public void findsTheClassesWithAChangedClobAndANulledRow() throws Exception {
		ClassCompareResult result = new ClassConfigurationCompareExecutor(source, target).execute();
		// Sorted so the check does not depend on the order in which differences come back.
		assertEquals(Arrays.asList("FIELD MODIFIED", "WELL MODIFIED"),
				result.getDifferences().stream().map(d -> d.getName() + " " + d.getStatus()).sorted().collect(Collectors.toList()));
		// The source side also carries WELL's related attribute rows, here only DEPTH.
		assertEquals(Collections.singletonList("DEPTH"),
				result.getSourceConfiguration().get("WELL").getRelatedByTableName("CLASS_ATTRIBUTE_CNFG").stream()
						.map(item -> item.getPropertyValue("ATTRIBUTE_NAME")).collect(Collectors.toList()));
	}

	private static ConfigurationSettingGroup classGroup() {
		// CLASS_NAME keys and groups the CLASS_CNFG rows, and DESCRIPTION is the special column;
		// CLASS_PROPERTY_CNFG is related, keyed by class and property code and grouped by class.
		ConfigurationSettingGroup group = new ConfigurationSettingGroup();
		group.setKeyColumns("CLASS_NAME");
		group.setGroupKeyColumn("CLASS_NAME");
		group.setSpecialColumns("DESCRIPTION");
		ConfigurationSettingRelated properties = new ConfigurationSettingRelated();
		properties.setParent("CLASS_CNFG");
		properties.setKeyColumns("CLASS_NAME,PROPERTY_CODE");
		properties.setGroupKeyColumn("CLASS_NAME");
		group.setRelated(new TreeMap<>(Collections.singletonMap("CLASS_PROPERTY_CNFG", properties)));
		return group;
	}

	private static ConfigurationSettingGroupCompareExecutor compareClassGroup(Database target) throws Exception {
		// The schema is read from the source only, and only for the two tables being compared.
		return new ConfigurationSettingGroupCompareExecutor(source, target,
				new DatabaseSchemaProvider(source).build(Arrays.asList("CLASS_CNFG", "CLASS_PROPERTY_CNFG")), "CLASS_CNFG", classGroup(),
				Collections.singletonList("CLASS_PROPERTY_CNFG"));
	}

	@Test
	public void findsTheGroupKeysWithAChangedClobAndANulledRelatedRow() throws Exception {
		List<String> differences = compareClassGroup(target).execute()
				.stream().map(d -> d.getKey() + " " + d.getStatus()).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("FIELD MODIFIED", "WELL MODIFIED"), differences);
	}

	@Test(expected = CompareException.class)
	public void aTargetWhoseGroupCannotBeReadStopsTheCompare() throws Exception {
		// No EC tables on this target: every source group would otherwise count as added.
		compareClassGroup(StandIn.database("NO_EC_TABLES", "")).execute();
	}
}
