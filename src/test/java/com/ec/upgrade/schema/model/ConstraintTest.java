package com.ec.upgrade.schema.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class ConstraintTest {

	@Test
	public void equalByNameTypeAndTableNotByInstance() {
		Table source = Table.buildTable(null, "ORDERS", TableType.TABLE);
		Table target = Table.buildTable(null, "orders", TableType.TABLE);
		PrimaryKeyConstraint sourceKey = PrimaryKeyConstraint.buildConstraint("PK_ORDERS", source, Arrays.asList("ID"));
		PrimaryKeyConstraint targetKey = PrimaryKeyConstraint.buildConstraint("pk_orders", target, Arrays.asList("ID"));
		assertEquals(sourceKey, targetKey);
		assertEquals(sourceKey.hashCode(), targetKey.hashCode());

		PrimaryKeyConstraint renamed = PrimaryKeyConstraint.buildConstraint("PK_ORDERS_NEW", target, Arrays.asList("ID"));
		assertNotEquals(sourceKey, renamed);
		assertNotEquals(sourceKey.hashCode(), renamed.hashCode());
		UniqueKeyConstraint unique = UniqueKeyConstraint.buildConstraint("PK_ORDERS", source, Arrays.asList("ID"));
		assertNotEquals(sourceKey, unique);
		PrimaryKeyConstraint otherTable = PrimaryKeyConstraint.buildConstraint("PK_ORDERS", Table.buildTable(null, "ITEMS", TableType.TABLE),
				Arrays.asList("ID"));
		assertNotEquals(sourceKey, otherTable);
	}
}
