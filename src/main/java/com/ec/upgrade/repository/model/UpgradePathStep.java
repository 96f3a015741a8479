package com.ec.upgrade.repository.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Software upgrade path step representation
 * 
 * 
 */
public final class UpgradePathStep implements ScriptContentProducer {

    /**
     * Step number
     */
    private int stepNumber = -1;

    /**
     * Sequence number
     */
    private int sequenceNumber = -1;

    /**
     * Code reference path
     */
    private String codeReferencePath = null;

    /**
     * Module code
     */
    private String moduleCode = null;

    /**
     * Line separator
     */
    final public static String EOL = System.getProperty("line.separator");

    /**
     * Initializes an instance of {@linkplain UpgradePathStep}
     * 
     * @param stepNumber
     *            - Step number
     * @param sequenceNumber
     *            - Sequence number
     */
    private UpgradePathStep(final int stepNumber, final int sequenceNumber) {
        super();

        // Zero is allowed for both numbers and negatives are refused, so the -1 field defaults
        // never survive on a built step.
        if (stepNumber < 0) {
            throw new IllegalArgumentException("Provide valid step number");
        }

        if (sequenceNumber < 0) {
            throw new IllegalArgumentException("Provide valid sequence number");
        }

        this.stepNumber = stepNumber;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Builds an instance of {@linkplain UpgradePathStep}
     * 
     * @param stepNumber
     *            - Step number
     * @param sequenceNumber
     *            - Sequence number
     * @return valid instance upgrade path step instance
     */
    public static UpgradePathStep buildUpgradePathStep(final int stepNumber, final int sequenceNumber) {
        return new UpgradePathStep(stepNumber, sequenceNumber);
    }

    /**
     * Returns step number
     * 
     * @return the stepNumber
     */
    public int getStepNumber() {
        return stepNumber;
    }

    /**
     * @return the sequenceNumber
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Returns code reference path
     * 
     * @return code reference path value
     */
    public String getCodeReferencePath() {
        return codeReferencePath;
    }

    /**
     * Sets code reference path value
     * 
     * @param value
     *            - Code reference path value
     */
    public void setCodeReferencePath(String value) {
        this.codeReferencePath = value;
    }

    /**
     * To check whether the given code reference path valid or not.
     * 
     * @return true value represents valid code reference path otherwise
     *         invalid.
     */
    public boolean isStepCodeReferenceValid() {
        // Null, empty and whitespace-only paths all count as invalid.
        return !StringUtils.isBlank(this.codeReferencePath);
    }

    /**
     * Returns module code.
     * 
     * @return module code
     */
    public String getModuleCode() {
        return moduleCode;
    }

    /**
     * Sets module code.
     * 
     * @param moduleCode
     *            the moduleCode to set
     */
    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ScriptContentProducer#produceScriptContent()
     */
    @Override
    public StringBuilder produceScriptContent() {
        // A new builder on each call, so the caller may append to it freely.
        final StringBuilder sb = new StringBuilder();

        // An invalid code reference path yields empty content
        if (this.isStepCodeReferenceValid()) {
            // A valid step emits two lines: an echo of the script name, then its run command, both
            // with a .\ prefix. Example: "scripts\a.sql" gives PROMPT RUNNING SCRIPT
            // .\scripts\a.sql and @.\scripts\a.sql.
            sb.append(String.format("PROMPT RUNNING SCRIPT  .\\%s%s", this.codeReferencePath, UpgradePathStep.EOL));
            sb.append(String.format("@.\\%s%s", this.codeReferencePath, UpgradePathStep.EOL));
        }

        return sb;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("UpgradePathStep [Module =%s, Step Number=%s, Sequence Number=%s, Code Reference Path=%s]",
                this.moduleCode, this.stepNumber, this.sequenceNumber, this.codeReferencePath);
    }
}
