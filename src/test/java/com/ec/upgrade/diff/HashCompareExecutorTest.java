/*
 * Builds three schemas from one DDL template, where SOURCE and SAME are identical and TARGET
 * changes several objects. It then runs DataModelCompareExecutor and
 * PackageTriggerViewCompareExecutor on SOURCE against TARGET and on SOURCE against SAME. Each
 * executor must report exactly the differing objects of its own kinds, and nothing for the
 * identical pair.
 */
package com.ec.upgrade.diff;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.upgrade.StandIn;
import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.infrastructure.Database;

/**
 * Hash loading (ecconfig/datamodel/DbHashValueProvider) through the compare executors, on the Oracle
 * stand-in with the query files.
 */
public class HashCompareExecutorTest {

	private static Database source;
	private static Database target;
	private static Database same;

	@BeforeClass
	public static void createDatabases() throws Exception {
		// This is selected before any database or executor exists, and the trigger expectations
		// below depend on this file.
		StandIn.useExampleFiles("UserDefinedTriggers.properties");
		source = StandIn.database("SOURCE", script("VARCHAR2(32)", "SELECT ID, CODE FROM ORDERS", "NULL", "'A'"));
		same = StandIn.database("SAME", script("VARCHAR2(32)", "SELECT ID, CODE FROM ORDERS", "NULL", "'A'"));
		// Differs in one column, the declared type, the view, the package body and the
		// user-defined IU trigger; the generated IU trigger differs too but is not compared.
		target = StandIn.database("TARGET", script("VARCHAR2(40)", "SELECT ID FROM ORDERS", "RETURN", "'B'"));
	}

	/**
	 * The four arguments are the only places where the schemas differ: the CODE column and T_CODES
	 * element type, the view query, the statement in PKG_A's procedure body, and the value that
	 * both triggers assign.
	 */
	private static String script(String codeType, String viewQuery, String bodyStatement, String value) {
		// String concatenation joins the two lengths as text, so IU_ITEMS assigns 34 for SOURCE
		// ('A' and NULL) and 36 for TARGET ('B' and RETURN).
		return String.join("\n", StandIn.EC_SCHEMA,
				"CREATE TABLE ORDERS (ID NUMBER(10) NOT NULL, CODE " + codeType + " DEFAULT 'NEW',",
				"  CONSTRAINT PK_ORDERS PRIMARY KEY (ID), CONSTRAINT CK_ORDERS_ID CHECK (ID > 0));",
				"CREATE TABLE ITEMS (ID NUMBER(10), ORDER_ID NUMBER(10),",
				"  CONSTRAINT FK_ITEMS_ORDERS FOREIGN KEY (ORDER_ID) REFERENCES ORDERS (ID));",
				"CREATE INDEX IX_ITEMS ON ITEMS (ORDER_ID);",
				"CREATE VIEW V_ORDERS AS " + viewQuery + ";",
				"CREATE OR REPLACE TYPE T_CODES AS TABLE OF " + codeType + ";",
				"/",
				"CREATE OR REPLACE PACKAGE PKG_A AS",
				"  PROCEDURE RUN;",
				"END PKG_A;",
				"/",
				"CREATE OR REPLACE PACKAGE BODY PKG_A AS",
				"  PROCEDURE RUN IS BEGIN " + bodyStatement + "; END;",
				"END PKG_A;",
				"/",
				"CREATE OR REPLACE TRIGGER IU_T_PREFERANSE BEFORE INSERT ON T_PREFERANSE FOR EACH ROW",
				"BEGIN :NEW.PREF_VERDI := " + value + "; END;",
				"/",
				"CREATE OR REPLACE TRIGGER IU_ITEMS BEFORE INSERT ON ITEMS FOR EACH ROW",
				"BEGIN :NEW.ID := " + value.length() + bodyStatement.length() + "; END;",
				"/");
	}

	/**
	 * Reduces each diff to a sorted "type name status" string, so the assertions ignore the order
	 * in which an executor returns its diffs.
	 */
	private static List<String> names(List<DbObjectDiff> diffs) {
		return diffs.stream().map(d -> d.getType() + " " + d.getName() + " " + d.getStatus()).sorted().collect(Collectors.toList());
	}

	@Test
	public void findsTheChangedTableAndDeclaredType() throws Exception {
		// ORDERS differs only in the length of CODE; ITEMS and its index are the same on both
		// sides, so they are absent.
		assertEquals(Arrays.asList("TABLE ORDERS MODIFIED", "USER DECLARED TYPE T_CODES MODIFIED"),
				names(new DataModelCompareExecutor(source, target).execute()));
		assertEquals(Collections.emptyList(), names(new DataModelCompareExecutor(source, same).execute()));
	}

	@Test
	public void findsTheChangedViewPackageAndUserDefinedTrigger() throws Exception {
		assertEquals(Arrays.asList("PACKAGE PKG_A MODIFIED", "TRIGGER IU_T_PREFERANSE MODIFIED", "VIEW V_ORDERS MODIFIED"),
				names(new PackageTriggerViewCompareExecutor(source, target).execute()));
		assertEquals(Collections.emptyList(), names(new PackageTriggerViewCompareExecutor(source, same).execute()));
	}
}
