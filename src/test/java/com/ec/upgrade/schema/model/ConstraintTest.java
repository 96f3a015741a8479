/*
 * Checks equals and hashCode of the constraint models. Two constraints match by name, kind and
 * table regardless of letter case, and a foreign key also matches by its actions and column pairs.
 */
package com.ec.upgrade.schema.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConstraintTest {

	@Test
	public void equalByNameTypeAndTableNotByInstance() {
		// The tables are built separately and differ in case, so equality cannot rest on sharing a
		// Table instance or on exact spelling.
		Table source = Table.buildTable(null, "ORDERS", TableType.TABLE);
		Table target = Table.buildTable(null, "orders", TableType.TABLE);
		PrimaryKeyConstraint sourceKey = PrimaryKeyConstraint.buildConstraint("PK_ORDERS", source, Arrays.asList("ID"));
		PrimaryKeyConstraint targetKey = PrimaryKeyConstraint.buildConstraint("pk_orders", target, Arrays.asList("ID"));
		assertEquals(sourceKey, targetKey);
		assertEquals(sourceKey.hashCode(), targetKey.hashCode());

		PrimaryKeyConstraint renamed = PrimaryKeyConstraint.buildConstraint("PK_ORDERS_NEW", target, Arrays.asList("ID"));
		assertNotEquals(sourceKey, renamed);
		// Different hashes are asserted too, so renaming must change the hash and not only equals.
		assertNotEquals(sourceKey.hashCode(), renamed.hashCode());
		UniqueKeyConstraint unique = UniqueKeyConstraint.buildConstraint("PK_ORDERS", source, Arrays.asList("ID"));
		// With the same name, table and columns, a unique key still is not equal to a primary key.
		assertNotEquals(sourceKey, unique);
		PrimaryKeyConstraint otherTable = PrimaryKeyConstraint.buildConstraint("PK_ORDERS", Table.buildTable(null, "ITEMS", TableType.TABLE),
				Arrays.asList("ID"));
		assertNotEquals(sourceKey, otherTable);
	}

	@Test
	public void foreignKeysDifferInTheirActionsAndColumnPairings() {
		Table items = Table.buildTable(null, "ITEMS", TableType.TABLE);
		Map<String, String> columns = new HashMap<>();
		columns.put("ORDER_ID", "ID");
		columns.put("ORDER_NO", "NO");
		// These are the same child and parent columns as in columns, paired the other way round,
		// so only a comparison of the pairs tells the two maps apart.
		Map<String, String> swapped = new HashMap<>();
		swapped.put("ORDER_ID", "NO");
		swapped.put("ORDER_NO", "ID");
		ForeignKeyConstraint key = ForeignKeyConstraint.buildConstraint("FK_ITEMS", items, "ORDERS", columns,
				ForeignKeyAction.NOACTION, ForeignKeyAction.NOACTION);

		assertNotEquals(key, ForeignKeyConstraint.buildConstraint("FK_ITEMS", items, "ORDERS", columns,
				ForeignKeyAction.NOACTION, ForeignKeyAction.CASCADE));
		assertNotEquals(key, ForeignKeyConstraint.buildConstraint("FK_ITEMS", items, "ORDERS", swapped,
				ForeignKeyAction.NOACTION, ForeignKeyAction.NOACTION));
	}
}
