/*
 * Contract for building a Schema from a list of table names.
 */
package com.ec.upgrade.schema;

import com.ec.upgrade.schema.model.Schema;

import java.sql.SQLException;
import java.util.List;

public interface BaseSchemaProvider {
    Schema build(List<String> tables) throws SQLException;
}
