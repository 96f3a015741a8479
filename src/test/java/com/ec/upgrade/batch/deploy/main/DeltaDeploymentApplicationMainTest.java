package com.ec.upgrade.batch.deploy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.batch.create.main.DeltaCreationApplicationMain;
import com.ec.upgrade.batch.create.main.DeltaCreationApplicationMainTest;
import com.ec.upgrade.infrastructure.Database;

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

	private static Map<String, String> settings;
	private static Path root;
	private static Database source;
	private static Database target;

	@BeforeClass
	public static void createAndDeployTheExamplePackage() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties", "ConfigurationSettings.yml");
		source = StandIn.database("SOURCE", "@" + StandIn.example("SOURCE.sql"));
		StandIn.script("TARGET", "@" + StandIn.example("TARGET.sql"));
		settings = DeltaCreationApplicationMainTest.settings("DEPLOY", "true");
		// H2's code for an existing view, standing in for the Oracle codes the analysis file keeps
		settings.put("SKIP_ORA_CODES", "90038");
		StandIn.writeConfig(settings);
		new DeltaCreationApplicationMain().execute();
		root = StandIn.workingDirectory().resolve("packages").resolve("DEPLOY");
		target = deploy("TARGET", "");
	}

	/** Deploys the package onto the service's database, made from the example target and the script when new. */
	private static Database deploy(String service, String script) throws SQLException {
		Database database = StandIn.database(service, "@" + StandIn.example("TARGET.sql") + "\n" + script);
		settings.put("TARGET_DB_URL", "localhost:1521/" + service);
		StandIn.writeConfig(settings);
		new DeltaDeploymentApplicationMain().execute();
		return database;
	}

	private static String rows(Database database, String query) throws SQLException {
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
			assertEquals(query, rows(source, query), rows(target, query));
		}
		assertTrue(rows(target, "SELECT TEXT FROM USER_SOURCE WHERE NAME = 'T_PRODUCT_CODES'").contains("TABLE OF VARCHAR2(32)"));
		// install mode, tagged with the package's folder name
		assertTrue(rows(target, "SELECT ARGUMENTS FROM ORA_STANDIN_LOG WHERE STATEMENT_TEXT LIKE '%ENABLEINSTALLMODE%'").startsWith("DEPLOY\n"));
	}

	@Test
	public void refusesAPackageWhoseStampNoLongerMatches() throws Exception {
		Path added = Files.write(root.resolve("Added.yml"), new byte[0]);
		try {
			Database refused = deploy("REFUSED", "");
			assertTrue(rows(refused, DATA_MODEL_AND_CODE[0]).contains("PRODUCT OLD_FLAG"));
			assertEquals("", rows(refused, "SELECT STATEMENT_TEXT FROM ORA_STANDIN_LOG"));
		} finally {
			Files.delete(added);
		}
	}

	@Test
	public void recordsAFailedStepAndGoesOn() throws Exception {
		Path analysisFile = root.resolve(DeltaDeploymentApplicationMain.DEPLOYMENT_ANALYSIS_FILE);
		Files.deleteIfExists(analysisFile);
		Database failing = deploy("FAILING", "CREATE TABLE V_PRODUCT (ID NUMBER);");
		String analysis = new String(Files.readAllBytes(analysisFile), StandardCharsets.UTF_8);
		assertTrue(analysis, analysis.contains("VIEW V_PRODUCT AS"));
		// the trigger comes after the view
		String triggers = "SELECT TEXT FROM USER_SOURCE WHERE NAME = 'TRG_PRODUCT_CODE'";
		assertEquals(rows(source, triggers), rows(failing, triggers));
	}
}
