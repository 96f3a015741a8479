/*
 * Holds six yes/no flags saying whether generated packages, synchronisation and several kinds of
 * triggers are enabled in a target database. EcCodeGenPackageStatusProvider creates one and sets
 * the flags from a query row. The object has no behaviour beyond getters, setters and a text form,
 * so callers only read flags after the provider has filled them.
 */
package com.ec.upgrade.ecconfig;

/**
 * Contains the status of Generated Packages and Triggers
 *
 */
public class EcCodeGenPackageStatus {

    /**
     * Every flag starts false, so a status the provider returns without having read any row
     * reports everything as disabled.
     */
    private boolean basicIUTriggersEnabled = false;
    private boolean createPINCTriggersEnabled = false;
    private boolean generatePackagesEnabled = false;
    private boolean journalTriggersEnabled = false;
    private boolean iurTriggersEnabled = false;
    private boolean synchroniseEnabled = false;

    public boolean isBasicIUTriggersEnabled() {
        return basicIUTriggersEnabled;
    }

    public void setBasicIUTriggersEnabled(boolean basicIUTriggersEnabled) {
        this.basicIUTriggersEnabled = basicIUTriggersEnabled;
    }

    public boolean isCreatePINCTriggersEnabled() {
        return createPINCTriggersEnabled;
    }

    public void setCreatePINCTriggersEnabled(boolean createPINCTriggersEnabled) {
        this.createPINCTriggersEnabled = createPINCTriggersEnabled;
    }

    public boolean isGeneratePackagesEnabled() {
        return generatePackagesEnabled;
    }

    public void setGeneratePackagesEnabled(boolean generatePackagesEnabled) {
        this.generatePackagesEnabled = generatePackagesEnabled;
    }

    public boolean isJournalTriggersEnabled() {
        return journalTriggersEnabled;
    }

    public void setJournalTriggersEnabled(boolean journalTriggersEnabled) {
        this.journalTriggersEnabled = journalTriggersEnabled;
    }

    public boolean isIurTriggersEnabled() {
        return iurTriggersEnabled;
    }

    public void setIurTriggersEnabled(boolean iurTriggersEnabled) {
        this.iurTriggersEnabled = iurTriggersEnabled;
    }

    public boolean isSynchroniseEnabled() {
        return synchroniseEnabled;
    }

    public void setSynchroniseEnabled(boolean synchroniseEnabled) {
        this.synchroniseEnabled = synchroniseEnabled;
    }

    /**
     * Each primitive flag is boxed with Boolean.valueOf so it can be passed to String.format and
     * printed by its %s placeholder as true or false.
     */
    @Override
    public String toString() {
        return String.format(
                        "EcCodeGenPackageStatus [basicIUTriggersEnabled=%s, createPINCTriggersEnabled=%s, generatePackagesEnabled=%s, journalTriggersEnabled=%s, iurTriggersEnabled=%s]",
                        Boolean.valueOf(basicIUTriggersEnabled),
                        Boolean.valueOf(createPINCTriggersEnabled),
                        Boolean.valueOf(generatePackagesEnabled),
                        Boolean.valueOf(journalTriggersEnabled),
                        Boolean.valueOf(iurTriggersEnabled));
    }

}
