/*
 * Builds a zip file at the given path from an upgrade folder, optionally limited to listed files.
 */
package com.ec.upgrade.infrastructure;

import java.io.IOException;
import java.util.List;

public interface Packaging {
    public void preparePackage(final String upgradeFolder, final String zipfilePath) throws IOException;
    
    public void preparePackage(final String upgradeFolder, final String zipfilePath, final List<String> files) throws IOException;
}
