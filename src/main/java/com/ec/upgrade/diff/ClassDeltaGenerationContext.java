/*
 * Holds the source and target class configuration maps for delta generation. The constructor
 * stores the references as given, so later changes to those maps show through the getters.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.Map;

public class ClassDeltaGenerationContext {
    private Map<String, ConfigurationItemGroup> source;
    private Map<String, ConfigurationItemGroup> target;

    public ClassDeltaGenerationContext(Map<String, ConfigurationItemGroup> source,
            Map<String, ConfigurationItemGroup> target) {
        this.source = source;
        this.target = target;
    }

    public Map<String, ConfigurationItemGroup> getSource() {
        return source;
    }

    public Map<String, ConfigurationItemGroup> getTarget() {
        return target;
    }
}
