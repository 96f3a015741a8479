/*
 * Holds the options for running deltas, which are install mode, running mode and whether missing
 * synonyms are created. Equality and hashing cover all three, so two configurations with the same
 * values are interchangeable as map keys.
 */
package com.ec.upgrade.deploy.model;

public class DeltaExecutionConfiguration {

    private boolean enableInstallMode;
    private ToolRunningMode runAsMode = ToolRunningMode.CMT;
    private boolean createMissingSynonyms;

    /**
     * With no arguments, install mode and synonym creation are both on and the mode is CMT.
     */
    public DeltaExecutionConfiguration() {
        this.enableInstallMode = true;
        this.runAsMode = ToolRunningMode.CMT;
        this.createMissingSynonyms = true;
    }

    /**
     * runAsMode is stored as given, including null, which hashCode and equals both handle.
     */
    public DeltaExecutionConfiguration(boolean enableInstallMode, ToolRunningMode runAsMode, boolean createMissingSynonyms) {
        this.enableInstallMode = enableInstallMode;
        this.runAsMode = runAsMode;
        this.createMissingSynonyms = createMissingSynonyms;
    }

    public boolean isEnableInstallMode() {
        return enableInstallMode;
    }

    public void setEnableInstallMode(boolean enableInstallMode) {
        this.enableInstallMode = enableInstallMode;
    }

    public ToolRunningMode getRunAsMode() {
        return runAsMode;
    }

    public void setRunAsMode(ToolRunningMode runAsMode) {
        this.runAsMode = runAsMode;
    }

    public boolean isCreateMissingSynonyms() {
        return createMissingSynonyms;
    }

    public void setCreateMissingSynonyms(boolean createMissingSynonyms) {
        this.createMissingSynonyms = createMissingSynonyms;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (createMissingSynonyms ? 1231 : 1237);
        result = prime * result + (enableInstallMode ? 1231 : 1237);
        result = prime * result + ((runAsMode == null) ? 0 : runAsMode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        DeltaExecutionConfiguration other = (DeltaExecutionConfiguration) obj;

        if (createMissingSynonyms != other.createMissingSynonyms) {
            return false;
        }

        if (enableInstallMode != other.enableInstallMode) {
            return false;
        }

        // Enum constants are singletons, so identity comparison is enough, and two nulls compare
        // equal.
        if (runAsMode != other.runAsMode) {
            return false;
        }

        return true;
    }
}
