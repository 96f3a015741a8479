/*
 * Holds a named, versioned schema as a map of tables keyed by table name. A schema is created
 * through buildSchema, which rejects a blank name or version, and is then filled by addTable.
 * findTableBy looks tables up through hasTable and hasTables, and getTables hands out a separate
 * map.
 */
package com.ec.upgrade.schema.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class Schema {

  /**
   * Keys are the exact strings from Table.getName, so lookup is case-sensitive even though
   * Table.equals ignores case. "ORDERS" and "orders" can therefore both be added.
   */
  private Map<String, Table> tables = new HashMap<>();
  private String name = null;
  private String version = null;

  private Schema(String name, String version) {
    if (StringUtils.isBlank(name)) {
      throw new IllegalArgumentException("Schema name is missing.");
    }
    if (StringUtils.isBlank(version)) {
      throw new IllegalArgumentException("Schema version infromation is missing.");
    }
    this.name = name;
    this.version = version;
  }

  public static Schema buildSchema(String name, String version) {
    return new Schema(name, version);
  }

  public void addTable(Table table) {
    if (table == null) {
      throw new IllegalArgumentException("Table is null.");
    }

    if (this.tables.containsKey(table.getName())) {
      throw new IllegalStateException("Table already exists in this schema");
    }

    this.tables.put(table.getName(), table);
  }

  public String getName() {
    return this.name;
  }

  public String getVersion() {
    return this.version;
  }

  /**
   * Copies the entries into a new map, so callers can't add or remove tables here. The Table
   * objects themselves are shared.
   */
  public Map<String, Table> getTables() {
    Map<String, Table> result = new HashMap<>();
    for (Map.Entry<String, Table> item : this.tables.entrySet()) {
      result.put(item.getKey(), item.getValue());
    }
    return result;
  }

  /**
   * Returns null when the name is absent or the schema holds no tables.
   */
  public Table findTableBy(String name) {
    Table probed = null;
    if (this.hasTable(name)) {
      probed = this.tables.get(name);
    }
    return probed;
  }

  public boolean hasTable(String name) {
    if (hasTables()) {
      if (this.tables.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasTables() {
    if (this.tables != null && !this.tables.isEmpty()) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format("Schema [Name=%s, Version=%s]", this.name, this.version);
  }
}
