/*
 * Holds one configuration record as three sorted maps: identifying key columns, property values,
 * and parent key references stored under "table.column" names. Setters clear and refill these
 * maps. The plain getters return fresh TreeMap copies, while the getActual* methods expose the
 * live maps for in-place edits. Only keys and properties decide equals and hashCode; parentKeys
 * never takes part.
 */
package com.ec.upgrade.ecconfig.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationItem {

	/**
	 * All three maps are created here and never reassigned. TreeMap keeps entries in natural key
	 * order, which fixes the order of the composite key string.
	 */
	private SortedMap<String, Object> keys = new TreeMap<String, Object>();
	private SortedMap<String, Object> properties = new TreeMap<String, Object>();
	private SortedMap<String, Object> parentKeys = new TreeMap<String, Object>();

	/**
	 * Joins a table name and a column name into one parent key, so ORDERS and ID give "ORDERS.ID".
	 */
	private static final String PARENTKEYFORMAT = "%s.%s";

	/**
	 * Builds an identity string from the keys in sorted order, so {B=2, A=1} yields "A=1;B=2". An
	 * empty key map yields an empty string.
	 */
	public String getConfigurationItemKey() {
		List<String> aKey = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : keys.entrySet()) {
			aKey.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
		}
		return StringUtils.join(aKey, ";");
	}

	/**
	 * Returns the live map, so changes the caller makes alter this item and its hash code.
	 */
	public SortedMap<String, Object> getActualKeys() {
		return this.keys;
	}

	/**
	 * Copies the entries into a new TreeMap. The map is new, but the values are the same objects.
	 */
	public SortedMap<String, Object> getKeys() {
		SortedMap<String, Object> result = new TreeMap<String, Object>();
		for (Map.Entry<String, Object> item : this.keys.entrySet()) {
			result.put(item.getKey(), item.getValue());
		}
		return result;
	}

	/**
	 * Clears first, so passing null or an empty map leaves the item with no keys rather than
	 * keeping the old ones.
	 */
	public void setKeys(SortedMap<String, Object> keys) {
		this.keys.clear();
		if (keys == null || keys.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Object> item : keys.entrySet()) {
			addKeyItem(item.getKey(), item.getValue());
		}
	}

	public SortedMap<String, Object> getActualParentKeys() {
		return this.parentKeys;
	}

	public SortedMap<String, Object> getParentKeys() {
		SortedMap<String, Object> result = new TreeMap<String, Object>();
		result.putAll(this.parentKeys);
		return result;
	}

	/**
	 * Replaces rather than merges: the old parent keys are always dropped before the new ones are
	 * copied in.
	 */
	public void setParentKeys(SortedMap<String, Object> parentKeys) {
		this.parentKeys.clear();
		if (parentKeys != null && !parentKeys.isEmpty()) {
			this.parentKeys.putAll(parentKeys);
		}
	}

	public SortedMap<String, Object> getActualProperties() {
		return properties;
	}

	/**
	 * Always returns a new map, empty when there are no properties, so changing it never affects
	 * this item.
	 */
	public SortedMap<String, Object> getProperties() {
		SortedMap<String, Object> result = new TreeMap<String, Object>();
		if (properties != null) {
			for (Map.Entry<String, Object> item : properties.entrySet()) {
				result.put(item.getKey(), item.getValue());
			}
			return result;
		} else {
			return result;
		}

	}

	public void setProperties(SortedMap<String, Object> properties) {
		this.properties.clear();
		if (properties == null || properties.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Object> item : properties.entrySet()) {
			addPropertyItem(item.getKey(), item.getValue());
		}
	}

	public void addPropertyItem(String key, Object value) {
		this.properties.put(key, value);
	}

	public void addKeyItem(String key, Object value) {
		this.keys.put(key, value);
	}

	public void addParentKeyItem(String key, Object value) {
		this.parentKeys.put(key, value);
	}

	/**
	 * If the table or column name is blank, the value is dropped and nothing is stored.
	 */
	public void addParentKeyItem(String tableName, String columnName, Object value) {
		if (StringUtils.isBlank(tableName) || StringUtils.isBlank(columnName)) {
			return;
		}

		this.parentKeys.put(String.format(PARENTKEYFORMAT, tableName, columnName), value);
	}

	@Override
	public int hashCode() {
		int result = 1;

		if ((this.keys != null) && (!this.keys.isEmpty())) {
			int keyresult = 1;

			for (Map.Entry<String, Object> element : this.keys.entrySet()) {
				Object value = element.getValue();
				if (value != null) {
					keyresult += value.hashCode();
				}
			}
			result = 31 * result + keyresult;
		}

		if (this.properties != null && (!this.properties.isEmpty())) {
			int keyresult = 1;

			for (Map.Entry<String, Object> element : this.properties.entrySet()) {
				Object value = element.getValue();
				if (value != null) {
					keyresult += value.hashCode();
				}
			}
			result = 31 * result + keyresult;
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ConfigurationItem)) {
			return false;
		}
		final ConfigurationItem other = (ConfigurationItem) obj;
		return areEqual(other);
	}

	/**
	 * Compares keys and properties with map equality, so parentKeys are ignored. Two items that
	 * differ only in parent keys are equal.
	 */
	private boolean areEqual(final ConfigurationItem other) {
		if (this.keys == null) {
			if (other.keys != null) {
				return false;
			}
		} else if (!this.keys.equals(other.keys)) {
			return false;
		}
		if (this.properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!this.properties.equals(other.properties)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("ConfigurationItem [keys=%s, properties=%s]", keys, properties);
	}

	public Object getPropertyValue(final String key) {
		return this.properties.get(key);
	}

	public Object getKeyValue(final String key) {
		return this.keys.get(key);
	}

	public Object getParentKeyValue(final String key) {
		return this.parentKeys.get(key);
	}

	/**
	 * Uses the same "table.column" form as the three-argument addParentKeyItem, so values stored
	 * there are found here.
	 */
	public Object getParentKeyValue(final String tableName, final String columnName) {
		return getParentKeyValue(String.format(PARENTKEYFORMAT, tableName, columnName));
	}

	public boolean hasKeys() {
		if (keys != null && !keys.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean hasProperties() {
		if (properties != null && !properties.isEmpty()) {
			return true;
		}
		return false;
	}
}
