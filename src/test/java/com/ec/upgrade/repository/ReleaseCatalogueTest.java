/*
 * Loads a release catalogue into StandIn and checks UpgradePathProvider's path search and
 * UpgradeStepsProvider's per-hop statistics on it.
 */
package com.ec.upgrade.repository;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.repository.model.SoftwareRelease;
import com.ec.upgrade.repository.model.UpgradePathScriptStatistics;

/**
 * Upgrade paths and their statistics from a release catalogue with a shortcut A -> C next to
 * A -> B -> C, and a cycle B -> C -> B.
 */
public class ReleaseCatalogueTest {

	private static UpgradePathProvider provider;

	@BeforeClass
	public static void catalogue() throws Exception {
		StringBuilder script = new StringBuilder(StandIn.EC_SCHEMA);
		script.append("INSERT INTO SOFTWARE_MODULE (MODULE_CODE, MODULE_NAME, SORT_ORDER) VALUES ('FRMW', 'Framework', 1);\n");
		script.append("INSERT INTO SOFTWARE_MODULE (MODULE_CODE, MODULE_NAME, SORT_ORDER) VALUES ('TRAN', 'Transport', 3);\n");
		// Each entry is a release name and a year, and the year becomes the first day of that year
		// as RELEASE_DATE.
		for (String release : Arrays.asList("A 2019", "B 2020", "C 2021", "D 2022")) {
			script.append(String.format("INSERT INTO UPGRADE_RELEASE (RELEASE_NAME, RELEASE_DATE) VALUES ('%s', DATE '%s-01-01');\n",
					release.substring(0, 1), release.substring(2)));
		}
		for (String path : Arrays.asList("AB", "AC", "BC", "CB", "CD")) {
			script.append(String.format("INSERT INTO UPGRADE_PATH (FROM_RELEASE, TO_RELEASE) VALUES ('%s', '%s');\n", path.charAt(0), path.charAt(1)));
		}
		// Only the A -> C hop has steps, one per module, with expected run times of 10 and 5.
		script.append("INSERT INTO UPGRADE_STEP VALUES ('A', 'C', 1, 1, 'FRMW', 'install', 'a_c_frmw.sql', 10);\n");
		script.append("INSERT INTO UPGRADE_STEP VALUES ('A', 'C', 2, 1, 'TRAN', 'install', 'a_c_tran.sql', 5);\n");
		provider = new UpgradePathProvider(StandIn.database("CATALOGUE", script.toString()));
	}

	@Test
	public void findsTheShortestPathAndTheReleasesReachableThroughACycle() {
		List<String> path = new ArrayList<>();
		for (SoftwareRelease release : provider.getShortestPath("A", "D")) {
			path.add(release.getName());
		}
		// Two hops through the shortcut beat the three hops of A -> B -> C -> D.
		assertEquals(Arrays.asList("A", "C", "D"), path);
		// B is in its own list, and the search over the cycle B -> C -> B ends with C and D.
		assertEquals(Arrays.asList("B", "C", "D"), provider.getToReleases("B"));
	}

	@Test
	public void countsEachHopsScriptsAndNoneForAHopWithoutSteps() throws Exception {
		List<String> statistics = new ArrayList<>();
		for (UpgradePathScriptStatistics hop : new UpgradeStepsProvider(provider).getStatistics("A", "D", "TRAN")) {
			statistics.add(hop.getPath().getFromReleaseName() + hop.getPath().getToReleaseName() + ":" + hop.getNoOfScripts() + "/"
					+ hop.getExpectedRunTime());
		}
		// With module TRAN, both A -> C steps count, giving 2 scripts and 10 + 5 = 15. C -> D has
		// no steps but still appears, as 0/0.
		assertEquals(Arrays.asList("AC:2/15", "CD:0/0"), statistics);
	}
}
