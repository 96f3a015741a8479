/*
 * Converts a map of class name to ConfigurationItemGroup to and from block-style YAML. Only the
 * group type is registered, with typing for its keys, properties and related maps. Dates are
 * written in the JVM default time zone, and one Yaml instance serves all calls.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.infrastructure.SerializationProvider;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * ConfigurationItemGroupSerializationProvider is a serializer and deserializer
 * of YAML formatted configuration data.
 *
 */
public class ConfigurationItemGroupSerializationProvider implements 
	SerializationProvider<Map<String,ConfigurationItemGroup>> {
	private Yaml yml = null;

	public ConfigurationItemGroupSerializationProvider() {
		
		Constructor constructor = new Constructor(ConfigurationItemGroup.class);
		// Here parentKeys and ConfigurationItem get no type description, unlike in
		// ConfigurationDataSerializationProvider.
		TypeDescription description = new TypeDescription(ConfigurationItemGroup.class);
		description.putMapPropertyType("keys", String.class, Object.class);
		description.putMapPropertyType("properties", String.class, Object.class);
		description.putMapPropertyType("related", String.class, List.class);
		constructor.addTypeDescription(description);
		
		Representer representer = new Representer();
		representer.setTimeZone(TimeZone.getDefault());
		
		DumperOptions options = new DumperOptions();        	 
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);        	
		
		yml = new Yaml(constructor,representer,options);		
	}


	/* (non-Javadoc)
	 * @see com.ec.upgrade.infrastructure.SerializationProvider#deserialize(java.lang.String)
	 */
	@SuppressWarnings("unchecked")	
	@Override
	public Map<String, ConfigurationItemGroup> deserialize(final String input) {
		// Blank or null input returns null rather than an empty map.
		if(StringUtils.isBlank(input)) {
			return null;
		}
		
		
		// Loads into a TreeMap, so entries come back sorted by class name.
		return yml.loadAs(input,(new TreeMap<String,ConfigurationItemGroup>()).getClass());
		
	}

	
	/* (non-Javadoc)
	 * @see com.ec.upgrade.infrastructure.SerializationProvider#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(final Map<String, ConfigurationItemGroup> graph) {
		// Null or empty input produces an empty string.
		if(graph == null || graph.isEmpty()){
			return "";
		}
		return yml.dumpAsMap(graph);
	}

}
