package com.ec.upgrade.schema;

import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.SqlCode;

import java.sql.SQLException;
import java.util.List;

/**
 * Schema provider provides Schema from custom input
 * source
 *
 */
public interface SchemaProvider extends BaseSchemaProvider {
    /**
     * Method heps to get built schema
     * 
     * @return special built schema
     * @throws SQLException for any database problem
     */
    Schema build() throws SQLException;

    /**
     * Builds DB object code header
     * based on provided type name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildTypeHead(List<String> names) throws SQLException;

    /**
     * Builds DB object code body
     * based on provided type name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildTypeBody(List<String> names) throws SQLException;

    /**
     * Builds DB object code header
     * based on provided package name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildPackageHead(List<String> names) throws SQLException;

    /**
     * Builds DB object code body
     * based on provided package name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildPackageBody(List<String> names) throws SQLException;

    /**
     * Builds DB object code
     * based on provided trigger name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildTrigger(List<String> names) throws SQLException;

    /**
     * Builds DB object code
     * based on provided view name
     * 
     * @param names to process
     * @return db object code wrapper
     * @throws SQLException if any database problem occurs
     */
    List<SqlCode> buildView(List<String> names) throws SQLException;

    /**
     * Fetch list of types from DB
     * 
     * @return list of available DB types
     * @throws SQLException if any database problem occurs
     */
    List<String> getTypes() throws SQLException;

    /**
     * Fetch list of view from DB
     * 
     * @return list of available views
     * @throws SQLException if any database problem occurs
     */
    List<String> getViews() throws SQLException;

    /**
     * Fetch list of packages from DB
     * 
     * @return list of available packages
     * @throws SQLException if any database problem occurs
     */
    List<String> getPackages() throws SQLException;

    /**
     * Fetch list of triggers from DB
     * 
     * @return list of available triggers
     * @throws SQLException if any database problem occurs
     */
    List<String> getTriggers() throws SQLException;
}
