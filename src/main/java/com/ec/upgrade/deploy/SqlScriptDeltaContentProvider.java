package com.ec.upgrade.deploy;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents delta content provider for SQL scripts definitions.
 *
 */
public class SqlScriptDeltaContentProvider {

    private String deltaRootPath = "";

    /**
     * Creates an instance of SqlScriptDeltaContentProvider.
     *
     * @param deltaRootPath the root path
     */
    public SqlScriptDeltaContentProvider(final String deltaRootPath) {
        // A blank root is rejected, so every resolved path has a non-empty base.
        if (StringUtils.isBlank(deltaRootPath)) {
            throw new IllegalArgumentException("Provide delta root path");
        }
        this.deltaRootPath = deltaRootPath;
    }

    /**
     * Returns delta root path.
     *
     * @return the delta root path
     */
    public String getDeltaRootPath() {
        return this.deltaRootPath;
    }

    /**
     * Returns package's content.
     *
     * @param packageName the package name
     * @param location content location
     * @param flag the retrieve content flag
     * @return prepared SQL package's content
     */
    public StringBuilder getPackage(final String packageName, final ContentLocation location, final ContentRetrieveFlag flag) {
        if (StringUtils.isBlank(packageName)) {
            throw new IllegalArgumentException("Provide package name");
        }
        if (location == null) {
            throw new IllegalArgumentException("Provide location");
        }
        // Any location other than SOURCE reads from the Target folder.
        final Path path = Paths.get(
                this.deltaRootPath,
                (location == ContentLocation.SOURCE) ? "SourcePackageDefinitions" : "TargetPackageDefinitions");
        // A null flag loads neither part and returns an empty builder.
        final boolean loadHead = (flag == ContentRetrieveFlag.BOTH || flag == ContentRetrieveFlag.HEAD);
        final boolean loadBody = (flag == ContentRetrieveFlag.BOTH || flag == ContentRetrieveFlag.BODY);
        // Packages are loaded without FORCE insertion; only getType passes true.
        final StringBuilder sbResult = this.loadDeltaContent(packageName, path, loadHead, loadBody, false);
        return sbResult;
    }

    /**
     * Returns type's content.
     *
     * @param typeName the type name
     * @param location the content location
     * @param flag the retrieve content flag
     * @return prepared SQL type's content
     */
    public StringBuilder getType(final String typeName, final ContentLocation location, final ContentRetrieveFlag flag) {
        if (StringUtils.isBlank(typeName)) {
            throw new IllegalArgumentException("Provide type name");
        }
        if (location == null) {
            throw new IllegalArgumentException("Provide location");
        }
        final Path path = Paths.get(
                this.deltaRootPath,
                (location == ContentLocation.SOURCE) ? "SourceTypeDefinitions" : "TargetTypeDefinitions");
        final boolean loadHead = (flag == ContentRetrieveFlag.BOTH || flag == ContentRetrieveFlag.HEAD);
        final boolean loadBody = (flag == ContentRetrieveFlag.BOTH || flag == ContentRetrieveFlag.BODY);
        final StringBuilder sbResult = this.loadDeltaContent(typeName, path, loadHead, loadBody, true);
        return sbResult;
    }

    /**
     * Returns view's content.
     *
     * @param viewName the view name
     * @param location the content location
     * @return prepared SQL view's content
     */
    public StringBuilder getView(final String viewName, final ContentLocation location) {
        if (StringUtils.isBlank(viewName)) {
            throw new IllegalArgumentException("Provide view name");
        }
        if (location == null) {
            throw new IllegalArgumentException("Provide location");
        }
        final Path path = Paths.get(
                this.deltaRootPath,
                (location == ContentLocation.SOURCE) ? "SourceViewDefinitions" : "TargetViewDefinitions"
                );
        // Views and triggers are single files named <name>.sql, with no head or body split.
        final StringBuilder sbResult = this.loadDeltaContent(viewName, path);
        return sbResult;
    }

