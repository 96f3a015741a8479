/*
 * Tells whether a delta package directory holds particular YAML delta files, using one static
 * check per file name. Each check resolves a fixed file name directly under the given root and
 * reports whether that entry exists. A path the filesystem rejects, or denied access, gives false
 * instead of an exception. hasDelta combines seven of the checks into one answer.
 */
package com.ec.upgrade.deploy;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

public class DeltaPackageUtilityMethods {
    public static boolean hasDataModelDelta(String deltaRootPath) {
        try {
            // NOFOLLOW_LINKS checks the entry itself, so a symbolic link with this name counts as
            // present even when its target is missing.
            return Files.exists(Paths.get(deltaRootPath, "DataModelDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            // An invalid root string or a SecurityException gives false; Files.exists also returns
            // false when existence cannot be determined. A null root still throws
            // NullPointerException from Paths.get.
            return false;
        }
    }

    public static boolean hasClassConfigDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "ClassDefinitionDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasViewsDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "ViewsDataModelDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasPackagesDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "PackagesDataModelDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasTriggersDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "TriggersDataModelDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasDeclaredTypesDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "DeclaredTypeDataModelDelta.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasConfigurationDelta(String deltaRootPath) {
        try {
            return Files.exists(Paths.get(deltaRootPath, "ConfigurationSettings.yml"), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Unlike the other checks, the file name comes from the caller, so any group file can be
     * tested.
     */
    public static boolean hasConfigurationGroupDelta(String deltaRootPath, String groupName) {
        try {
            // For example, groupName "Security" resolves to root/Security.yml; a null groupName is
            // formatted as "null.yml".
            return Files.exists(Paths.get(deltaRootPath, String.format("%s.yml", groupName)), LinkOption.NOFOLLOW_LINKS);
        } catch (SecurityException | InvalidPathException ex) {
            return false;
        }
    }

    public static boolean hasDelta(String deltaRootPath) {
        // Evaluation stops at the first file found. Group files from hasConfigurationGroupDelta
        // are not part of this check.
        return hasDataModelDelta(deltaRootPath) || hasClassConfigDelta(deltaRootPath) || hasViewsDelta(deltaRootPath) || hasPackagesDelta(deltaRootPath) || hasTriggersDelta(deltaRootPath) || hasDeclaredTypesDelta(deltaRootPath) || hasConfigurationDelta(deltaRootPath);
    }

}
