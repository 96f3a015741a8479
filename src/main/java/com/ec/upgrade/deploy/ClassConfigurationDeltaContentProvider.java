/*
 * Loads source and target class definitions from YAML under the delta root and caches them by key.
 * Source files are read from SourceClassDefinitions/<key>.yml and target files from
 * TargetClassDefinitions/<key>.yml, through UtilityMethods.loadConfigDefinition. reset clears both
 * caches, so later calls read from disk again.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ClassConfigurationDeltaContentProvider extends ConfigurationDeltaContentProvider {

	private Map<String, ConfigurationItemGroup> source = new HashMap<>();

	private Map<String, ConfigurationItemGroup> target = new HashMap<>();

	public ClassConfigurationDeltaContentProvider(String deltaRootPath) {
		super(deltaRootPath);
	}

	@Override
	public ConfigurationItemGroup getSourceConfiguration(String key) {
		// The cache is checked with containsKey, so a null result from loading is cached too and
		// is not retried until reset.
		if (source.containsKey(key)) {
			return source.get(key);
		}

		Path aPath = Paths.get(getDeltaRootPath(), "SourceClassDefinitions", String.format("%s.yml", key));

		ConfigurationItemGroup group = UtilityMethods.loadConfigDefinition(aPath.toString());

		source.put(key, group);

		return group;
	}

	@Override
	public ConfigurationItemGroup getTargetConfiguration(String key) {
		if (target.containsKey(key)) {
			return target.get(key);
		}

		Path aPath = Paths.get(getDeltaRootPath(), "TargetClassDefinitions", String.format("%s.yml", key));

		ConfigurationItemGroup group = UtilityMethods.loadConfigDefinition(aPath.toString());

		target.put(key, group);

		return group;
	}

	@Override
	public void reset() {
		if (source != null) {
			source.clear();
		}

		if (target != null) {
			target.clear();
		}
	}

}
