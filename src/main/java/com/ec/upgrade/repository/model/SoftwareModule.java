package com.ec.upgrade.repository.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Software module representation
 * 
 * 
 */
public final class SoftwareModule {

    /**
     * Module code
     */
    private String code = null;

    /**
     * Module name
     */
    private String name = null;

    /**
     * Installation order number
     */
    private int order = -1;

    /**
     * Software module description
     */
    private String description = null;

    /**
     * Initializes an instance of {@linkplain SoftwareModule}
     * 
     * @param code
     *            - Module code
     * @param name
     *            - Module name
     * @param order
     *            - Installation order
     */
    private SoftwareModule(final String code, final String name, final int order) {
        // Checked in the order name, code, order. Order must be at least 1, so the -1 field
        // default never survives on a built module.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(
                "Provide name of software module");
        }

        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException(
                "Provide code of software module");
        }

        if (order <= 0) {
            throw new IllegalArgumentException(
                "Provide order of installation");
        }

        this.name = name;
        this.code = code;
        this.order = order;
    }

    /**
     * Builds an instance of {@linkplain SoftwareModule}
     * 
     * @param code
     *            - Module code
     * @param name
     *            - Module name
     * @param order
     *            - Installation order
     * @return an instance of software module
     */
    public static SoftwareModule buildSoftwareModule(final String code,
        final String name, final int order) {
        return new SoftwareModule(code, name, order);
    }

    /**
     * Returns software module code
     * 
     * @return code of software module
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Returns software module name
     * 
     * @return name of software module
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns installation order number
     * 
     * @return installation order number
     */
    public int getOrder() {
        return this.order;
    }

    /**
     * Returns software module description
     * 
     * @return software module description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Set software module description
     * 
     * @param desc
     *            - software module description
     */
    public void setDescription(final String desc) {
        this.description = desc;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String
            .format("Software Module [Code=%s, Name=%s, Order=%s]",
                this.code,
                this.name,
                this.order);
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
        // The code is never blank after construction, so upperCase cannot return null here. Only
        // the code is hashed, in line with case-insensitive equals.
        result = prime * result + StringUtils.upperCase(code).hashCode();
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
        if (!(obj instanceof SoftwareModule))
            return false;

        final SoftwareModule other = (SoftwareModule) obj;
        // "core" and "CORE" are the same module whatever their name, order or description.
        return StringUtils.equalsIgnoreCase(code, other.code);
    }

}
