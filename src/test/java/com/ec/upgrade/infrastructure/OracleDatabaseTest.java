/*
 * Creates a schema through StandIn and reads the dictionary views USER_TAB_COLUMNS,
 * USER_CONSTRAINTS, USER_SOURCE, USER_VIEWS, USER_INDEXES and USER_OBJECTS through
 * Database.executeQuery. It reads them both before and after running DDL with executeStatement.
 */
package com.ec.upgrade.infrastructure;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ec.upgrade.StandIn;

public class OracleDatabaseTest {

	/**
	 * Joins each row's columns with "|". A SQL NULL gives a null String, which StringBuilder
	 * appends as "null", so ID's missing default reads "...|null".
	 */
	private static final ResultSetProcessor<List<String>> ROWS = rs -> {
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i > 1 ? "|" : "").append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	};

	@Test
	public void readsAndChangesTheDictionaryOfTheStandIn() throws Exception {
		Database db = StandIn.database("SOURCE", String.join("\n",
				"CREATE TABLE ORDERS (ID NUMBER(10) NOT NULL, CODE VARCHAR2(32) DEFAULT 'X', QTY NUMBER(12,2),",
				"  CONSTRAINT PK_ORDERS PRIMARY KEY (ID), CONSTRAINT CK_ORDERS_QTY CHECK (QTY > 0));",
				"CREATE TABLE ITEMS (ID NUMBER(10), ORDER_ID NUMBER(10),",
				"  CONSTRAINT FK_ITEMS_ORDERS FOREIGN KEY (ORDER_ID) REFERENCES ORDERS (ID) ON DELETE CASCADE);",
				"CREATE OR REPLACE VIEW V_ORDERS AS SELECT ID, CODE FROM ORDERS;",
				"CREATE OR REPLACE PACKAGE PKG_ORDERS AS",
				"  PROCEDURE RUN;",
				"END PKG_ORDERS;",
				"/"));

		// NUMBER(10) reports precision 10 and scale 0, VARCHAR2 reports no precision at all, and
		// the default keeps its quotes as written.
		assertEquals(Arrays.asList("ID|NUMBER|10|0|N|null", "CODE|VARCHAR2|null|null|Y|'X'", "QTY|NUMBER|12|2|Y|null"),
				db.executeQuery("SELECT COLUMN_NAME, DATA_TYPE, DATA_PRECISION, DATA_SCALE, NULLABLE, DATA_DEFAULT FROM USER_TAB_COLUMNS "
						+ "WHERE TABLE_NAME = ? ORDER BY COLUMN_ID", ROWS, Arrays.asList("ORDERS")));
		// The foreign key names the primary key it references in R_CONSTRAINT_NAME; the other
		// constraints leave that column null.
		assertEquals(Arrays.asList("CK_ORDERS_QTY|C|ORDERS|null|QTY", "FK_ITEMS_ORDERS|R|ITEMS|PK_ORDERS|ORDER_ID", "PK_ORDERS|P|ORDERS|null|ID"),
				db.executeQuery("SELECT C.CONSTRAINT_NAME, C.CONSTRAINT_TYPE, C.TABLE_NAME, C.R_CONSTRAINT_NAME, K.COLUMN_NAME "
						+ "FROM USER_CONSTRAINTS C JOIN USER_CONS_COLUMNS K ON K.CONSTRAINT_NAME = C.CONSTRAINT_NAME ORDER BY 1", ROWS, null));
		// Every stored source line except the last keeps its newline. LINE <> 2 leaves out the
		// procedure line, so only the first and last lines are compared.
		assertEquals(Arrays.asList("PACKAGE|1|PACKAGE PKG_ORDERS AS\n", "PACKAGE|3|END PKG_ORDERS;"),
				db.executeQuery("SELECT TYPE, LINE, TEXT FROM USER_SOURCE WHERE NAME = 'PKG_ORDERS' AND LINE <> 2 ORDER BY LINE", ROWS, null));
		assertEquals(Arrays.asList("V_ORDERS|SELECT ID, CODE FROM ORDERS"), db.executeQuery("SELECT VIEW_NAME, TEXT FROM USER_VIEWS", ROWS, null));

		// The physical attributes and tablespace must be accepted, but only the index name,
		// uniqueness and column order show up in the dictionary afterwards.
		db.executeStatement("CREATE INDEX IX_ITEMS ON ITEMS (ID DESC) INITRANS 2 MAXTRANS 255 PCTFREE 10 "
				+ "STORAGE (INITIAL 65536 NEXT 1048576 MINEXTENTS 1 MAXEXTENTS 2147483645 PCTINCREASE 0) TABLESPACE EC_INDEX");
		db.executeStatement("CREATE OR REPLACE PACKAGE BODY PKG_ORDERS AS\n  PROCEDURE RUN IS BEGIN NULL; END;\nEND PKG_ORDERS;\n/");
		// The primary key's index is listed as UNIQUE next to the new IX_ITEMS.
		assertEquals(Arrays.asList("IX_ITEMS|NONUNIQUE|ID|DESC", "PK_ORDERS|UNIQUE|ID|ASC"),
				db.executeQuery("SELECT I.INDEX_NAME, I.UNIQUENESS, C.COLUMN_NAME, C.DESCEND FROM USER_INDEXES I "
						+ "JOIN USER_IND_COLUMNS C ON C.INDEX_NAME = I.INDEX_NAME ORDER BY 1", ROWS, null));
		assertEquals(Arrays.asList("PKG_ORDERS|PACKAGE", "PKG_ORDERS|PACKAGE BODY"),
				db.executeQuery("SELECT OBJECT_NAME, OBJECT_TYPE FROM USER_OBJECTS WHERE OBJECT_NAME LIKE 'PKG%' ORDER BY 2", ROWS, null));
	}
}
