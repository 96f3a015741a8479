/*
 * Creates a delta package from the example databases and deploys it with
 * DeltaDeploymentApplicationMain onto the example target and onto further databases built from the
 * same target script, then compares the databases by query. Setup keeps the source and target
 * Database handles and the settings map in static fields. deploy reuses that map and changes only
 * TARGET_DB_URL, so each call deploys the same package onto a new service. rows turns a query into
 * sorted newline text, so two databases compare with assertEquals. Two tests alter the shared
 * package folder: one briefly adds a file to it, and another deletes the package's analysis file.
 */
package com.ec.upgrade.batch.deploy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.batch.create.main.DeltaCreationApplicationMain;
import com.ec.upgrade.batch.create.main.DeltaCreationApplicationMainTest;
import com.ec.upgrade.decision.ConfigurationDecisionSupport;
import com.ec.upgrade.deploy.ClassConfigurationDeltaAnalysis;
import com.ec.upgrade.deploy.ClassConfigurationDeltaContentProvider;
import com.ec.upgrade.deploy.ClassConfigurationDeltaStepProducer;
import com.ec.upgrade.deploy.ClassConfigurationModifyDeltaIntent;
import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.deploy.model.DeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DeployModeStatus;
import com.ec.upgrade.ecconfig.ClassConfigurationDataProviderFactory;
import com.ec.upgrade.ecconfig.ClassConfigurationTableListProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.model.Schema;

/**
 * The headless deploy run on the package that the create run writes from the README example's
 * source and target databases, deployed onto that target and onto copies of it.
 */
public class DeltaDeploymentApplicationMainTest {

	/** What the data model and code objects of a database look like; ORDER BY 1 is added. */
	private static final String[] DATA_MODEL_AND_CODE = {
			"SELECT TABLE_NAME || ' ' || COLUMN_NAME || ' ' || DATA_TYPE || ' ' || DATA_LENGTH || ' ' || DATA_PRECISION || ' ' || DATA_SCALE"
					+ " || ' ' || NULLABLE || ' ' || DATA_DEFAULT FROM USER_TAB_COLUMNS WHERE TABLE_NAME LIKE 'PRODUCT%'",
			"SELECT CONSTRAINT_NAME || ' ' || CONSTRAINT_TYPE || ' ' || TABLE_NAME || ' ' || SEARCH_CONDITION FROM USER_CONSTRAINTS WHERE TABLE_NAME LIKE 'PRODUCT%'",
			"SELECT I.INDEX_NAME || ' ' || I.UNIQUENESS || ' ' || C.COLUMN_NAME FROM USER_INDEXES I JOIN USER_IND_COLUMNS C ON C.INDEX_NAME = I.INDEX_NAME"
					+ " WHERE I.TABLE_NAME LIKE 'PRODUCT%'",
			"SELECT VIEW_NAME || ' ' || TEXT FROM USER_VIEWS",
			"SELECT NAME || ' ' || TYPE || ' ' || LINE || ' ' || TEXT FROM USER_SOURCE WHERE TYPE <> 'TYPE'",
			"SELECT OBJECT_NAME || ' ' || OBJECT_TYPE FROM USER_OBJECTS WHERE OBJECT_TYPE <> 'INDEX'" };

	/** The classes and the configuration group of the example. */
	private static final String[] CONFIGURATION = {
			"SELECT CLASS_NAME || ' ' || CLASS_TYPE || ' ' || APP_SPACE_CNTX || ' ' || DB_OBJECT_NAME || ' ' || DESCRIPTION FROM CLASS_CNFG",
			"SELECT CLASS_NAME || ' ' || ATTRIBUTE_NAME || ' ' || DATA_TYPE FROM CLASS_ATTRIBUTE_CNFG",
			"SELECT CODE || ' ' || NAME || ' ' || DESCRIPTION FROM PRODUCT_GROUP",
			"SELECT GROUP_CODE || ' ' || ITEM_NO || ' ' || LABEL FROM PRODUCT_GROUP_ITEM" };

	/**
	 * Config shared by setup and every deploy; deploy changes TARGET_DB_URL in it in place before
	 * each run.
	 */
	private static Map<String, String> settings;
	private static Path root;
	/**
	 * Both stay open for comparison; target is the database the setup deploy wrote to.
	 */
	private static Database source;
	private static Database target;

