package com.ec.upgrade.deploy;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads source and target definitions for one group from fixed folders under the delta root and
 * caches each loaded file.
 */
public class ConfigurationSettingGroupDeltaContentProvider extends ConfigurationDeltaContentProvider {

    private String folderSource;
    
    private String folderTarget;
    
    private boolean hasSource = false;
    
    private boolean hasTarget = false;
    
    private Map<String, ConfigurationItemGroupExtended> delta;
    
    private Map<String, ConfigurationItemGroup> fetchedSource = new HashMap<>();
    
    private Map<String, ConfigurationItemGroup> fetchedTarget = new HashMap<>();
	
	/**
     * Instantiates a new configuration setting delta content provider.
     *
     * @param deltaRootPath the delta root path
     * @param groupName the group name
     * @param delta the delta
     */
    public ConfigurationSettingGroupDeltaContentProvider(String deltaRootPath, String groupName, Map<String, ConfigurationItemGroupExtended> delta) {
		super(deltaRootPath);
		if (StringUtils.isBlank(groupName)) {
			throw new IllegalArgumentException("Provide current group name");
		}
		// Folders are named by prefixing the group name, e.g. group "Tax" gives SOURCE_Tax and
		// TARGET_Tax.
		this.folderSource = String.format("SOURCE_%s", groupName);
		this.folderTarget = String.format("TARGET_%s", groupName);
		// Existence is checked once here. With NOFOLLOW_LINKS, a symbolic link at that path counts
		// as present even if its target is missing.
		this.hasSource = Files.exists(Paths.get(deltaRootPath, "SourceConfigurationDefinitions", folderSource), LinkOption.NOFOLLOW_LINKS);
        this.hasTarget = Files.exists(Paths.get(deltaRootPath, "TargetConfigurationDefinitions", folderTarget), LinkOption.NOFOLLOW_LINKS);
		this.delta = delta;
	}

	@Override
	public ConfigurationItemGroup getSourceConfiguration(String key) {
	    String associatedFileName = getAssociatedFileName(key);
		return getSourceConfigurationByFileName(associatedFileName);	    
	}
	
	/**
     * Gets the source configuration by file name.
     *
     * @param fileName the file name
     * @return the source configuration by file name
     */
    public ConfigurationItemGroup getSourceConfigurationByFileName(String fileName) {
		// With no source folder every lookup returns null and nothing is cached.
		if (!hasSource) {
		    return null;
		}
		// load the source definition file once and cache it
		if (!fetchedSource.containsKey(fileName)) {
		    // Example path: <root>/SourceConfigurationDefinitions/SOURCE_Tax/file1.yml for file
		    // name "file1".
		    fetchedSource.put(fileName, UtilityMethods.loadConfigDefinition(Paths.get(getDeltaRootPath(), "SourceConfigurationDefinitions", folderSource, String.format("%s.yml", fileName)).toString()));
		}
		return fetchedSource.get(fileName);
	}

	@Override
	public ConfigurationItemGroup getTargetConfiguration(String key) {
	    String associatedFileName = getAssociatedFileName(key);
		return getTargetConfigurationByFileName(associatedFileName);
	}
	
	/**
     * Gets the target configuration by file name.
     *
     * @param fileName the file name
     * @return the target configuration by file name
     */
    public ConfigurationItemGroup getTargetConfigurationByFileName(String fileName) {
	    if (!hasTarget) {
	        return null;
	    }	    
	    if (!fetchedTarget.containsKey(fileName)) {	        
	        fetchedTarget.put(fileName, UtilityMethods.loadConfigDefinition(Paths.get(getDeltaRootPath(), "TargetConfigurationDefinitions", folderTarget, String.format("%s.yml", fileName)).toString()));
	    }
	    return fetchedTarget.get(fileName);
    }
	
	private String getAssociatedFileName(String key) {
	    // The key must be present in the delta given to the constructor; a null delta or an
	    // unknown key throws NullPointerException.
	    return delta.get(key).getFileName();
	}
	
	@Override
	public void reset() {
		// Only the caches are cleared; the folder existence flags keep their construction-time
		// values.
		if (fetchedSource != null) {
			fetchedSource.clear();
		}
		if (fetchedTarget != null) {
			fetchedTarget.clear();
		}
	}

}
