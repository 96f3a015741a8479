/*
 * Kinds of table object, with UNKNOWN beside the listed kinds; Table equality compares this value.
 */
package com.ec.upgrade.schema.model;

public enum TableType {
  TABLE, VIEW, SYSTEMTABLE, GLOBALTEMPORARY, LOCALTEMPORARY, ALIAS, SYNONYM, UNKNOWN
}
