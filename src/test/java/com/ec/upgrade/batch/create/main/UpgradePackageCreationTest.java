/*
 * Runs the create in UPGRADE mode from EC-8 or EC-7 to EC-10 against copies of the example release
 * repository, then checks the migration scripts, the upgrade zip and the package stamp. Setup
 * creates one temporary folder that holds both repository copies and every package, and it
 * attaches a log4j appender that writes into LOG. Each test calls run, which rewrites the config
 * with its own folder name, start release and repository before executing
 * DeltaCreationApplicationMain. As a result, the tests never share a package folder, but they do
 * share LOG and the repository copies.
 */
package com.ec.upgrade.batch.create.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.licensing.DeltaAssetManager;

/**
 * The create run in UPGRADE mode on the README example: its release catalogue EC-8 -> EC-9 ->
 * EC-10 (EC-10 sorts by name before EC-9) and its release repository, with TRAN as the highest
 * installed module.
 */
public class UpgradePackageCreationTest {

	/**
	 * Collects the root logger's output from every run in this class, so a message logged by an
	 * earlier test's run also matches a search.
	 */
	private static final StringWriter LOG = new StringWriter();
	private static Path folder;
	private static Path repository;
	private static Path repositoryWithoutEc9;

	@BeforeClass
	public static void exampleDatabasesAndRepository() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties");
		StandIn.script("SOURCE", "@" + StandIn.example("SOURCE.sql"));
		StandIn.script("TARGET", "@" + StandIn.example("TARGET.sql"));
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), LOG));
		// A new folder for the packages and the repository copies (the package is built with its
		// master script in the repository folder).
		folder = Files.createTempDirectory(StandIn.workingDirectory(), "upgrade");
		repository = copyExampleRepository("repository", "");
		// A second copy without the EC-9 folder, used to check that a release missing from the
		// repository is skipped.
		repositoryWithoutEc9 = copyExampleRepository("repository-without-EC-9", "EC-9/");
	}

	private static Path copyExampleRepository(String name, String leftOut) throws Exception {
		Path example = StandIn.example("repository");
		Path copy = folder.resolve(name);
		try (Stream<Path> files = Files.walk(example)) {
			// Casting the method reference to Iterable lets the stream be walked with a for loop,
			// so a checked exception from the body can leave it, which a forEach lambda would not
			// allow.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Backslashes become slashes so the prefix test against leftOut also holds for
				// Windows separators; for example EC-9\x.sql becomes EC-9/x.sql and is skipped
				// when leftOut is EC-9/.
				String relative = example.relativize(file).toString().replace('\\', '/');
				// An empty leftOut copies every file.
				if (leftOut.isEmpty() || !relative.startsWith(leftOut)) {
					StandIn.write(copy.resolve(relative), read(file));
				}
			}
		}
		return copy;
	}

	/**
	 * Writes a fresh config for each call, then runs the create; DELTA_PATH points at the shared
	 * temporary folder, so the package lands in folder/folderName.
	 */
	private static Path run(String folderName, String fromRelease, Path repository) throws Exception {
		Map<String, String> settings = DeltaCreationApplicationMainTest.settings(folderName, "false");
		settings.put("COMPARE_DATA_MODEL", "true");
		settings.put("DELTA_PATH", folder.toString());
		settings.put("RUN_AS_MODE", "UPGRADE");
		settings.put("REPOSITORY_PATH", repository.toString());
		settings.put("UPGRADE_FROM_RELEASE", fromRelease);
		settings.put("UPGRADE_TO_RELEASE", "EC-10");
		settings.put("UPGRADE_MODULE", "TRAN");
		StandIn.writeConfig(settings);
		new DeltaCreationApplicationMain().execute();
		return folder.resolve(folderName);
	}

	private static String read(Path file) {
		return StandIn.read(file);
	}

	@Test
	public void writesTheLaterReleasesScriptsAndTheUpgradeZipIntoThePackage() throws Exception {
		Path root = run("UPGRADE", "EC-8", repository);

		Path scripts = root.resolve("DataMigrationScripts");
		String postDataModel = read(scripts.resolve("POSTDATAMODEL.sql"));
		// (?s) lets .* span lines; the file must hold an EC-9 section ending in the delimiter, a
		// line break, then an EC-10 section, so releases follow catalogue order rather than name
		// order.
		assertTrue(postDataModel, postDataModel.matches("(?s)-- EC-9: .*--~\\^UTDELIM\\^~--\\R-- EC-10: .*--~\\^UTDELIM\\^~--"));
		assertTrue(read(scripts.resolve("POSTADDCOLUMN.PRODUCT.WEIGHT.sql")).startsWith("-- EC-9: "));
		assertFalse("SALE is above TRAN", Files.exists(scripts.resolve("POSTCODEGEN.sql")));

		List<String> entries = new ArrayList<>();
		String master = null;
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(root.resolve("upgrade_from_EC-8_to_EC-10.zip")))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName());
				// Only the first entry's bytes are read, and the entry list below requires that
				// entry to be the master script.
				if (master == null) {
					master = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		assertEquals(Arrays.asList("upgrade_from_EC-8_EC-10.sql", "install/EC-9/frmw.sql", "install/EC-9/tran.sql", "install/EC-10/frmw.sql"),
				entries);
		assertTrue(master, master.contains("SPOOL  'upgrade_from_EC-8_to_EC-10.log'"));
		assertTrue(master, master.indexOf("@.\\install\\EC-9\\tran.sql") < master.indexOf("@.\\install\\EC-10\\frmw.sql"));
		// After zipping, the master script must not be left behind in the repository copy.
		assertFalse(Files.exists(repository.resolve("upgrade_from_EC-8_EC-10.sql")));

		assertTrue(Files.exists(root.resolve("DataModelDelta.yml")));
		assertNotNull("the stamp comes last", new DeltaAssetManager(root.toString()).validate());
	}

	@Test
	public void keepsTheDeltaAndWritesNoZipForAnUnknownRelease() throws Exception {
		Path root = run("UNKNOWN_RELEASE", "EC-7", repository);

		assertTrue(Files.exists(root.resolve("DataModelDelta.yml")));
		assertFalse(Files.exists(root.resolve("DataMigrationScripts")));
		assertFalse(Files.exists(root.resolve("upgrade_from_EC-7_to_EC-10.zip")));
		// EC-7 is not in the catalogue, so the run logs this and writes neither migration scripts
		// nor a zip, yet it still writes and stamps the delta.
		assertTrue(LOG.toString().contains("No upgrade path from release EC-7 to release EC-10"));
		assertNotNull(new DeltaAssetManager(root.toString()).validate());
	}

	@Test
	public void skipsAReleaseWithoutAFolderInTheRepository() throws Exception {
		Path root = run("WITHOUT_EC_9", "EC-8", repositoryWithoutEc9);

		// With EC-9 missing, only EC-10 contributes to POSTDATAMODEL, and the column script that
		// only EC-9 supplies is absent.
		assertTrue(read(root.resolve("DataMigrationScripts/POSTDATAMODEL.sql")).startsWith("-- EC-10: "));
		assertFalse(Files.exists(root.resolve("DataMigrationScripts/POSTADDCOLUMN.PRODUCT.WEIGHT.sql")));
		assertTrue(Files.exists(root.resolve("upgrade_from_EC-8_to_EC-10.zip")));
	}
}
