/*
 * Converts a sorted map of name to ConfigurationSettingBundle to and from block-style YAML. The
 * constructor describes the nesting: bundle groups keyed by name, each group's related settings
 * keyed by name, and each related setting's string-to-string mapping. It also types the callable
 * and object-id column lists of ConfigurationSetting. Output goes through SkipEmptyRepresenter,
 * and no time zone is set here, unlike the other providers.
 */
package com.ec.upgrade.ecconfig;

import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingCallableColumn;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;
import com.ec.upgrade.infrastructure.SerializationProvider;
import com.ec.upgrade.yml.commons.SkipEmptyRepresenter;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

public class ConfigurationSettingDataSerializationProvider implements SerializationProvider<SortedMap<String,ConfigurationSettingBundle>> {
	private Yaml yml = null;

	public ConfigurationSettingDataSerializationProvider() {
		Constructor constructor = new Constructor(ConfigurationSettingBundle.class);
		TypeDescription description = new TypeDescription(ConfigurationSettingBundle.class);
		// Without these map and list type hints, nested values would load as plain maps instead of
		// the setting model classes.
		description.putMapPropertyType("groups", String.class, ConfigurationSettingGroup.class);
		constructor.addTypeDescription(description);

		description = new TypeDescription(ConfigurationSettingGroup.class);
		description.putMapPropertyType("related", String.class, ConfigurationSettingRelated.class);
		constructor.addTypeDescription(description);
		
		description = new TypeDescription(ConfigurationSettingRelated.class);
		// Both keys and values of mapping load as strings.
		description.putMapPropertyType("mapping", String.class, String.class);
		constructor.addTypeDescription(description);

		description = new TypeDescription(ConfigurationSetting.class);
		description.putListPropertyType("callableColumns", ConfigurationSettingCallableColumn.class);
		// Both column lists use ConfigurationSettingCallableColumn as their element type.
		description.putListPropertyType("objectIdColumns", ConfigurationSettingCallableColumn.class);
		constructor.addTypeDescription(description);
		
		// Replaces the default Representer that the other providers configure with a time zone.
		Representer representer = new SkipEmptyRepresenter();
		
		DumperOptions options = new DumperOptions();        	 
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);        	
		
		yml = new Yaml(constructor,representer,options);
	}


	/* (non-Javadoc)
	 * @see com.ec.upgrade.infrastructure.SerializationProvider#deserialize(java.lang.String)
	 */
	@SuppressWarnings("unchecked")	
	@Override
	public SortedMap<String, ConfigurationSettingBundle> deserialize(final String input) {
		// Blank or null input returns null.
		if(StringUtils.isBlank(input)) {
			return null;
		}
		// Loads into a TreeMap, so the result is sorted by key as the SortedMap signature
		// requires.
		return yml.loadAs(input,(new TreeMap<String,ConfigurationSettingBundle>()).getClass());
		
	}

	
	/* (non-Javadoc)
	 * @see com.ec.upgrade.infrastructure.SerializationProvider#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(final SortedMap<String, ConfigurationSettingBundle> graph) {
		// Null or empty input produces an empty string.
		if(graph == null || graph.isEmpty()){
			return "";
		}
		return yml.dumpAsMap(graph);
	}

}
