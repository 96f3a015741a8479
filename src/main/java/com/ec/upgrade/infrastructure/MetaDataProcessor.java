/*
 * A callback that receives an open connection and its metadata from Database.fillMetaData and
 * returns a value built from them.
 */
package com.ec.upgrade.infrastructure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

public interface MetaDataProcessor<T> {
	public T process(final Connection cnnection, final DatabaseMetaData metaData) throws SQLException;

	/**
	 * This variant receives the table list that the caller handed to fillMetaData.
	 */
	public T process(final Connection cnnection, final DatabaseMetaData metaData, final List<String> tables) throws SQLException;
}
