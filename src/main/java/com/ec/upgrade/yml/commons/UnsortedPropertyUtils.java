/*
 * Replaces SnakeYAML's alphabetical property order with a rank taken from the fields of the class
 * hierarchy.
 */
package com.ec.upgrade.yml.commons;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * Writes bean properties in the order their fields are declared (superclass fields first)
 * instead of alphabetically. As by default, read-only properties are left out.
 */
public class UnsortedPropertyUtils extends PropertyUtils {

	public UnsortedPropertyUtils() {
		super();
	}

	@Override
	protected Set<Property> createPropertySet(Class<?> type, BeanAccess bAccess) {
		final List<String> declared = new ArrayList<String>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			int position = 0;
			for (Field field : c.getDeclaredFields()) {
				// Each class's fields are inserted at the front, so superclass fields come before
				// subclass ones: for B extends A, with A declaring x and y and B declaring z, the
				// list becomes x, y, z.
				declared.add(position++, field.getName());
			}
		}
		List<Property> properties = new ArrayList<Property>();
		for (Property property : getPropertiesMap(type, bAccess).values()) {
			// Same filter as the default: readable, and writable unless read-only properties are
			// allowed.
			if (property.isReadable() && (isAllowReadOnlyProperties() || property.isWritable())) {
				properties.add(property);
			}
		}
		properties.sort((first, second) -> Integer.compare(rank(declared, first), rank(declared, second)));
		return new LinkedHashSet<Property>(properties);
	}

	private static int rank(List<String> declared, Property property) {
		int index = declared.indexOf(property.getName());
		// A property with no field of its name ranks last; List.sort is stable, so such properties
		// keep their map order.
		return index < 0 ? Integer.MAX_VALUE : index;
	}
}
