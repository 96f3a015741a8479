/*
 * Builds an SQL-type delta package once from the example source and target scripts, where the
 * target also has an extra OLD_PRICE table, and then checks the written script files by their
 * text. The class setup configures StandIn, empties the package folder, seeds a post code
 * generation script and runs DeltaCreationApplicationMain. The tests only read files under the
 * shared root, so they rely on that setup having run and never write anything themselves. The
 * second test walks every .sql file to confirm that OLD_PRICE appears only in the drop script.
 */
package com.ec.upgrade.batch.create.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;

/**
 * The create run with DELTA_PACKAGE_TYPE=SQL on the README example, whose target also holds a
 * table the source no longer has.
 */
public class SqlPackageCreationTest {

	/**
	 * Package folder under the working directory, set once in setup and read by every test; its
	 * last name is the same one handed to settings.
	 */
	private static Path root;

	@BeforeClass
	public static void createSqlPackage() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties", "ConfigurationSettings.yml");
		StandIn.script("SOURCE", "@" + StandIn.example("SOURCE.sql"));
		// The target is the example target plus OLD_PRICE, so the source lacks that table and the
		// delta must drop it; the second test depends on this.
		StandIn.script("TARGET", "@" + StandIn.example("TARGET.sql") + "\nCREATE TABLE OLD_PRICE (ID NUMBER(10) NOT NULL, PRICE NUMBER(12,2));\n");
		Map<String, String> settings = DeltaCreationApplicationMainTest.settings("SQL_PACKAGE", "true");
		settings.put("DELTA_PACKAGE_TYPE", "SQL");
		StandIn.writeConfig(settings);
		root = StandIn.workingDirectory().resolve("packages/SQL_PACKAGE");
		// The SQL generators append to what a package folder holds, so each run starts without it.
		if (Files.exists(root)) {
			try (Stream<Path> files = Files.walk(root)) {
				// Reverse order lists children before their folders, so each folder is already
				// empty when its own delete runs.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		// A post code generation script: its section follows the regeneration section in the same file.
		StandIn.write(root.resolve("DataMigrationScripts/POSTCODEGEN.sql"), "CALL PKG_PRODUCT_SYNC();\n");
		// Runs the whole create once; every assert below reads what this call left in root.
		new DeltaCreationApplicationMain().execute();
	}

	private static String read(String file) throws Exception {
		return StandIn.read(root.resolve(file));
	}

	private static void assertContains(String file, String... parts) throws Exception {
		String text = read(file);
		for (String part : parts) {
			// The message carries the whole file text, so a failure shows what was written
			// instead.
			assertTrue(file + " lacks " + part + ":\n" + text, text.contains(part));
		}
	}

	@Test
	public void writesTheDataModelSourceAndConfigScriptsWithTheirMilestones() throws Exception {
		assertContains("datamodel/add_table_column.sql", "WEIGHT", "UPDATE UPGRADE_MILESTONE SET STATUS = 'IN_PROGRESS'");
		assertContains("datamodel/modify_table_columns.sql", "VARCHAR2(32)");
		assertContains("datamodel/add_table.sql", "PRODUCT_PRICE", "PK_PRODUCT_PRICE");
		assertContains("datamodel/modify_table_add_FK_constraint.sql", "FK_PRODUCT_PRICE_PRODUCT");
		assertContains("datamodel/datamodel.sql", "'/add_table_column.sql'", "'/add_table.sql'", "'/modify_table_add_FK_constraint.sql'");
		assertContains("source/packages.sql", "Starting milestone packages", "@source\\packages\\PKG_PRODUCT_BODY.sql");
		assertContains("source/packages/PKG_PRODUCT_BODY.sql", "SELECT WEIGHT INTO L_WEIGHT");
		assertContains("source/views.sql", "Starting milestone views", "V_PRODUCT");
		assertContains("source/triggers.sql", "Starting milestone triggers", "TRG_PRODUCT_CODE");
		assertContains("config/config.sql", "Starting milestone config", "INSERT INTO PRODUCT_GROUP", "'PAINT'", "UPDATE PRODUCT_GROUP",
				"DELETE FROM PRODUCT_GROUP");
		assertContains("config/class_configuration.sql", "Starting milestone class_configuration", "INSERT INTO CLASS_CNFG",
				"'PRODUCT_PRICE_CLASS'", "BUILD_VIEW_LAYER('PRODUCT_CLASS')", "Completed milestone class_configuration");
		String regeneration = read("common/regenerate_packages_triggers_post_PVT.sql");
		assertTrue(regeneration, regeneration.contains("BUILD_TABLE_PACKAGE('PRODUCT_PRICE')") && regeneration.contains("PKG_PRODUCT_SYNC"));
		// Equal first and last indexes mean the SPOOL logs header appears exactly once, although
		// two sections share this file.
		assertEquals("one header", regeneration.indexOf("SPOOL logs"), regeneration.lastIndexOf("SPOOL logs"));
		// The milestone names are doubled-quoted because they sit inside an SQL string literal in
		// this script.
		assertContains("Utilities/create_milestone_table.sql", "''add_table_column'', ''DATAMODEL''", "''packages'', ''PACKAGES''",
				"''class_configuration''");
	}

	@Test
	public void dropsADeletedTableOnlyInDropColumnsTables() throws Exception {
		assertContains("datamodel/drop_columns_tables.sql", "DROP TABLE OLD_PRICE");
		List<Path> others;
		try (Stream<Path> files = Files.walk(root)) {
			// Path.endsWith compares whole name elements, so only the drop script itself is
			// excluded; every other .sql file, nested ones included, is checked.
			others = files.filter(f -> f.toString().endsWith(".sql") && !f.endsWith("datamodel/drop_columns_tables.sql")).collect(Collectors.toList());
		}
		for (Path other : others) {
			assertFalse(other.toString(), StandIn.read(other).contains("OLD_PRICE"));
		}
	}
}
