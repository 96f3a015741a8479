/*
 * Holds CHUNKSIZE, a package-wide integer constant set to 1000.
 */
package com.ec.upgrade.schema;

final class DataModelQueryConstants {
    public static final int CHUNKSIZE = 1000;
}
