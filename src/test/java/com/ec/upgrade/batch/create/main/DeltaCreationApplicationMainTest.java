/*
 * Drives DeltaCreationApplicationMain end to end. Each test writes upgradeConfig.properties
 * through StandIn and runs execute. It then reads the package folder back with the project's
 * serialization providers and checks statuses, files and log messages. Setup scripts for the
 * SOURCE and TARGET services come from the example folder, and the root logger also writes into an
 * in-memory log that the tests search.
 */
package com.ec.upgrade.batch.create.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.licensing.DeltaAssetManager;
import com.ec.upgrade.schema.DbObjectsDataModelSerializationProvider;
import com.ec.upgrade.schema.TableDataModelDeltaSerializationProvider;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

/**
 * The headless create run on the README example's source and target databases.
 */
public class DeltaCreationApplicationMainTest {

	/**
	 * Static and never cleared, so it holds the messages of every test run in this class, in the
	 * order the tests ran.
	 */
	private static final StringWriter LOG = new StringWriter();

	@BeforeClass
	public static void exampleDatabases() {
		StandIn.useExampleFiles("UserDefinedTriggers.properties", "ConfigurationSettings.yml");
		// Each script is a single include line of the example SQL file, written as SOURCE.sql and
		// TARGET.sql.
		StandIn.script("SOURCE", "@" + StandIn.example("SOURCE.sql"));
		StandIn.script("TARGET", "@" + StandIn.example("TARGET.sql"));
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), LOG));
	}

	public static Map<String, String> settings(String folderName, String compare) {
		// TreeMap keeps the keys sorted, so the written settings file has a stable line order.
		Map<String, String> settings = new TreeMap<>();
		for (String side : Arrays.asList("SOURCE", "TARGET")) {
			settings.put(side + "_DB_USER", "EC");
			settings.put(side + "_DB_PASSWORD", "ec");
			settings.put(side + "_DB_URL", "localhost:1521/" + side);
		}
		// All four compare options take the same value, so one flag turns every compare on or off.
		for (String option : Arrays.asList("COMPARE_DATA_MODEL", "COMPARE_VIEWS_PACKAGES_TRIGGERS", "COMPARE_CLASSES", "COMPARE_CONFIGURATIONS")) {
			settings.put(option, compare);
		}
		settings.put("DELTA_PATH", StandIn.workingDirectory().resolve("packages").toString());
		// Distinct folder names keep the runs of this class apart under packages.
		settings.put("DELTA_FOLDER_NAME", folderName);
		return settings;
	}

	private static Path run(Map<String, String> settings) throws Exception {
		StandIn.writeConfig(settings);
		new DeltaCreationApplicationMain().execute();
		// The path is computed, not checked, so callers can also assert that no package was
		// written.
		return StandIn.workingDirectory().resolve("packages").resolve(settings.get("DELTA_FOLDER_NAME"));
	}

	private static String read(Path file) {
		return StandIn.read(file);
	}

	private static DataModelStatus status(Path root, String deltaFile, String name) throws Exception {
		// A name absent from the file makes get return null, and the test then fails with a
		// NullPointerException.
		return new DbObjectsDataModelSerializationProvider().deserialize(read(root.resolve(deltaFile))).get(name).getStatus();
	}

	@Test
	public void writesEveryKindOfDifferenceIntoAStampedPackage() throws Exception {
		Path root = run(settings("FULL", "true"));

		Map<String, TableDTO> tables = new TableDataModelDeltaSerializationProvider().deserialize(read(root.resolve("DataModelDelta.yml")));
		// Status is checked at table level for PRODUCT_PRICE and at column level inside PRODUCT.
		assertEquals(DataModelStatus.ADDED, tables.get("PRODUCT_PRICE").getStatus());
		assertEquals(DataModelStatus.ADDED, tables.get("PRODUCT").getColumns().get("WEIGHT").getStatus());
		assertEquals(DataModelStatus.DELETED, tables.get("PRODUCT").getColumns().get("OLD_FLAG").getStatus());
		assertTrue(Files.exists(root.resolve("SourceDataModel/PRODUCT_PRICE.yml")));
		assertEquals(DataModelStatus.MODIFIED, status(root, "DeclaredTypeDataModelDelta.yml", "T_PRODUCT_CODES"));
		assertEquals(DataModelStatus.ADDED, status(root, "ViewsDataModelDelta.yml", "V_PRODUCT"));
		assertEquals(DataModelStatus.MODIFIED, status(root, "PackagesDataModelDelta.yml", "PKG_PRODUCT"));
		assertEquals(DataModelStatus.MODIFIED, status(root, "TriggersDataModelDelta.yml", "TRG_PRODUCT_CODE"));
		assertTrue(read(root.resolve("SourcePackageDefinitions/PKG_PRODUCT_BODY.sql")).startsWith("CREATE OR REPLACE PACKAGE BODY PKG_PRODUCT"));

		ConfigurationDataExtendedSerializationProvider configurations = new ConfigurationDataExtendedSerializationProvider();
		Map<String, ConfigurationItemGroupExtended> classes = configurations.deserialize(read(root.resolve("ClassDefinitionDelta.yml")));
		// The keys are copied into a TreeMap, so the check does not depend on their order in the
		// file.
		assertEquals(Arrays.asList("PRODUCT_CLASS", "PRODUCT_PRICE_CLASS"), Arrays.asList(new TreeMap<>(classes).keySet().toArray()));
		Map<String, ConfigurationItemGroupExtended> group = configurations.deserialize(read(root.resolve("PRODUCT_GROUP.yml")));
		assertEquals("ADDED", group.get("PAINT").getStatus().toString());
		assertEquals("MODIFIED", group.get("TOOLS").getStatus().toString());
		assertEquals("DELETED", group.get("GARDEN").getStatus().toString());
		assertTrue(Files.exists(root.resolve("ConfigurationSettings.yml")));

		// The summary report is only checked for being non-empty, not for its content.
		assertTrue(Files.size(root.resolve(SummaryMain.SUMMARY_REPORT_FILE)) > 0);
		assertTrue(read(root.resolve("DeltaExecutionConfiguration.yml")).contains("runAsMode: CMT"));
		assertNotNull(new DeltaAssetManager(root.toString()).validate());
	}

	@Test
	public void writesNoPackageWhenNothingIsSelectedOrASettingIsMissing() throws Exception {
		// With every compare set to false, the run ends without a package folder, and the log must
		// say why.
		assertFalse(Files.exists(run(settings("NOTHING", "false"))));
		assertTrue(LOG.toString().contains("No database objects mentioned in upgradeConfig.properties file for comparison."));

		Map<String, String> settings = settings("NO_PASSWORD", "true");
		// An empty password counts as missing, so the run stops before writing anything.
		settings.put("TARGET_DB_PASSWORD", "");
		assertFalse(Files.exists(run(settings)));
		assertTrue(LOG.toString().contains("TARGET_DB_PASSWORD is missing in upgradeConfig.properties"));
	}
}
