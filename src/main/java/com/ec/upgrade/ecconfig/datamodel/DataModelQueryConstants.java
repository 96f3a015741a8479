/*
 * Declares an empty interface; implementing it adds no constants or methods.
 */
package com.ec.upgrade.ecconfig.datamodel;

public interface DataModelQueryConstants {
}