	@BeforeClass
	public static void createAndDeployTheExamplePackage() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties", "ConfigurationSettings.yml");
		// source is opened as a Database because tests query it, while TARGET is only scripted
		// here and is opened by the deploy call at the end of setup.
		source = StandIn.database("SOURCE", "@" + StandIn.example("SOURCE.sql"));
		StandIn.script("TARGET", "@" + StandIn.example("TARGET.sql"));
		settings = DeltaCreationApplicationMainTest.settings("DEPLOY", "true");
		// H2's code for an existing view, standing in for the Oracle codes the analysis file keeps
		settings.put("SKIP_ORA_CODES", "90038");
		StandIn.writeConfig(settings);
		// The create must finish before the deploy, which reads the package written under
		// packages/DEPLOY.
		new DeltaCreationApplicationMain().execute();
		root = StandIn.workingDirectory().resolve("packages").resolve("DEPLOY");
		target = deploy("TARGET", "");
	}

	/** Deploys the package onto the service's database, made from the example target and the script when new. */
	private static Database deploy(String service, String script) throws SQLException {
		// The script runs after the example target, so a test can put an extra object in the way,
		// as the failing-step test does with a V_PRODUCT table.
		Database database = StandIn.database(service, "@" + StandIn.example("TARGET.sql") + "\n" + script);
		// Only the service part of the URL changes, and it selects the database this deploy works
		// on.
		settings.put("TARGET_DB_URL", "localhost:1521/" + service);
		StandIn.writeConfig(settings);
		new DeltaDeploymentApplicationMain().execute();
		return database;
	}

	private static String rows(Database database, String query) throws SQLException {
		// ORDER BY 1 makes the text independent of the row order each database returns; a null
		// first column is appended as the text null.
		return database.executeQuery(query + " ORDER BY 1", rs -> {
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append('\n');
			}
			return rows.toString();
		}, null);
	}

	@Test
	public void bringsTheTargetToTheDataModelAndCodeObjectsOfTheSource() throws Exception {
		for (String query : DATA_MODEL_AND_CODE) {
			// The query serves as the failure message, so it names the catalogue view that
			// differs.
			assertEquals(query, rows(source, query), rows(target, query));
		}
		// The USER_SOURCE query in DATA_MODEL_AND_CODE leaves out TYPE, so the change to
		// T_PRODUCT_CODES is checked here by its text.
		assertTrue(rows(target, "SELECT TEXT FROM USER_SOURCE WHERE NAME = 'T_PRODUCT_CODES'").contains("TABLE OF VARCHAR2(32)"));
		// install mode, tagged with the package's folder name
		assertTrue(rows(target, "SELECT ARGUMENTS FROM ORA_STANDIN_LOG WHERE STATEMENT_TEXT LIKE '%ENABLEINSTALLMODE%'").startsWith("DEPLOY\n"));
	}

	@Test
	public void carriesTheClassesAndConfigurationGroupsOfTheSourceOver() throws Exception {
		for (String query : CONFIGURATION) {
			assertEquals(query, rows(source, query), rows(target, query));
		}
	}

	@Test
	public void asksTheTargetToRegenerateTriggersAndBuildTheViewLayerOfChangedTables() throws Exception {
		// All statements logged on the target, joined into one string, so each expected call is
		// found by substring.
		String calls = rows(target, "SELECT STATEMENT_TEXT FROM ORA_STANDIN_LOG");
		assertTrue(calls, calls.contains("BUILD_IU_TRIGGER('PRODUCT_PRICE')"));
		// PRODUCT_CLASS lives on PRODUCT, which lost a column
		assertTrue(calls, calls.contains("BUILD_VIEW_LAYER('PRODUCT_CLASS')"));
	}

	@Test
	public void keepsAnExcludedClassAndAttributeOutOfTheSteps() throws Exception {
		// A fresh database from the target script, so the analysis sees the target as it was
		// before any deploy.
		Database decided = StandIn.database("DECIDED", "@" + StandIn.example("TARGET.sql"));
		ClassConfigurationTableListProvider tables = new ClassConfigurationTableListProvider(decided);
		Schema schema = new DatabaseSchemaProvider(decided).build(tables.getRelatedTables());
		List<Pair<String, String>> relations = tables.getRelatedTableLinks();
		// The configuration this database holds now, read with the schema built from its related
		// tables.
		Map<String, ConfigurationItemGroup> targetClasses = new ClassConfigurationDataProviderFactory(decided, schema).create().fetchConfigurationData();
		ClassConfigurationDeltaContentProvider content = new ClassConfigurationDeltaContentProvider(root.toString());
		Map<String, ConfigurationItemGroupExtended> delta = new ConfigurationDataExtendedSerializationProvider()
				.deserialize(StandIn.read(root.resolve("ClassDefinitionDelta.yml")));
		// The analysis in configuration management mode gives the per-class results that the
		// exclude calls below take and update.
		SortedMap<String, ConfigurationDataGroupViolationResult> analysis = new ClassConfigurationDeltaAnalysis(new ClassConfigurationModifyDeltaIntent(content))
				.analyze(delta, targetClasses, relations, schema, DeployModeStatus.CONFIGURATION_MANAGEMENT_MODE);
		// The Supplier rebuilds the added, modified and deleted steps from delta on every call, so
		// asking again after the exclusions shows their effect.
		Supplier<String> steps = () -> {
			ClassConfigurationDeltaStepProducer producer = new ClassConfigurationDeltaStepProducer();
			List<DeltaExecutionStepContext> all = producer.getAddedSteps(delta, relations, schema, content);
			all.addAll(producer.getModifiedSteps(delta, targetClasses, relations, schema, content));
			all.addAll(producer.getDeletedSteps(delta, targetClasses, relations, schema, content));
			return all.stream().map(DeltaExecutionStepContext::getDescription).collect(Collectors.joining("\n"));
		};
		// Before any exclusion, the steps name both the new class and the WEIGHT attribute.
		assertTrue(steps.get(), steps.get().contains("CLASS_NAME=PRODUCT_PRICE_CLASS") && steps.get().contains("ATTRIBUTE_NAME=WEIGHT"));

		ConfigurationDecisionSupport decisions = new ConfigurationDecisionSupport();
		ConfigurationDataGroupViolationResult productClass = analysis.get("PRODUCT_CLASS");
		// Excludes the first CLASS_ATTRIBUTE_CNFG row related to PRODUCT_CLASS, then the whole
		// PRODUCT_PRICE_CLASS group; the assert after them expects neither in the rebuilt steps.
		decisions.excludeRelated(analysis, productClass.getRelated().get("CLASS_ATTRIBUTE_CNFG").get(0), productClass, "CLASS_ATTRIBUTE_CNFG", delta,
				relations, schema);
		decisions.excludeGroup(analysis, analysis.get("PRODUCT_PRICE_CLASS"), delta, null);
		assertFalse(steps.get(), steps.get().contains("PRODUCT_PRICE_CLASS") || steps.get().contains("WEIGHT"));
	}

	@Test
	public void refusesAPackageWhoseStampNoLongerMatches() throws Exception {
		// An empty extra file in the package no longer matches the stamp; the finally removes it
		// so later deploys in this class see a matching package again.
		Path added = Files.write(root.resolve("Added.yml"), new byte[0]);
		try {
			Database refused = deploy("REFUSED", "");
			// The column still being present and no logged statement at all show the deploy
			// stopped before it touched the database.
			assertTrue(rows(refused, DATA_MODEL_AND_CODE[0]).contains("PRODUCT OLD_FLAG"));
			assertEquals("", rows(refused, "SELECT STATEMENT_TEXT FROM ORA_STANDIN_LOG"));
		} finally {
			Files.delete(added);
		}
	}

	@Test
	public void recordsAFailedStepAndGoesOn() throws Exception {
		Path analysisFile = root.resolve(DeltaDeploymentApplicationMain.DEPLOYMENT_ANALYSIS_FILE);
		// Deleting first means the file read below can only have come from this deploy.
		Files.deleteIfExists(analysisFile);
		// A table named V_PRODUCT stands where the view of that name must be created, so that step
		// fails.
		Database failing = deploy("FAILING", "CREATE TABLE V_PRODUCT (ID NUMBER);");
		String analysis = StandIn.read(analysisFile);
		// The failing view statement is recorded in the analysis file.
		assertTrue(analysis, analysis.contains("VIEW V_PRODUCT AS"));
		// the trigger comes after the view
		String triggers = "SELECT TEXT FROM USER_SOURCE WHERE NAME = 'TRG_PRODUCT_CODE'";
		// Trigger text equal to the source's shows that steps after the failing one still ran.
		assertEquals(rows(source, triggers), rows(failing, triggers));
	}
}
