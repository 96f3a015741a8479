package com.ec.upgrade.ecconfig.datamodel;

/**
 * Constants which are applicable for processing of data model.
 *
 */
public interface DataModelQueryConstantsNew {
}
