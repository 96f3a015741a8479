/*
 * Builds a source and a target Schema in memory, plus a delta that marks ORDERS.ID as modified
 * from NUMBER to VARCHAR2(10). It then collects the statements of
 * ModifyTableColumnsStepSQLProducer in SQL mode. The foreign key from LINES to ORDERS must take
 * part in the change. The foreign key from ITEMS to CUSTOMERS must be left alone, although it has
 * the same ID column name.
 */
package com.ec.upgrade.deploy.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.ColumnDTO;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.DataModelStatus;
import com.ec.upgrade.schema.model.ForeignKeyAction;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;
import com.ec.upgrade.schema.model.TableAttributes;
import com.ec.upgrade.schema.model.TableType;

/**
 * The SQL package's type change of a primary key column, as the data model SQL generator runs it.
 */
public class ModifyTableColumnsStepSQLProducerTest {

	/**
	 * Adds a table with one ID column of the given type and default attributes to the schema, and
	 * returns it so constraints can be added.
	 */
	private static Table table(Schema schema, String name, String idType) {
		Table table = Table.buildTable(null, name, TableType.TABLE);
		table.addColumn("ID", idType);
		table.setAttributes(new TableAttributes());
		schema.addTable(table);
		return table;
	}

	@Test
	public void retypesOnlyTheForeignKeysThatReferenceTheChangedTable() {
		Schema source = Schema.buildSchema("SOURCE", "1");
		table(source, "ORDERS", "VARCHAR2(10)").addPrimaryKeyConstraint("PK_ORDERS", Arrays.asList("ID"));
		Schema target = Schema.buildSchema("TARGET", "1");
		table(target, "ORDERS", "NUMBER").addPrimaryKeyConstraint("PK_ORDERS", Arrays.asList("ID"));
		Map<String, String> idColumn = Collections.singletonMap("ID", "ID");
		// LINES refers to ORDERS, so its key must follow the retyped primary key.
		table(target, "LINES", "NUMBER").addForeignKeyConstraint("FK_LINES_ORDERS", "ORDERS", idColumn,
				ForeignKeyAction.NOACTION, ForeignKeyAction.NOACTION);
		// ITEMS also has an ID column but refers to CUSTOMERS, a table in neither schema, so a
		// matching column name alone must not pull it in.
		table(target, "ITEMS", "NUMBER").addForeignKeyConstraint("FK_ITEMS_CUSTOMERS", "CUSTOMERS", idColumn,
				ForeignKeyAction.NOACTION, ForeignKeyAction.NOACTION);

		// The delta carries the source type; only ORDERS and its ID are marked modified.
		ColumnDTO id = new ColumnDTO("ID", "VARCHAR2(10)");
		id.setStatus(DataModelStatus.MODIFIED);
		TableDTO orders = new TableDTO();
		orders.setName("ORDERS");
		orders.setStatus(DataModelStatus.MODIFIED);
		orders.setColumns(Collections.singletonMap("ID", id));
		Map<String, TableDTO> delta = new HashMap<>();
		delta.put("ORDERS", orders);

		StringBuilder statements = new StringBuilder();
		// Uses the context with target and source schemas, the package folder delta and package
		// type SQL; each step's statement goes on its own line.
		for (DataModelDeltaExecutionStepContext step : new ModifyTableColumnsStepSQLProducer(
				new DataModelStepProducerContext(delta, target, source, "delta", "SQL")).getSteps()) {
			statements.append(step.getStatement()).append('\n');
		}
		assertTrue(statements.toString(), statements.toString().contains("FK_LINES_ORDERS"));
		assertFalse(statements.toString(), statements.toString().contains("FK_ITEMS_CUSTOMERS"));
		// No ITEMS MODIFY statement means ITEMS.ID keeps its type.
		assertFalse(statements.toString(), statements.toString().contains("ITEMS MODIFY"));
	}
}
