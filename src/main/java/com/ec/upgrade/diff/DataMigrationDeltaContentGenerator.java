/*
 * Copies data migration scripts from a repository laid out as repoPath/release/module/fileName
 * into one flat DataMigrationScripts folder under the delta root. When two scripts share a file
 * name, the later one is appended to the existing delta file, with a delimiter marker between
 * them. Each repository path written into a delta file is recorded in mergedFilesDetailsMap under
 * that file name. After generate returns, the map keeps only file names built from more than one
 * source, so callers should read it after generation.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.deploy.UtilityMethods;
import com.ec.upgrade.ecconfig.model.DataMigrationScriptModelObj;
import com.ec.upgrade.infrastructure.Database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class DataMigrationDeltaContentGenerator extends
    AbstractDeltaContentGenerator<Map<String, List<DataMigrationScriptModelObj>>, DeltaGenerationProgressMonitor> {

  /**
   * The constructor replaces this initial list, and its order decides the order in which
   * same-named scripts are appended.
   */
  private List<String> releases = new ArrayList<>();
  private String repoPath;
  /**
   * A TreeMap, so file names iterate in sorted order. Nothing here clears it, so repeated generate
   * calls on one instance add to what is already recorded.
   */
  private Map<String, List<String>> mergedFilesDetailsMap = new TreeMap<>();

  public DataMigrationDeltaContentGenerator(String deltaRootPath, Database source, Database target, List<String> releases,
      String repoPath) {
    super(deltaRootPath, source, target);
    this.releases = releases;
    this.repoPath = repoPath;
  }

  public Map<String, List<String>> getMergedFilesDetailsMap() {
    return mergedFilesDetailsMap;
  }

  public void setMergedFilesDetailsMap(Map<String, List<String>> mergedFilesDetailsMap) {
    this.mergedFilesDetailsMap = mergedFilesDetailsMap;
  }

  @Override
  public DeltaContentStatus generate(Map<String, List<DataMigrationScriptModelObj>> deltaGenerationContext,
      DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
    // A null or empty context returns NO without touching the disk.
    if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {
      monitor.setTaskName("Producing data migration contents");
      // Releases are handled in the order of the constructor list, so a later release's script is
      // appended after an earlier one with the same file name. A release without a folder in the
      // repository has no entry and is skipped.
      for (String release : releases) {
        List<DataMigrationScriptModelObj> modelList = deltaGenerationContext.get(release);
        if (modelList == null) {
          continue;
        }
        for (DataMigrationScriptModelObj model : modelList) {
          for (String fileName : model.getScriptNames()) {
            Path repoFilePath = Paths.get(repoPath, release, model.getModuleName(), fileName);
            // The delta path drops both release and module, so same-named scripts collide. For
            // example, R1/M/a.sql and R2/N/a.sql both land in DataMigrationScripts/a.sql, and the
            // second one is merged into the first.
            Path deltaFilePath = Paths.get(getDeltaRootPath(), "DataMigrationScripts", fileName);

            // The first occurrence of a file name is copied unchanged.
            if (!Files.exists(deltaFilePath, LinkOption.NOFOLLOW_LINKS)) {
              try {
                String repoFileContent = UtilityMethods.readFileContent(repoFilePath.toString());
                writeToDisk(Paths.get(getDeltaRootPath(), "DataMigrationScripts").toString(), fileName, repoFileContent);
                updateMergedFilesList(fileName, repoFilePath);
              } catch (IOException e) {
                throw new DeltaContentGenerationException(e.getMessage(), e);
              }
            } else {

              String deltaFileContent = UtilityMethods.readFileContent(deltaFilePath.toString());
              String repoFileContent = UtilityMethods.readFileContent(repoFilePath.toString());

              StringBuilder builder = new StringBuilder(deltaFileContent);

              // Trailing whitespace is ignored when checking for the marker. If the marker is
              // missing it is added, followed by a line separator; otherwise only the separator is
              // added. Either way the repository content starts on its own line.
              if (!deltaFileContent.trim().endsWith("--~^UTDELIM^~--")) {
                builder.append("--~^UTDELIM^~--");
                builder.append(System.lineSeparator());
              } else {
                builder.append(System.lineSeparator());
              }
              builder.append(repoFileContent);
              // The appended block always ends with the marker, so a third script with the same
              // name is separated in the same way.
              if (!repoFileContent.trim().endsWith("--~^UTDELIM^~--")) {
                builder.append("--~^UTDELIM^~--");
              }

              try {
                writeToDisk(Paths.get(getDeltaRootPath(), "DataMigrationScripts").toString(), fileName,
                    builder.toString());
                updateMergedFilesList(fileName, repoFilePath);
              } catch (IOException e) {
                throw new DeltaContentGenerationException(e.getMessage(), e);
              }
            }
          }
        }
      }
      // Entries with one path are plain copies and are pruned. For example, a.sql with two paths
      // stays, while b.sql with one path is removed.
      Iterator<Entry<String, List<String>>> iterator = mergedFilesDetailsMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<String, List<String>> entry = iterator.next();
        List<String> mergedFilesList = entry.getValue();
        if (mergedFilesList != null && mergedFilesList.size() <= 1) {
          iterator.remove();
        }
      }
      return DeltaContentStatus.YES;
    } else {
      return DeltaContentStatus.NO;
    }
  }

  /**
   * Adds the repository path to the list for this file name, creating the list on first use. The
   * put in the first branch stores the same list object again.
   */
  private void updateMergedFilesList(String fileName, Path repoFilePath) {
    List<String> mergedFilesList = mergedFilesDetailsMap.get(fileName);
    if (mergedFilesList != null) {
      mergedFilesList.add(repoFilePath.toString());
      mergedFilesDetailsMap.put(fileName, mergedFilesList);
    } else {
      mergedFilesList = new ArrayList<>();
      mergedFilesList.add(repoFilePath.toString());
      mergedFilesDetailsMap.put(fileName, mergedFilesList);
    }
  }

}
