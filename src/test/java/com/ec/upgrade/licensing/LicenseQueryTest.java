/*
 * Checks that LicenseQuery reports nothing licensed when license.upg in the working directory is
 * absent or malformed: no feature, no mode, and empty owner and format text.
 */
package com.ec.upgrade.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LicenseQueryTest {

	private static final File LICENSE = new File("license.upg").getAbsoluteFile();

	@Test
	public void answersUnlicensedWithoutLicenceFile() {
		// The test relies on the working directory having no licence file; if one is there, this
		// assertion fails first.
		assertFalse(LICENSE.exists());
		assertUnlicensed();
	}

	@Test
	public void answersUnlicensedWithMalformedLicenceFile() throws Exception {
		// header line too short to derive a key from; CREATE_NEW never overwrites a file that is there
		Files.write(LICENSE.toPath(), "short\n--~^UTDELIM^~--\nAAAA".getBytes(), StandardOpenOption.CREATE_NEW);
		// The finally block removes the file even when an assertion fails, so
		// answersUnlicensedWithoutLicenceFile is not broken by a leftover file.
		try {
			assertUnlicensed();
		} finally {
			Files.delete(LICENSE.toPath());
		}
	}

	/**
	 * Runs each ToolFeature's four filters over two names; when unlicensed, each filter must
	 * include none and exclude both in input order.
	 */
	private static void assertUnlicensed() {
		LicenseQuery query = new LicenseQuery();
		List<String> names = Arrays.asList("WELL", "PWEL_DAY_STATUS");
		for (ToolFeature f : ToolFeature.values()) {
			assertFalse(f.name(), query.isFeatureEnabled(f));
			LicenseQuery.AsFeature feature = query.asFeature(f);
			for (LicenseQuery.Filter filter : Arrays.asList(feature.tables(), feature.views(), feature.packages(), feature.operations())) {
				LicenseQuery.FilterResult res = filter.apply(names);
				assertTrue(f.name(), res.getInclusion().isEmpty());
				assertEquals(f.name(), names, res.getExclusion());
			}
		}
		assertFalse(query.isUpgradeModeEnabled());
		assertFalse(query.isConfigurationModeEnabled());
		assertFalse(query.isUpgradeCreateEnabled());
		assertEquals("", query.getLicenseOwnerInfo());
		assertEquals("", query.getOutputFormat());
	}
}
