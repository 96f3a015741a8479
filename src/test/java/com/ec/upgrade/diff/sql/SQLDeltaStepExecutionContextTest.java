/*
 * Builds an ADDED configuration item for CLASS_CNFG with a byte-array property and a Date
 * property, then checks the insert text that the SQL delta step produces for it.
 */
package com.ec.upgrade.diff.sql;

import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;

/**
 * The SQL package's insert of a configuration row with binary and date values.
 */
public class SQLDeltaStepExecutionContextTest {

	@Test
	public void writesBinaryAndDateValuesAsTheirContent() {
		ConfigurationItem item = new ConfigurationItem();
		item.addKeyItem("T", "CLASS_CNFG");
		item.addKeyItem("CLASS_NAME", "WELL");
		// Each byte is written as two upper-case hex digits, so 0x0A and 0xFF become the literal
		// '0AFF'.
		item.addPropertyItem("ICON", new byte[] { 0x0A, (byte) 0xFF });
		// GregorianCalendar months start at 0, so month 0 must appear as 01 in the TO_DATE text.
		item.addPropertyItem("CREATED_DATE", new GregorianCalendar(2026, 0, 31, 12, 30, 0).getTime());
		SQLDeltaStepExecutionContext step = new SQLDeltaStepExecutionContext();
		step.setDeltaIntent(ConfigurationItemStatus.ADDED);
		step.setDeltaConfigurationItem(item);

		String insert = step.getQueryToExecuteNParams();
		assertTrue(insert, insert.contains("'0AFF'"));
		assertTrue(insert, insert.contains("TO_DATE('2026/01/31 12:30:00', 'yyyy/mm/dd hh24:mi:ss')"));
	}
}
