/*
 * Runs SQL through the given Database and turns each result row into a map keyed by column label,
 * with driver types normalized: BigDecimal to Double, Clob to String, Blob to a byte array (null
 * when empty), and date or timestamp values to a Calendar in the default time zone. Both execute
 * overloads pass a fresh GenericResultSetProcessor to the database's executeQuery and return its
 * result; they differ only in whether bind parameters are supplied.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.infrastructure.ResultSetProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class SelectQueryExecutor {
	
	private Database database;
	
	class GenericResultSetProcessor implements ResultSetProcessor<List<SortedMap<String, Object>>> {

		@Override
		public List<SortedMap<String, Object>> process(ResultSet rs) throws SQLException {
			List<SortedMap<String, Object>> result = new ArrayList<SortedMap<String,Object>>();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			// Labels are collected once per result set and reused for every row, so SQL aliases
			// become the map keys.
			int columnCount = rsmd.getColumnCount();

			List<String> columnNames = new ArrayList<String>();
			/*
			 * JDBC column indexes start at 1.
			 */
			for (int i = 1; i < columnCount + 1; i++) {
				columnNames.add(rsmd.getColumnLabel(i));
			}
			
			while(rs !=null && rs.next()) {
				// A TreeMap keeps keys in alphabetical order, not select order, and columns
				// sharing a label end up as a single entry.
				SortedMap<String, Object> row = new TreeMap<String, Object>();
				for (String column : columnNames) {
					
					Object value = rs.getObject(column);
					if (value instanceof BigDecimal) {
						// converting everything to double.
						value = new Double(((BigDecimal) value).doubleValue());
					} else if (value instanceof Clob) {
						// Read the clob content as a string.
						if( value != null ) {
							Clob clob = (Clob) value;
							try {
								value = readClobContent(clob);
							} catch (IOException e) {
								throw new SQLException( "Unable to read clob content", e);
							}
						}
					} else if (value instanceof Blob) {
						if( value != null ) {
							Blob blob = (Blob) value;
							if (blob.length() > 0) {
								// Blob byte positions start at 1, so this reads the whole content.
								value = blob.getBytes(1, (int) blob.length());
							} else {
								value = null;
							}
						}
					} else if (value instanceof Date || value instanceof java.sql.Date || value instanceof Timestamp) {
						//Create a Calendar instance from Date
						if (value != null) {
							Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
							// java.sql.Date and Timestamp both extend java.util.Date, so this cast
							// holds for all three matched types.
							calendar.setTime((Date) value);
							value = calendar;
						}					
					}
					
					row.put(column, value);
				}
				result.add(row);
			} 			
			
			return result;
		}

		private String readClobContent(Clob clob) throws SQLException, IOException {
			StringBuilder sb = new StringBuilder();
			Reader reader = null;
			BufferedReader bufferedReader = null;
			try {
				reader = clob.getCharacterStream();
				bufferedReader = new BufferedReader(reader);
				int ch;
				// Copies one character at a time until read returns -1 at end of stream.
				while (-1 != (ch = bufferedReader.read())) {
					sb.append((char) ch);
				}
				return sb.toString();
			} finally {
				// Closing the BufferedReader also closes the wrapped clob reader.
				if( bufferedReader!=null)
					bufferedReader.close();
			}
		}
		
	}
	
	public SelectQueryExecutor(Database database) {
		super();
		// Fails at construction so neither execute method can run without a database.
		if(database == null)
			throw new IllegalArgumentException("Provide database.");
		
		this.database = database;
	}
	


	public List<SortedMap<String, Object>> execute(String sql) throws SQLException{
		return this.database.executeQuery(sql, new GenericResultSetProcessor(), null);
	}


	public List<SortedMap<String, Object>> execute(String sql, List<Object> params) throws SQLException{
		return this.database.executeQuery(sql, new GenericResultSetProcessor(), params);
	}
	
}
