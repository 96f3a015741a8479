package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;

/**
 * Stateless helpers; each call reloads the template by key, so a change to PROCEDURE_TEMPLATE
 * affects every method here at once.
 */
public class ProcedureUtils {

	/**
	 * Lets an insert be re-run: if the row already violates a unique constraint, ORA-00001 is
	 * caught and printed as a warning so the block can finish.
	 */
	public static String prepareAddDataProcedure(String statement, String milestoneName) {
		String exception_declare  = " \t constraint_violated exception;  \n "
										+ "\t pragma exception_init (constraint_violated , -00001); ";
		
		// The handler prints sqlQuery, so the generated block compiles only if the template
		// declares a variable with exactly that name; the text begins with when and must therefore
		// land inside an exception section.
		String exception_catch  =  " when constraint_violated  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-00001: unique constraint violated'); \n ";

		// Arguments fill the template's specifiers in order, so reordering them breaks every
		// method. Doubling single quotes follows SQL's rule for text inside a quoted literal, for
		// example values ('a') becomes values (''a'').
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);		
	}

	/**
	 * Makes an add-column statement repeatable: when the column already exists, ORA-01430 is
	 * caught and reported instead of failing the run.
	 */
	public static String prepareAddTableColumnProcedure(String statement, String milestoneName) {
		String exception_declare  = " \t column_exists exception;  \n "
										+ "\t pragma exception_init (column_exists , -01430); ";
		
		String exception_catch  =  " when column_exists  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-01430: column being added already exists in table'); \n ";

		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}

	/**
	 * Makes a drop-constraint statement repeatable by tolerating ORA-02443, which is raised when
	 * the named constraint is not present.
	 */
	public static String prepareDropConstraintProcedure(String statement, String milestoneName) {
		String exception_declare  = " \t constraint_not_exists exception;  \n "
										+ "\t pragma exception_init (constraint_not_exists , -02443); ";
		
		String exception_catch  =  " when constraint_not_exists  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-02443: Cannot drop constraint - nonexistent constraint'); \n ";

		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}

	/**
	 * Tolerates ORA-01451, raised when a column that already allows nulls is modified to NULL
	 * again.
	 */
	public static String prepareModifyColumnToNullProcedure(String statement, String milestoneName) {
		String exception_declare  = " \t already_null exception;  \n "
										+ "\t pragma exception_init (already_null , -01451); ";
		
		String exception_catch  =  " when already_null  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-01451: column to be modified to NULL cannot be modified to NULL'); \n ";

		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}

	/**
	 * Tolerates ORA-01442, raised when a column that is already NOT NULL is modified to NOT NULL
	 * again.
	 */
	public static String prepareModifyColumnToNotNullProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t already_not_null  exception;  \n "
										+ "\t pragma exception_init (already_not_null , -01442); ";
		
		String exception_catch  =  "when already_not_null  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-01442: column to be modified to NOT NULL is already NOT NULL'); \n ";

		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Makes an index drop repeatable by tolerating ORA-01418, raised when the index does not
	 * exist.
	 */
	public static String prepareDropIndexProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t no_such_index  exception;  \n "
										+ "\t pragma exception_init (no_such_index , -01418); ";
		
		String exception_catch  =  "when no_such_index  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-01418: specified index does not exists'); \n ";

		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-00955, so re-creating an index or table whose name is already taken by any
	 * existing object prints a warning instead of failing.
	 */
	public static String prepareAddIndexOrTableProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t index_exists  exception;  \n "
									+ "\t pragma exception_init (index_exists , -00955); ";
		
		String exception_catch  =  "when index_exists  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-00955: name is already being used by existing object'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-02264, raised when a check constraint is added under a name another constraint
	 * already uses.
	 */
	public static String prepareModifyColumnAddCheckConstraintsProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t constraint_exists  exception;  \n "
									+ "\t pragma exception_init (constraint_exists , -02264); ";
		
		String exception_catch  =  "when constraint_exists  then \n "
									+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
									+ " \t \t \t dbms_output.put_line('ORA-02264: name already used by an existing constraint'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-02261, raised when the same unique or primary key already exists on the table.
	 */
	public static String prepareModifyColumnAddUKProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t constraint_exists  exception;  \n "
				+ "\t pragma exception_init (constraint_exists , -02261); ";
		
		String exception_catch  =  "when constraint_exists  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-02261: such unique or primary key already exists in the table'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-02260, raised when a second primary key is added to a table that already has
	 * one.
	 */
	public static String prepareModifyColumnAddPKProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t only_one_pk  exception;  \n "
				+ "\t pragma exception_init (only_one_pk , -02260); ";
		
		String exception_catch  =  "when only_one_pk  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-02260: table can have only one primary key'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-02275, raised when an identical referential constraint already exists on the
	 * table.
	 */
	public static String prepareModifyColumnAddFKProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t constraint_exists  exception;  \n "
				+ "\t pragma exception_init (constraint_exists , -02275); ";
		
		String exception_catch  =  "when constraint_exists  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-02275: such a referential constraint already exists in the table'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-00904 (invalid identifier), the error a column drop raises when the column is
	 * no longer there, so a repeated drop only warns.
	 */
	public static String prepareDropTableColumn(String statement, String milestoneName) {
		String exception_declare  = "\t invalid_identifier  exception;  \n "
				+ "\t pragma exception_init (invalid_identifier , -00904); ";
		
		String exception_catch  =  "when invalid_identifier  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-00904:  invalid identifier'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Makes a table drop repeatable by tolerating ORA-00942, raised when the table or view does
	 * not exist.
	 */
	public static String prepareDropTableProcedure(String statement, String milestoneName) {
		String exception_declare  = "\t no_such_table  exception;  \n "
				+ "\t pragma exception_init (no_such_table , -00942); ";
		
		String exception_catch  =  "when no_such_table  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-00942: table or view does not exist'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Uses the same tolerated error as the table drop, ORA-00942, so the statement only warns when
	 * the referenced table or view does not exist.
	 */
	public static String prepareRenamePrimaryKeyIndex(String statement, String milestoneName) {
		String exception_declare  = "\t no_such_table  exception;  \n "
				+ "\t pragma exception_init (no_such_table , -00942); ";
		
		String exception_catch  =  "when no_such_table  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-00942: table or view does not exist'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
	
	/**
	 * Tolerates ORA-01418, so the statement only warns when the index it refers to does not exist.
	 */
	public static String prepareRenamePrimaryKeyConstraint(String statement, String milestoneName) {
		String exception_declare  = "\t no_such_index  exception;  \n "
				+ "\t pragma exception_init (no_such_index , -01418); ";
		
		String exception_catch  =  "when no_such_index  then \n "
				+ " \t \t \t dbms_output.put_line('WARNING: ' || sqlQuery); \n "
				+ " \t \t \t dbms_output.put_line('ORA-01418: specified index does not exist'); \n ";
		
		return String.format(QueryPropertiesUtility.getQuery("PROCEDURE_TEMPLATE"), 
				exception_declare, 
				statement.replace("'", "''"), 
				exception_catch,
				milestoneName);	
	}
}
