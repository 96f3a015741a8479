package com.ec.upgrade.repository.model;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Software release representation
 * 
 * 
 */
public final class SoftwareRelease {

    /**
     * Software release name
     */
    private String name = null;

    /**
     * Release date
     */
    private Date releasedOn = null;

    /**
     * Initializes an instance of {@linkplain SoftwareRelease}
     * 
     * @param name
     *            - Release name
     * @param on
     *            - Release date
     */
    private SoftwareRelease(final String name, final Date on) {
        super();

        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Provide release name");
        }

        // The date must be set and not after the current time when the release is built. A date
        // equal to now passes, because after is strict.
        if (on == null || on.after(new Date())) {
            throw new IllegalArgumentException(
                "Provide appropriate release date. The release date can not be in future.");
        }

        this.name = name;
        this.releasedOn = on;
    }

    /**
     * Initialize an instance of {@linkplain SoftwareRelease}
     * 
     * @param name
     *            - Software release name
     * @param on
     *            - Given software release date
     * @return {@linkplain SoftwareRelease}
     */
    public static SoftwareRelease buildSoftwareRelease(String name, Date on) {
        return new SoftwareRelease(name, on);
    }

    /**
     * Returns software release name
     * 
     * @return name of software release
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns release date
     * 
     * @return software release date
     */
    public Date getReleasedOn() {
        return this.releasedOn;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("SoftwareRelease [Name=%s, Released On=%s]",
            this.name,
            this.releasedOn);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the upper-cased name is hashed and the date is ignored, in line with equals.
        result = prime * result + ((name == null) ? 0
                : StringUtils.upperCase(name).hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SoftwareRelease))
            return false;

        SoftwareRelease other = (SoftwareRelease) obj;
        // Releases with the same name in any case are equal whatever their dates. Sets and maps,
        // such as those in the path finder, treat them as one release.
        return StringUtils.equalsIgnoreCase(name, other.name);
    }

}
