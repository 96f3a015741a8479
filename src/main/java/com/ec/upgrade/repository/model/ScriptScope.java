package com.ec.upgrade.repository.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Script scope feature representation
 * 
 * 
 */
public final class ScriptScope {

    /**
     * Scope code
     */
    private String scopeCode = null;

    /**
     * Scope name
     */
    private String scopeName = null;

    /**
     * Scope description
     */
    private String scopeDescription = null;

    /**
     * Initializes an instance of {@linkplain ScriptScope}
     * 
     * @param code
     *            - Scope code
     * @param name
     *            - Scope name
     */
    private ScriptScope(final String code, final String name) {
        // Name is checked before code, so when both are blank the error names the scope name.
        // Description is optional and set afterwards.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Provide script scope name");
        }

        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("Provide script scope code");
        }

        this.scopeCode = code;
        this.scopeName = name;
    }

    /**
     * Builds an instance of {@linkplain ScriptScope}
     * 
     * @param code
     *            - Scope code
     * @param name
     *            - Scope name
     * @return an instance of script scope
     */
    public static ScriptScope buildScriptScope(final String code,
        final String name) {
        return new ScriptScope(code, name);
    }

    /**
     * Returns scope code
     * 
     * @return Scope code
     */
    public String getScopeCode() {
        return this.scopeCode;
    }

    /**
     * Returns scope name
     * 
     * @return Scope name
     */
    public String getScopeName() {
        return this.scopeName;
    }

    /**
     * @return the scopeDescription
     */
    public String getScopeDescription() {
        return scopeDescription;
    }

    /**
     * @param scopeDescription
     *            the scopeDescription to set
     */
    public void setScopeDescription(String scopeDescription) {
        this.scopeDescription = scopeDescription;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash uses only the upper-cased code, matching equals, which compares codes ignoring
        // case. Name and description play no part.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((scopeCode == null) ? 0 : StringUtils.upperCase(scopeCode)
                        .hashCode());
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
        if (!(obj instanceof ScriptScope))
            return false;

        final ScriptScope other = (ScriptScope) obj;
        // Scopes with codes such as "abc" and "ABC" are equal, and they also hash alike.
        return StringUtils.equalsIgnoreCase(scopeCode, other.scopeCode);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("ScriptScope [Code=%s, Name=%s]",
            this.scopeCode,
            this.scopeName);
    }
}
