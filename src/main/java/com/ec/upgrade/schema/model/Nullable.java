/*
 * Three-valued nullability flag whose UNKNOWN sits beside YES and NO.
 */
package com.ec.upgrade.schema.model;

public enum Nullable {
  YES, NO, UNKNOWN
}
