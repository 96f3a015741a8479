package com.ec.upgrade.ecconfig.model;

import org.apache.commons.lang3.StringUtils;

public class ECVersion {

	private String description;

	/**
	 * Private, so buildSourceECVersion is the only way in, and a null or blank description is
	 * always rejected.
	 */
	private ECVersion(final String description) {
		if (StringUtils.isBlank(description)) {
			throw new IllegalArgumentException("Provide description");
		}

		this.description = description;
	}

	/**
	 * Create an {@code ECVersion} instance from the specified {@code description}.
	 * 
	 * @param description the description for the corresponding software version
	 * @return a new {@code ECVersion} instance
	 * 
	 * @throws IllegalArgumentException When the {@code description} is null or blank
	 */
	public static ECVersion buildSourceECVersion(final String description) {

		return new ECVersion(description);
	}

	@Override
	public String toString() {
		return String.format("ECVersion [Description=%s]", description);
	}

	/**
	 * Upper-casing keeps the hash consistent with the case-insensitive equals: "v1" and "V1" are
	 * equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : StringUtils.upperCase(description).hashCode());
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

		if (!(obj instanceof ECVersion)) {
			return false;
		}

		final ECVersion other = (ECVersion) obj;
		return StringUtils.equalsIgnoreCase(description, other.description);
	}

	public String getDescription() {

		return description;
	}

}
