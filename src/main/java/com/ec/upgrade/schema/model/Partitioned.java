/*
 * Three-valued partitioning flag, with UNKNOWN beside NO and YES.
 */
package com.ec.upgrade.schema.model;

public enum Partitioned {
  NO, YES, UNKNOWN
}
