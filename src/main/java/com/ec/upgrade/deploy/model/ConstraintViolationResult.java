/*
 * Holds a named constraint check result and its severity, and orders results by name so they can
 * be sorted.
 */
package com.ec.upgrade.deploy.model;

import org.apache.commons.lang3.StringUtils;

public abstract class ConstraintViolationResult implements Comparable<ConstraintViolationResult> {
    private String name;
    private ViolationType violationType = ViolationType.NONE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Blank or null names are rejected, so a set name is always non-blank.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Provide constriant name");
        }
        this.name = name;
    }

    public ViolationType getViolationType() {
        return violationType;
    }

    public void setViolationType(ViolationType violationType) {
        if (violationType == null) {
            throw new IllegalArgumentException("Provide violation type on constriant");
        }
        this.violationType = violationType;
    }

    public boolean hasViolation() {
        // Only MAJOR, MINOR and WARN count as a violation; NONE and any other type return false.
        if (violationType != ViolationType.NONE) {
            if (violationType == ViolationType.MAJOR || violationType == ViolationType.MINOR || violationType == ViolationType.WARN) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("Constraint [Name=%s, Type=%s]", this.name, this.violationType);
    }

    @Override
    public int compareTo(ConstraintViolationResult o) {
        // Compares names as strings, which are case-sensitive; both results must have had setName
        // called first.
        return this.name.compareTo(o.getName());
    }
}
