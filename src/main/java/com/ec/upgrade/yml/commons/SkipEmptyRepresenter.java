/*
 * Changes SnakeYAML bean output so that absent or empty properties produce no key at all in the
 * written YAML.
 */
package com.ec.upgrade.yml.commons;

import java.util.Collection;
import java.util.Map;

import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Leaves bean properties whose value is null, an empty collection or an empty map out of the
 * YAML. Tags are written as usual.
 */
public class SkipEmptyRepresenter extends Representer {

	public SkipEmptyRepresenter() {
		super();
	}

	@Override
	protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
		if (propertyValue == null
				|| (propertyValue instanceof Collection && ((Collection<?>) propertyValue).isEmpty())
				|| (propertyValue instanceof Map && ((Map<?, ?>) propertyValue).isEmpty())) {
			// SnakeYAML's Representer skips a property whose tuple is null, so the key is dropped;
			// empty strings and empty arrays are not caught by these checks and are still written.
			return null;
		}
		return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
	}
}
