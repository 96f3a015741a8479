/*
 * Writes scripts into a temporary package folder and checks the statements that the deploy's step
 * producers read from them, with placeholders filled in from the context. Each test builds a
 * DataModelStepProducerContext with an empty delta map and the folder's path. Setters on the
 * context take effect for a producer built after they are called.
 */
package com.ec.upgrade.deploy;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.schema.dto.TableDTO;

/**
 * The deploy's script steps read from a package folder: the Utilities scripts and the
 * placeholders filled from the target's operational parameters.
 */
public class PackageScriptStepProducersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An empty table map and a null second argument, since these producers only read script files
	 * from the package root.
	 */
	private DataModelStepProducerContext context(Path root) {
		return new DataModelStepProducerContext(new HashMap<String, TableDTO>(), null, root.toString());
	}

	@Test
	public void runsTheUtilitiesScriptsOfThePackage() throws Exception {
		Path root = folder.getRoot().toPath();
		StandIn.write(root.resolve("Utilities/post_invalid.sql"), "BEGIN NULL; END;");
		// &operation is replaced by the value given to setOperation, which gives EC below.
		StandIn.write(root.resolve("Utilities/create_missing_grants_11_2_SP03.sql"), "GRANT SELECT ON T TO &operation");
		DataModelStepProducerContext context = context(root);
		context.setOperation("EC");

		assertEquals("BEGIN NULL; END;", new PostCompileInvalidObjectsStepProducer(context).getSteps().get(0).getStatement());
		assertEquals("GRANT SELECT ON T TO EC", new CreateMissingGrantsStepProducer(context).getSteps().get(0).getStatement());
	}

	@Test
	public void fillsTheIndexSpaceOfPreDeploymentScriptsWhenTheTargetHasOne() throws Exception {
		Path root = folder.getRoot().toPath();
		StandIn.write(root.resolve("DataMigrationScripts/PreDeltaDeployment.sql"), "CREATE INDEX I ON T (C) TABLESPACE &ts_index");
		DataModelStepProducerContext context = context(root);

		// Without an index space the placeholder stays as written; after setIndexSpace, a new
		// producer substitutes it.
		assertEquals("CREATE INDEX I ON T (C) TABLESPACE &ts_index", new PreDeltaDeploymentStepProducer(context).getSteps().get(0).getStatement());
		context.setIndexSpace("EC$INDEX");
		assertEquals("CREATE INDEX I ON T (C) TABLESPACE EC$INDEX", new PreDeltaDeploymentStepProducer(context).getSteps().get(0).getStatement());
	}
}
