package com.ec.upgrade.repository.model;

/**
 * Upgrade path representation
 * 
 * 
 */
public final class UpgradePath {

    /**
     * From release
     */
    private SoftwareRelease fromRelease = null;

    /**
     * To release
     */
    private SoftwareRelease toRelease = null;

    /**
     * Initializes an instance of {@linkplain UpgradePath}
     * 
     * @param from
     *            - From release
     * @param to
     *            - To release
     */
    private UpgradePath(final SoftwareRelease from, final SoftwareRelease to) {
        // Both releases are required and must differ. Release equality ignores case, so a path
        // from "R1" to "r1" is refused.
        super();

        if (from == null) {
            throw new IllegalArgumentException("Provide from release");
        }

        if (to == null) {
            throw new IllegalArgumentException("Provide to release");
        }

        if (from.equals(to)) {
            throw new IllegalArgumentException("From and to release are identical");
        }

        this.fromRelease = from;
        this.toRelease = to;
    }

    /**
     * Builds an instance of {@linkplain UpgradePath}
     * 
     * @param from
     *            - From release
     * @param to
     *            - To release
     * @return an instance of upgrade path
     */
    public static UpgradePath buildUpgradePath(final SoftwareRelease from,
        final SoftwareRelease to) {
        return new UpgradePath(from, to);
    }

    /**
     * Returns from release.
     * 
     * @return from release
     */
    public SoftwareRelease getFromRelease() {
        return this.fromRelease;
    }

    /**
     * Returns to release
     * 
     * @return to release
     */
    public SoftwareRelease getToRelease() {
        return this.toRelease;
    }

    /**
     * Returns from release name.
     * 
     * @return from release name.
     */
    public String getFromReleaseName() {
        // Both releases are never null after construction, so these getters cannot throw.
        return this.fromRelease.getName();
    }

    /**
     * Returns to release name.
     * 
     * @return to release name.
     */
    public String getToReleaseName() {
        return this.toRelease.getName();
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
        // Direction matters: from and to are combined in order, so A→B and B→A are different paths
        // with different hashes.
        result = prime * result + fromRelease.hashCode();
        result = prime * result + toRelease.hashCode();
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
        if (!(obj instanceof UpgradePath))
            return false;

        final UpgradePath other = (UpgradePath) obj;

        if (fromRelease.equals(other.fromRelease)
                && this.toRelease.equals(other.toRelease))
            return true;

        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("UpgradePath [From=%s, To=%s]", fromRelease, toRelease);
    }
}
