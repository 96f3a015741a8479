/*
 * Answers upgrade questions from a catalogue of direct upgrade paths loaded from the database. The
 * first query method to run executes UPGRADE_PATH_QUERY and caches the result as an UpgradeGraph,
 * which holds the de-duplicated edge list and a map from name to release. Later calls reuse that
 * graph until setDatabase clears it. On top of this cache the class lists start releases, lists
 * every release reachable from one, hands shortest-chain search to UpgradePathFinder, and finds
 * the edge that joins two releases.
 */
package com.ec.upgrade.repository;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.repository.model.SoftwareRelease;
import com.ec.upgrade.repository.model.UpgradePath;
import com.ec.upgrade.repository.model.UpgradePathFinder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class UpgradePathProvider {

    private Database database       = null;
    private UpgradeGraph   graph         = null;
    private final ILogger LOGGER   = LoggerFactory.getLogger(UpgradePathProvider.class);
    /**
     * Orders names case-insensitively after rewriting EC-9 as EC-09, so a single-digit major
     * version sorts before two-digit ones. EC-9.1 against EC-10.0 compares EC-09.1 with EC-10.0,
     * and '0' before '1' puts EC-9.1 first, where a plain comparison would put it after. Names
     * that are equal ignoring case fall back to a case-sensitive comparison, so they still get a
     * fixed order.
     */
    private static final Comparator<String> SORT_ORDER = new Comparator<String>(){
        @Override
            public int compare(String str1, String str2) {
            str1   = StringUtils.replace(str1, "EC-9", "EC-09");
            str2   = StringUtils.replace(str2, "EC-9", "EC-09");

              int res = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
              if (res == 0) {
                  res = str1.compareTo(str2);
              }
              return res;
          }
      };

    /**
     * Builds one UpgradePath per row from the release names and dates; a row whose path equals one
     * already collected is dropped, and first-seen order is kept.
     */
    private class UpgradePathQueryResultProcessor implements ResultSetProcessor<List<UpgradePath>> {

        private static final String FROM_RELEASE      = "FROM_RELEASE";
        private static final String TO_RELEASE        = "TO_RELEASE";
        private static final String FROM_RELEASE_DATE = "FROM_RELEASE_DATE";
        private static final String TO_RELEASE_DATE   = "TO_RELEASE_DATE";

        @Override
        public List<UpgradePath> process(ResultSet rs) throws SQLException {
            List<UpgradePath> allPaths = new ArrayList<>();
            while ( rs != null && rs.next() ) {
                String fromRelease     = rs.getString(FROM_RELEASE);
                String toRelease       = rs.getString(TO_RELEASE);
                Date   fromReleaseDate = rs.getDate(FROM_RELEASE_DATE);
                Date   toReleaseDate   = rs.getDate(TO_RELEASE_DATE);

                SoftwareRelease from =   SoftwareRelease.buildSoftwareRelease(fromRelease, fromReleaseDate);
                SoftwareRelease to   =   SoftwareRelease.buildSoftwareRelease(toRelease, toReleaseDate);

                UpgradePath path = UpgradePath.buildUpgradePath(from, to);
                if ( !allPaths.contains(path) ) {
                    allPaths.add(path);
                }
            }
            return allPaths;
        }
    }

    public UpgradePathProvider ( Database db ) {
        setDatabase(db);
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        if ( database == null ) {
            throw new IllegalArgumentException("Provide database object");
        }
        this.database = database;
        // Clearing the cached graph makes the next query method reload the catalogue from the new
        // database.
        graph         = null;
    }

    /**
     * Returns each distinct from-release name once, in query row order; if the catalogue could not
     * be loaded, the list is empty.
     */
    public List<String> getFromReleases () {
        List<String> fromReleases = new ArrayList<>();
        populateUpgradePaths();
        if ( graph != null ) {
                for (UpgradePath path : graph.upgradePaths) {
                    String releaseName = path.getFromReleaseName();
                    if (!fromReleases.contains(releaseName)) {
                        fromReleases.add(releaseName);
                    }
                }
            return fromReleases;
        }
        return fromReleases;
    }

    /**
     * Collects every release reachable from the named one through any chain of paths, matching
     * names case-insensitively, then sorts with SORT_ORDER. With paths A to B and B to C, asking
     * for A gives [B, C]. A blank name or an unloaded catalogue gives an empty list.
     */
    public List<String> getToReleases (String from) {
        List<String> toReleases = new ArrayList<>();
        if ( StringUtils.isBlank(from) ) {
            return toReleases;
        }

        populateUpgradePaths();
        if ( graph != null ) {
            Set<UpgradePath> visited = new HashSet<>();
            for (UpgradePath path : graph.getUpgradePaths()) {
                if (!visited.contains(path) && StringUtils.equalsIgnoreCase(path.getFromReleaseName(), from)) {
                    // The walk starts from the from release itself, so the first call already
                    // visits every path leaving it; later outer iterations find those paths
                    // visited and do nothing.
                    fillNextReleases(graph, path.getFromRelease(), toReleases, visited);
                    visited.add(path);
                }
            }
        }

        Collections.sort(toReleases, SORT_ORDER);
        return toReleases;
    }

    /**
     * Depth-first walk: each unvisited path leaving from adds its target name once, then the walk
     * continues from that target.
     */
    private void fillNextReleases ( UpgradeGraph graph, SoftwareRelease from, List<String> releases,  Set<UpgradePath> visited){
        for (UpgradePath path : graph.getUpgradePaths()) {
            if (!visited.contains(path) && StringUtils.equalsIgnoreCase(path.getFromReleaseName(), from.getName())) {
                if (!releases.contains(path.getToReleaseName())) {
                    releases.add(path.getToReleaseName());
                }
                // Marked before recursing, so a cycle in the catalogue ends here.
                visited.add(path);
                fillNextReleases(graph, path.getToRelease(), releases, visited);
            }
        }
    }

    /**
     * Unlike getToReleases, names are looked up exactly in the release map, so case must match.
     * Blank or unknown names, or an unloaded catalogue, give an empty list.
     */
    public List<SoftwareRelease> getShortestPath (String from, String to ){
        List<SoftwareRelease> thePath = new LinkedList<>();
        if ( StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
            return thePath;
        }

        populateUpgradePaths();
        if ( graph != null ) {
            UpgradePathFinder finder = new UpgradePathFinder(graph.getUpgradePaths());
            Map<String,SoftwareRelease> map = graph.getReleases();
            SoftwareRelease fromRelease = map.get(from);
            SoftwareRelease toRelease   = map.get(to);

            if ( fromRelease == null || toRelease == null ) {
                return thePath;
            }
            else {
                thePath = finder.findShortestPath(fromRelease, toRelease);
            }
        }

        return thePath;
    }

    /**
     * Linear scan that returns the first path whose ends equal the given releases, or null when
     * none matches or the catalogue is not loaded.
     */
    public UpgradePath findUpgradePathBy (SoftwareRelease from, SoftwareRelease to) {
        populateUpgradePaths();
        if ( graph != null ) {
            for ( UpgradePath path : graph.upgradePaths ) {
                if ( path.getFromRelease().equals(from) && path.getToRelease().equals(to) ) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Runs the query only while graph is null. On SQLException the error is logged and graph stays
     * null, so the next call runs the query again.
     */
    private void populateUpgradePaths (){
        if ( graph == null ) {
            try {
                String query    = QueryPropertiesUtility.getQuery("UPGRADE_PATH_QUERY");
                LOGGER.log(LogType.TRACE, String.format("DATABASE:%s, UPGRADE_PATH_QUERY: \n %s ", database.getConnectionInfo().getUser(), query));
                graph           = new UpgradeGraph(database.executeQuery(query, new UpgradePathQueryResultProcessor(), null));
            } catch (SQLException e) {
                LOGGER.log(LogType.ERROR, "UPGRADE_PATH_QUERY failed", e);
            }
        }
    }

    /**
     * Catalogue snapshot: the edge list as loaded plus a map from release name to release. When a
     * name appears in several rows, the first SoftwareRelease object seen is kept.
     */
    private class UpgradeGraph {
        private final Map<String, SoftwareRelease> releases;
        private final List<UpgradePath> upgradePaths;
        public UpgradeGraph ( List<UpgradePath> edges ) {
            this.upgradePaths      = edges;
            this.releases          = new HashMap<>();

            if ( edges != null ) {
                for (UpgradePath path : edges) {
                    SoftwareRelease from = path.getFromRelease();
                    SoftwareRelease to = path.getToRelease();

                    if (!releases.containsKey(from.getName())) {
                        releases.put(from.getName(), from);
                    }
                    if (!releases.containsKey(to.getName())) {
                        releases.put(to.getName(), to);
                    }

                }
            }
        }
        public Map<String, SoftwareRelease> getReleases () {
            return releases;
        }
        public List<UpgradePath> getUpgradePaths () {
            return upgradePaths;
        }
    }
}
