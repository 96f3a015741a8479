/*
 * Stamps a temporary folder holding two .yml files and a Scripts directory. It then checks that
 * DeltaAssetManager.validate returns the stamped properties while the .yml files and the stamp
 * file are unchanged, and null otherwise.
 */
package com.ec.upgrade.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaAssetManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder;
	private DeltaAssetManager manager;

	@Before
	public void stampFolder() throws Exception {
		folder = tmp.getRoot();
		new File(folder, "a.yml").createNewFile();
		new File(folder, "b.yml").createNewFile();
		new File(folder, "Scripts").mkdir();
		manager = new DeltaAssetManager(folder.getPath());
		// The properties given to stamp come back from a successful validate, as RELEASE does
		// below.
		writeStamp(manager.stamp(Collections.singletonMap("RELEASE", "12.1")));
	}

	@Test
	public void validateFailsOnceTheYmlFilesChange() throws Exception {
		Properties valid = manager.validate();
		assertNotNull(valid);
		assertEquals("12.1", valid.getProperty("RELEASE"));

		File added = new File(folder, "c.yml");
		added.createNewFile();
		assertNull(manager.validate());
		// Removing the added file restores the stamped set of files, so the stamp is valid again.
		added.delete();
		assertNotNull(manager.validate());

		File a = new File(folder, "a.yml");
		File renamed = new File(folder, "x.yml");
		a.renameTo(renamed);
		assertNull(manager.validate());
		// Deleting x.yml leaves only b.yml, which still differs from the stamped set of a.yml and
		// b.yml.
		renamed.delete();
		assertNull(manager.validate());
	}

	@Test
	public void validateFailsOnAnEditedOrMalformedStamp() throws Exception {
		Path stampFile = new File(folder, DeltaAssetManager.PACKAGE_CHECKSUM_FILE).toPath();
		Properties stamp = new Properties();
		stamp.load(new StringReader(new String(Files.readAllBytes(stampFile))));
		String content = stamp.getProperty("CONTENT");
		// Flips only the first character of CONTENT between A and B, so the value changes while
		// the file stays well-formed properties.
		stamp.setProperty("CONTENT", (content.charAt(0) == 'A' ? "B" : "A") + content.substring(1));
		writeStamp(LicenseUtil.propertiesToString(stamp));
		assertNull(manager.validate());

		// A stamp whose CHECKSUM is too short must give null rather than an exception.
		writeStamp("CHECKSUM=short\nCONTENT=AAAA\n");
		assertNull(manager.validate());
	}

	private void writeStamp(String stamp) throws Exception {
		Files.write(new File(folder, DeltaAssetManager.PACKAGE_CHECKSUM_FILE).toPath(), stamp.getBytes());
	}
}