    /**
     * Returns trigger's content.
     *
     * @param triggerName the trigger name
     * @param location the content location
     * @return prepared SQL trigger's content
     */
    public StringBuilder getTrigger(final String triggerName, final ContentLocation location) {
        if (StringUtils.isBlank(triggerName)) {
            throw new IllegalArgumentException("Provide trigger name");
        }
        if (location == null) {
            throw new IllegalArgumentException("Provide location");
        }
        final Path path = Paths.get(
                this.deltaRootPath,
                (location == ContentLocation.SOURCE) ? "SourceTriggerDefinitions" : "TargetTriggerDefinitions");
        final StringBuilder sbResult = this.loadDeltaContent(triggerName, path);
        return sbResult;
    }

    /**
     * Loads delta content.
     *
     * @param objectName the object name
     * @param path the file path
     * @param loadHead indicates if identifier part should be loaded
     * @param loadBody indicates if body part should be loaded
     * @param isDeclaredType indicates if object is declared type
     * @return prepared SQL content for specified object
     */
    private StringBuilder loadDeltaContent(final String objectName, final Path path, final boolean loadHead, final boolean loadBody, final boolean isDeclaredType) {
        final StringBuilder sbResult = new StringBuilder();
        if (loadHead) {
            // The head file is <objectName>_HEAD.sql, e.g. MY_PKG_HEAD.sql. Blank content is
            // skipped, so no FORCE handling runs for it.
            String content = UtilityMethods.readFileContent(Paths.get(path.toString(), String.format("%s_HEAD.sql", objectName)).toString());
            if (!StringUtils.isBlank(content)) {
                sbResult.append(content);
                if (isDeclaredType && sbResult.length() > 0) {
                    // Declared types get FORCE inserted after their name unless already present
                    if (StringUtils.indexOfIgnoreCase(sbResult, " FORCE ") == -1 && !sbResult.toString().contains(new StringBuilder(System.getProperty("line.separator")).append("FORCE ").toString())) {
                        // Inserts one character past the end of the first case-insensitive match
                        // of the name, so the name must appear in the head. Example: "CREATE OR
                        // REPLACE TYPE T_X AS OBJECT" puts the name at 23; 23 + 3 + 1 = 27 gives
                        // "T_X  FORCE AS OBJECT".
                        sbResult.insert(StringUtils.indexOfIgnoreCase(sbResult, objectName) + objectName.length() + 1, " FORCE ");
                    }
                }
            }
        }
        // The body is appended directly after the head with nothing in between, so the head file
        // must end its own statement.
        if (loadBody) {
            String content = UtilityMethods.readFileContent(Paths.get(path.toString(), String.format("%s_BODY.sql", objectName)).toString());
            if (!StringUtils.isBlank(content)) {
                sbResult.append(content);
            }
        }
        return sbResult;
    }

    /**
     * Loads file specified by relative path.
     *
     * @param relativePath the relative path
     * @return prepared SQL content of the specified file
     */
    public StringBuilder getContent(final String relativePath) {
        final StringBuilder sbResult = new StringBuilder();
        // relativePath resolves under the delta root. Null or blank content yields an empty
        // builder, not null.
        final String content = UtilityMethods.readFileContent(Paths.get(this.deltaRootPath, relativePath).toString());
        if (!StringUtils.isBlank(content)) {
            sbResult.append(content);
        }
        return sbResult;
    }

    /**
     * Loads delta content.
     *
     * @param objectName the object name
     * @param path the path
     * @return prepared SQL content for specified object
     */
    private StringBuilder loadDeltaContent(final String objectName, final Path path) {
        final StringBuilder sbResult = new StringBuilder();
        final String content = UtilityMethods.readFileContent(Paths.get(path.toString(), String.format("%s.sql", objectName)).toString());
        if (!StringUtils.isBlank(content)) {
            sbResult.append(content);
        }
        return sbResult;
    }
}
