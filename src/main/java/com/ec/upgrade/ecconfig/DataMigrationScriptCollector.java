package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.DataMigrationScriptModelObj;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles collection of data migration scripts
 */
public class DataMigrationScriptCollector {

    /**
     * Handles collection of data migration scripts
     * @param repoPath Path to repository
     * @param releases Collection of all intermediate releases
     * @param highestModule Highest installed module in system
     * @return Map of releases and all SQL files in each module of that release
     */
    public Map<String, List<DataMigrationScriptModelObj>> collectScripts(final String repoPath, final List<String> releases, final String highestModule) {

        final Map<String, List<DataMigrationScriptModelObj>> finalResult = new LinkedHashMap<>();
        // Returns an empty map when there is no repository path or no release.
        if (repoPath == null || repoPath.length() == 0 || releases == null || releases.isEmpty()) {
            return finalResult;
        }

        // sort a copy of the versions based on the name; the caller's list is left as given
        final List<String> sortedReleases = new ArrayList<>(releases);
        Collections.sort(sortedReleases);

        // For every release in the list
        for (final String release : sortedReleases) {

            final List<Pair<String, String>> moduleFilePairList = new ArrayList<>();
            final Map<String, List<String>> moduleSpecificFiles = new TreeMap<>();
            final List<DataMigrationScriptModelObj> result = new ArrayList<>();

            // getting the folder of that release
            final File file = new File(repoPath, release);
            // A release without a folder gets no entry in the result.
            if (file.exists()) {

                // collect all the SQL files of that version as pairs of parent folder name and file name
                getReleaseFiles(file, moduleFilePairList);

                // group the files by module and drop the modules above the highest installed one
                final Map<String, List<String>> customMap = getModuleSpecificFiles(moduleFilePairList, moduleSpecificFiles, highestModule);
                
				// Modules arrive in the fixed order FRMW, PROD, TRAN, SALE, REVN, ECDM.
				for (final Map.Entry<String, List<String>> entry : customMap.entrySet()) {
					final DataMigrationScriptModelObj model = new DataMigrationScriptModelObj();
					model.setModuleName(entry.getKey());
					model.setScriptNames(entry.getValue());
					result.add(model);
				}
				finalResult.put(release, result);
            }
        }

        return finalResult;
    }

	/**
	 * Groups the collected file names by module.
	 * @param moduleFilePairList pairs of module name and file name
	 * @param moduleSpecificFiles map that receives the file names per module
	 * @param highestModule Highest installed module in system
	 * @return the file names per module, filtered on the highest installed module
	 */
	private Map<String, List<String>> getModuleSpecificFiles(final List<Pair<String, String>> moduleFilePairList,
			final Map<String, List<String>> moduleSpecificFiles, final String highestModule) {
		for (final Pair<String, String> pair : moduleFilePairList) {
			// The module key is the name of the folder directly holding the file. Files from
			// different subfolders with the same name are merged under one key.
			final String key = pair.getLeft();
			if (moduleSpecificFiles.containsKey(key)) {
				final List<String> namesList = moduleSpecificFiles.get(key);
				namesList.add(pair.getRight());
				moduleSpecificFiles.put(key, namesList);
			} else {
				final List<String> fileNames = new ArrayList<>();
				fileNames.add(pair.getRight());
				moduleSpecificFiles.put(key, fileNames);
			}
		}
		
        final Map<String, List<String>> customMap = filterOnHighestModule(moduleSpecificFiles, highestModule);
		
		return customMap;
    }
	
	/**
	 * Gives the map of the specific files based on the highest installed Module
	 * @param moduleSpecificFiles file names per module
	 * @param highestModule Highest installed module in system
	 * @return the custom map which has listing of modules excluding the modules that is higher than user's installed modules
	 */
	private Map<String, List<String>> filterOnHighestModule(final Map<String, List<String>> moduleSpecificFiles, final String highestModule) {

		// Modules are ranked FRMW, PROD, TRAN, SALE, REVN, ECDM. Each key lists every module
		// ranked above it, so "TRAN" keeps FRMW, PROD and TRAN.
		final Map<String, List<String>> modulesToExclude = new LinkedHashMap<>();
		
		modulesToExclude.put("FRMW", new ArrayList<String>() {
			{
				add("PROD");
				add("TRAN");
				add("SALE");
				add("REVN");
				add("ECDM");
			}

		});
		
		modulesToExclude.put("PROD", new ArrayList<String>() {
			{
				add("TRAN");
				add("SALE");
				add("REVN");
				add("ECDM");
			}

		});
		
		modulesToExclude.put("TRAN", new ArrayList<String>() {
			{
				add("SALE");
				add("REVN");
				add("ECDM");
			}

		});
		
		modulesToExclude.put("SALE", new ArrayList<String>() {
			{
				add("REVN");
				add("ECDM");
			}

		});
		
		modulesToExclude.put("REVN", new ArrayList<String>() {
			{
				add("ECDM");
			}

		});
		
		modulesToExclude.put("ECDM", new ArrayList<String>());
		
		// highestModule must be one of the six keys above.
		final List<String> excludedModules = modulesToExclude.get(highestModule);
		if (excludedModules == null) {
			throw new IllegalArgumentException("Unknown highest installed module " + highestModule);
		}
		
		for(final String module : excludedModules) {
			if(moduleSpecificFiles.containsKey(module)) {
				moduleSpecificFiles.remove(module);
			}		
		}
		
		// Only the six known modules are copied. Files under any other folder name are dropped
		// here.
		final Map<String, List<String>> customMap = new LinkedHashMap<>();
		if(moduleSpecificFiles.containsKey("FRMW")) customMap.put("FRMW", moduleSpecificFiles.get("FRMW"));
		if(moduleSpecificFiles.containsKey("PROD")) customMap.put("PROD", moduleSpecificFiles.get("PROD"));
		if(moduleSpecificFiles.containsKey("TRAN")) customMap.put("TRAN", moduleSpecificFiles.get("TRAN"));
		if(moduleSpecificFiles.containsKey("SALE")) customMap.put("SALE", moduleSpecificFiles.get("SALE"));
		if(moduleSpecificFiles.containsKey("REVN")) customMap.put("REVN", moduleSpecificFiles.get("REVN"));
		if(moduleSpecificFiles.containsKey("ECDM")) customMap.put("ECDM", moduleSpecificFiles.get("ECDM"));
		
		return customMap;

	}

	/**
	 * Recursively collects all SQL files below the given folder.
	 * @param file folder to search
	 * @param filesMap receives pairs of parent folder name and file name
	 */
	private void getReleaseFiles(final File file, final List<Pair<String, String>> filesMap) {
        
        if (file.isDirectory()) {
            
            // File.listFiles guarantees no order, so script order within a module follows whatever
            // order the file system returns.
            final File[] files = file.listFiles();
            // null when the folder cannot be read
            if (files == null) {
                return;
            }

            // Then we just need to loop on all the files. (with out saving the version and all).
            for (final File child : files) {

                // to decide if the child is file or another directory
                if (child.isFile()) {
                    // The suffix match is case-sensitive.
                    if (child.getName().endsWith(".sql")) {
                        filesMap.add(new ImmutablePair<>(child.getParentFile().getName(), child.getName()));
                    }
                }
                // descend into sub folders until the SQL files are reached
                getReleaseFiles(child, filesMap);
            }
        }
    }
}
