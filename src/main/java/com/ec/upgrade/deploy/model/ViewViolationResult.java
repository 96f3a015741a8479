package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Result for a single view. It holds at most one violation, so the group count below is always 0
 * or 1.
 */
public class ViewViolationResult {

    private String name;
    private ViolationType violationType = ViolationType.NONE;

    /**
     * Constructor.
     */
    public ViewViolationResult() {
        // The no-arg form skips the blank-name check and leaves the type at NONE. The setters do
        // not validate either, so only the two-arg constructor enforces the rules.
        name = null;
    }

    /**
     * Constructor.
     * 
     * @param name view name, must not be blank.
     * @param violationType not allowed for supply null.
     */
    public ViewViolationResult(final String name, final ViolationType violationType) {
        super();
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Provide view name");
        }
        if (violationType == null) {
            throw new IllegalArgumentException("Provide violation type");
        }
        this.name = name;
        this.violationType = violationType;
    }

    /**
     * @return view name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name view name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return violation type
     */
    public ViolationType getViolationType() {
        return violationType;
    }

    /**
     * @param violationType the violation type to set
     */
    public void setViolationType(final ViolationType violationType) {
        this.violationType = violationType;
    }

    /**
     * @return true if has a logical violation
     */
    private boolean hasViolation() {
        // NONE, OVERRIDE and INFO are not counted as violations.
        return (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR || violationType == ViolationType.WARN);
    }

    /**
     * @return number of violations in report
     */
    public int getNumberOfViolationsInGroup() {
        // The count is always 0 or 1 because this object holds a single view.
        int i = 0;
        if (hasViolation()) {
            i++;
        }
        return i;
    }
}
