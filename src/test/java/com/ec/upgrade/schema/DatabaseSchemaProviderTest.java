/*
 * Builds one Schema from a StandIn database for ORDERS and ITEMS only, and checks what
 * DatabaseSchemaProvider read for their columns, keys, checks, foreign keys, indexes and table
 * attributes. All tests share this schema, built once in setup, and only read it.
 */
package com.ec.upgrade.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.schema.model.CheckConstraint;
import com.ec.upgrade.schema.model.ForeignKeyAction;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Index;
import com.ec.upgrade.schema.model.IndexUniqueness;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

/**
 * Schema reading through the query files on the Oracle stand-in.
 */
public class DatabaseSchemaProviderTest {

	private static Schema schema;

	@BeforeClass
	public static void readSchema() throws Exception {
		StandIn.useExampleFiles("UserDefinedTriggers.properties");
		// NOT_ASKED exists in the database but is not in the list passed to build, so it must not
		// be read.
		schema = new DatabaseSchemaProvider(StandIn.database("SCHEMA", String.join("\n",
				"CREATE TABLE ORDERS (ID NUMBER(10) NOT NULL, CODE VARCHAR2(32) DEFAULT 'NEW' NOT NULL, QTY NUMBER(12,2),",
				"  NOTE CLOB, COUNTED INTEGER DEFAULT 0,",
				"  CONSTRAINT PK_ORDERS PRIMARY KEY (ID), CONSTRAINT UK_ORDERS_CODE UNIQUE (CODE),",
				"  CONSTRAINT CK_ORDERS_QTY CHECK (QTY > 0));",
				"CREATE TABLE ITEMS (ORDER_ID NUMBER(10) NOT NULL, LINE_NO INTEGER NOT NULL, ORDER_CODE VARCHAR2(32),",
				"  CONSTRAINT PK_ITEMS PRIMARY KEY (ORDER_ID, LINE_NO),",
				"  CONSTRAINT FK_ITEMS_ORDERS FOREIGN KEY (ORDER_ID) REFERENCES ORDERS (ID) ON DELETE CASCADE,",
				"  CONSTRAINT FK_ITEMS_CODE FOREIGN KEY (ORDER_CODE) REFERENCES ORDERS (CODE));",
				"CREATE INDEX IX_ITEMS_CODE ON ITEMS (ORDER_CODE DESC, LINE_NO);",
				"CREATE TABLE NOT_ASKED (ID NUMBER(10));"))).build(Arrays.asList("ORDERS", "ITEMS"));
	}

	@Test
	public void readsColumnsWithTheirTypesDefaultsNullabilityAndOrder() {
		assertEquals(Arrays.asList("ITEMS", "ORDERS"), schema.getTables().keySet().stream().sorted().collect(Collectors.toList()));
		// Each column reads as sequence, name, type with length or precision and scale, N or Y
		// from the nullable enum, and default. CODE's NOT NULL gives N and its default keeps its
		// quotes, while NOTE's CLOB has no length.
		assertEquals(Arrays.asList("1 ID NUMBER(10) N null", "2 CODE VARCHAR2(32) N 'NEW'", "3 QTY NUMBER(12,2) Y null",
				"4 NOTE CLOB Y null", "5 COUNTED INTEGER Y 0"),
				schema.findTableBy("ORDERS").getColumns().stream().sorted(Comparator.comparing(c -> c.getSequence()))
						.map(c -> String.join(" ", c.getSequence().toString(), c.getColumnName(), c.getTypeName(),
								c.getNullable().name().substring(0, 1), String.valueOf(c.getColumnDefault())))
						.collect(Collectors.toList()));
	}

	@Test
	public void readsPrimaryUniqueCheckAndForeignKeys() {
		Table orders = schema.findTableBy("ORDERS");
		Table items = schema.findTableBy("ITEMS");
		// Composite key columns keep their declared order, not alphabetical order.
		assertEquals(Arrays.asList("ORDER_ID", "LINE_NO"), items.getPrimaryKeyConstraint().getColumns());
		assertEquals(Collections.singletonList("CODE"), orders.findUniqueKeyConstraintsBy("UK_ORDERS_CODE").getColumns());
		CheckConstraint check = orders.findCheckConstraintsBy("CK_ORDERS_QTY");
		assertEquals(Collections.singletonList("QTY"), check.getColumns());
		// This only checks that the condition mentions QTY, so the exact text the dictionary
		// returns may vary.
		assertTrue(check.getSearchCondition(), check.getSearchCondition().contains("QTY"));

		ForeignKeyConstraint cascade = items.findForeignKeyConstraintsBy("FK_ITEMS_ORDERS");
		assertEquals("ORDERS", cascade.getPrimaryTable());
		// Foreign key columns map each child column to the parent column it references.
		assertEquals(Collections.singletonMap("ORDER_ID", "ID"), cascade.getColumns());
		assertEquals(ForeignKeyAction.CASCADE, cascade.getDeleteAction());
		// A foreign key without ON DELETE reads as NOACTION.
		assertEquals(ForeignKeyAction.NOACTION, items.findForeignKeyConstraintsBy("FK_ITEMS_CODE").getDeleteAction());
	}

	@Test
	public void readsIndexesWithoutTheKeyIndexesAndTableAttributes() {
		Table items = schema.findTableBy("ITEMS");
		// PK_ITEMS is left out of getIndexes, and PK_ORDERS is not found by name either, because
		// key indexes do not count as table indexes here.
		assertEquals(Collections.singletonList("IX_ITEMS_CODE"),
				items.getIndexes().stream().map(Index::getIndexName).collect(Collectors.toList()));
		Index index = items.findIndexBy("IX_ITEMS_CODE");
		assertEquals(Arrays.asList("ORDER_CODE", "LINE_NO"), index.getColumns());
		assertEquals(IndexUniqueness.NONUNIQUE, index.getIsUnique());
		// One descending column is enough for the index to report DESC, although LINE_NO is
		// ascending.
		assertEquals("DESC", index.getDescend());
		assertNull(schema.findTableBy("ORDERS").findIndexBy("PK_ORDERS"));

		// The script gives no PCTFREE or MAXTRANS, so 10 and 255 are the values the database
		// reports for a plain table.
		assertEquals(Long.valueOf(10), items.getAttributes().getPctFree());
		assertEquals(Long.valueOf(255), items.getAttributes().getMaxTrans());
	}
}
