/*
 * Builds a zip upgrade package between two releases. generatePackage checks its arguments and
 * directories and asks UpgradePathProvider for the shortest chain of releases. produceMasterScript
 * then writes one SQL master script into the repository directory; the script concatenates the
 * step scripts along that chain and the method collects the repository-relative paths of the
 * script and of every referenced step file. Those paths are zipped into the export directory, and
 * the master script is deleted afterwards.
 */
package com.ec.upgrade.repository;

import com.ec.upgrade.infrastructure.ZipPackaging;
import com.ec.upgrade.repository.model.SoftwareModule;
import com.ec.upgrade.repository.model.SoftwareRelease;
import com.ec.upgrade.repository.model.StaticContentProducer;
import com.ec.upgrade.repository.model.UpgradePath;
import com.ec.upgrade.repository.model.UpgradePathStep;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

public final class UpgradePackageProvider {
    private UpgradePathProvider     provider       = null;

    public UpgradePackageProvider(UpgradePathProvider provider){
        this.provider = provider;
    }
    public UpgradePathProvider getProvider(){
        return provider;
    }

    /**
     * module may be null; it only selects which modules' steps are included. The zip name uses the
     * raw inputs, e.g. EC-10 to EC-11 gives upgrade_from_EC-10_to_EC-11.zip.
     */
    public void generatePackage ( String from, String to, String module, String repositoryPath, String exportDirectoryPath ) throws SQLException, IOException {
        validateGenerateParams(from, to, repositoryPath, exportDirectoryPath);

        Path exportPath = Paths.get(exportDirectoryPath);
        if ( !Files.exists(exportPath) ) {
            throw new IllegalArgumentException(new StringBuilder("Provided export location does not exists, given ").append(exportDirectoryPath).toString());
        }

        Path repoPath = Paths.get(repositoryPath);
        if ( !Files.exists(repoPath) ) {
            throw new IllegalArgumentException(new StringBuilder("Provided repository location does not exists, given ").append(repositoryPath).toString());
        }


        // An empty list comes back for blank or unknown release names and when the upgrade path
        // query failed.
        List<SoftwareRelease> aPath  = provider.getShortestPath(from, to);
        if ( aPath == null || aPath.isEmpty() ) {
            throw new IllegalStateException("The upgrade path is not valid");
        }

        List <String> relativePaths = new ArrayList<>();
        Path scriptPath = produceMasterScript(from, to, module, repositoryPath, aPath, relativePaths);

        Path zipPath = Paths.get(exportDirectoryPath, String.format("upgrade_from_%s_to_%s.zip", from, to));
        ZipPackaging zip = new ZipPackaging();
        zip.preparePackage(repositoryPath, zipPath.toString(), relativePaths);
        // The master script is only an input to the zip, so it is removed once the zip is written;
        // if zipping throws, the script stays in the repository directory.
        Files.deleteIfExists(scriptPath);
    }

    /**
     * Fills relativePaths in place: first the master script name, then each distinct step code
     * path in writing order. generatePackage zips exactly this list.
     */
    private Path produceMasterScript ( String from, String to, String module, String repositoryPath, List<SoftwareRelease> aPath, List <String> relativePaths ) throws IOException, SQLException {

        UpgradeStepsProvider stepsProvider  = new UpgradeStepsProvider(provider);
        List<SoftwareModule> modules  = new SoftwareModuleProvider(provider.getDatabase()).getRelevantModules(module);


        String           masterfilename = String.format("upgrade_from_%s_%s.sql", from, to);
        Path             scriptPath     = Paths.get(repositoryPath, masterfilename);
        relativePaths.add(masterfilename);

        SoftwareRelease prev = null;
        SoftwareRelease current = null;

        // The stream below opens in append mode, so an older script with this name must be deleted
        // first, or its content would stay ahead of the new one.
        Files.deleteIfExists(scriptPath);

        OutputStreamWriter writer = null;
        ListIterator<SoftwareRelease> itr = aPath.listIterator();
        try {
            writer         = new OutputStreamWriter(new FileOutputStream(scriptPath.toFile(), true), StandardCharsets.UTF_8);

            writer.write(new StaticContentProducer(String.format("upgrade_from_%s_to_%s.log", from, to)).produceScriptContent().toString());
            writer.write(String.format("%s",UpgradePathStep.EOL));
            writer.write("TIMING START EnergyComponent_Total_Install_Time");
            writer.write(String.format("%s",UpgradePathStep.EOL));
            writer.write(String.format("%s",UpgradePathStep.EOL));

            // Walks consecutive pairs of the chain: for [A, B, C] the first pass only sets prev to
            // A, then the pairs (A,B) and (B,C) are looked up as upgrade paths. A null entry
            // resets prev, so the pairing restarts after it.
            while (itr.hasNext()) {
                current = itr.next();
                if ( current == null || prev == null) {
                    prev = current;
                    continue;
                }

                UpgradePath uPath = provider.findUpgradePathBy(prev, current);

                List<UpgradePathStep> steps = stepsProvider.getUpgradePathSteps(uPath, modules);
                // A pair with no steps for the selected modules adds nothing to the script but
                // still advances prev.
                if ( steps == null || steps.isEmpty() ) {
                    prev = current;
                    continue;
                }
                for (UpgradePathStep step : steps) {
                    writer.write(step.produceScriptContent().toString());
                    writer.write(String.format("%s", UpgradePathStep.EOL));
                    if (!relativePaths.contains(step.getCodeReferencePath())) {
                        relativePaths.add(step.getCodeReferencePath());
                    }
                }
                prev = current;

            }
            writer.write(String.format("TIMING SHOW%s",UpgradePathStep.EOL));
            writer.write(String.format("TIMING STOP EnergyComponent_Total_Install_Time%s",UpgradePathStep.EOL));
            writer.write(String.format("SPOOL OUT%s",UpgradePathStep.EOL));
            writer.write(String.format("%s",UpgradePathStep.EOL));

            return scriptPath;
        }
        finally {
            // Runs on success and on failure, so the file is closed before generatePackage zips or
            // deletes it.
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    private void validateGenerateParams ( String from, String to, String repositoryPath, String exportDirectoryPath ) {
        if ( StringUtils.isBlank(from)) {
            throw new IllegalArgumentException("Provide from EC version");
        }
        if ( StringUtils.isBlank(to)) {
            throw new IllegalArgumentException("Provide to EC version");
        }
        if ( StringUtils.isBlank(repositoryPath)) {
            throw new IllegalArgumentException("Provide valid repository directory path");
        }
        if ( StringUtils.isBlank(exportDirectoryPath)) {
            throw new IllegalArgumentException("Provide valid export directory path");
        }
    }
}
