/*
 * Answers which features, tables, views, packages and operations the loaded license grants on this
 * machine. Each LicenseQuery captures LicenseData.getInstance() once when it is built; when that
 * is null, every check reports disabled and the filters exclude everything. isFeatureEnabled is
 * the gate used throughout: the feature must be listed in the license and this device's hardware
 * address must be registered. asFeature returns a FeatureAccess whose filters each build their own
 * LicenseQuery and split a caller's list into inclusion and exclusion.
 */
package com.ec.upgrade.licensing;

import java.util.List;

public final class LicenseQuery {

	public static interface AsFeature {
		ToolFeature getCurrentFeature();
		LicenseQuery.Filter operations();
		LicenseQuery.Filter tables();
		LicenseQuery.Filter views();
		LicenseQuery.Filter packages();
	}

	/**
	 * Names the license accepts go to inclusion and the rest go to exclusion, in input order; the
	 * getters return the live lists.
	 */
	public static final class FilterResult {
		private java.util.List<String> inclusion = new java.util.ArrayList<String>();
		private java.util.List<String> exclusion = new java.util.ArrayList<String>();

		public FilterResult() {
		}

		public final List<String> getInclusion() {
			return this.inclusion;
		}

		public final List<String> getExclusion() {
			return this.exclusion;
		}

		/**
		 * A null input gives an empty result rather than an exception.
		 */
		static LicenseQuery.FilterResult allExcluded(List<String> input) {
			LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
			if (input != null) {
				res.exclusion.addAll(input);
			}

			return res;
		}

		static LicenseQuery.FilterResult allIncluded(List<String> input) {
			LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
			if (input != null) {
				res.inclusion.addAll(input);
			}

			return res;
		}
	}

	public static interface Filter {
		LicenseQuery.FilterResult apply(java.util.List<String> options);
	}

	private LicenseData license = LicenseData.getInstance();

	/**
	 * Returns true if the given feature will operate on the device, otherwise, it will return false.
	 * License file and device registration must be valid for any tools hosted in the requester.
	 */
	public final boolean isFeatureEnabled(ToolFeature feature) {
		// Both conditions apply, so a feature granted on an unregistered device is off.
		if (this.license != null && this.license.getFeatures().contains(feature)) {
			return this.license.isDeviceLicensed();
		} else {
			return false;
		}
	}

	/**
	 * Qualifies a feature that requires data filtering (such as the allowed tables, views, packages or
	 * operations).
	 * @param feature feature semantics are important, as they indicate the filter that needs to be applied.
	 * @return AsFeature giving access to the filters for the feature.
	 */
	public final AsFeature asFeature(ToolFeature feature) {
		return new FeatureAccess(feature);
	}

	public final boolean isUpgradeModeEnabled() {
		// The result is true when either UPGD_CREATE or UPGD_DEPLOY is enabled.
		if (!this.isFeatureEnabled(ToolFeature.UPGD_CREATE)) {
			if (!this.isFeatureEnabled(ToolFeature.UPGD_DEPLOY)) {
				return false;
			}
		}
		
		return true;
	}
	
	
	public final boolean isConfigurationModeEnabled() {
		// The same either-or rule applies to CMT_CREATE and CMT_DEPLOY.
		if (!this.isFeatureEnabled(ToolFeature.CMT_CREATE)) {
			if (!this.isFeatureEnabled(ToolFeature.CMT_DEPLOY)) {
				return false;
			}
		}
		
		return true;
	}
	
	public final boolean isUpgradeCreateEnabled() {
		// The result is true only when UPGD_CREATE is granted and the device is registered.
		if(this.isFeatureEnabled(ToolFeature.UPGD_CREATE)) {
			return this.license.isDeviceLicensed();
		}
		return false;
	}
	
	public final String getLicenseOwnerInfo() {
		// An empty string is returned when no license was loaded.
		return this.license != null ? this.license.getLicenseOwnerInfo() : "";
	}
	
	public final String getOutputFormat() {
		return this.license != null ? this.license.getOutputFormat() : "";
	}
	
	
	/**
	 * Carries the feature into each filter, and every call creates a new filter.
	 */
	static final class FeatureAccess implements AsFeature {
		private ToolFeature feature = null;

		FeatureAccess(ToolFeature feature) {
			this.feature = feature;
		}

		@Override
		public final ToolFeature getCurrentFeature() {
			return this.feature;
		}

		@Override
		public final Filter operations() {
			return new LicenseQuery.OperationsFilter(this.feature);
		}

		@Override
		public final Filter tables() {
			return new LicenseQuery.TablesFilter(this.feature);
		}

		@Override
		public final Filter views() {
			return new LicenseQuery.ViewsFilter(this.feature);
		}

		@Override
		public final Filter packages() {
			return new LicenseQuery.PackagesFilter(this.feature);
		}
	}

	static final class TablesFilter implements Filter {

		private ToolFeature feature = null;
		/**
		 * Each filter has its own query, which loads through the same LicenseData singleton.
		 */
		private LicenseQuery query = new LicenseQuery();

		TablesFilter(ToolFeature feature) {
			this.feature = feature;
		}

		@Override
		public FilterResult apply(List<String> tableSet) {
			// A true isFeatureEnabled implies query.license is non-null, and the dereference below
			// relies on this check.
			if (this.feature != null && this.query.isFeatureEnabled(this.feature)) {
				LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
				// Only CMT_CREATE filters item by item; any other enabled feature includes the
				// whole list. For example, with TABLES "ORD*", CMT_CREATE splits [ORDERS, USERS]
				// into inclusion [ORDERS] and exclusion [USERS], while UPGD_CREATE includes both.
				if (this.feature == ToolFeature.CMT_CREATE) {
					for (String t: tableSet) {
						if (this.query.license.isTableAllowed(t)) {
							res.inclusion.add(t);
						} else {
							res.exclusion.add(t);
						}
					}
					return res;
				} else {
					return LicenseQuery.FilterResult.allIncluded(tableSet);
				}
			} else {
				return LicenseQuery.FilterResult.allExcluded(tableSet);
			}
		}
	}

	static final class ViewsFilter implements Filter {

		private ToolFeature feature = null;
		private LicenseQuery query = new LicenseQuery();

		ViewsFilter(ToolFeature feature) {
			this.feature = feature;
		}

		@Override
		public FilterResult apply(List<String> viewSet) {
			if (this.feature != null && this.query.isFeatureEnabled(this.feature)) {
				LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
				// The same rule as TablesFilter applies, using the VIEWS entries.
				if (this.feature == ToolFeature.CMT_CREATE) {
					for (String s: viewSet) {
						if (this.query.license.isViewAllowed(s)) {
							res.inclusion.add(s);
						} else {
							res.exclusion.add(s);
						}
					}
					return res;
				} else {
					return LicenseQuery.FilterResult.allIncluded(viewSet);
				}
			} else {
				return LicenseQuery.FilterResult.allExcluded(viewSet);
			}
		}

	}

	static final class PackagesFilter implements Filter {

		private ToolFeature feature = null;
		private LicenseQuery query = new LicenseQuery();

		PackagesFilter(ToolFeature feature) {
			this.feature = feature;
		}

		@Override
		public FilterResult apply(List<String> packageSet) {
			if (this.feature != null && this.query.isFeatureEnabled(this.feature)) {
				LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
				// The same rule applies, using the PACKAGES entries.
				if (this.feature == ToolFeature.CMT_CREATE) {
					for (String s: packageSet) {
						if (this.query.license.isPackageAllowed(s)) {
							res.inclusion.add(s);
						} else {
							res.exclusion.add(s);
						}
					}
					return res;
				} else {
					return LicenseQuery.FilterResult.allIncluded(packageSet);
				}
			} else {
				return LicenseQuery.FilterResult.allExcluded(packageSet);
			}
		}

	}
	
	static final class OperationsFilter implements Filter {
		private ToolFeature feature = null;
		private LicenseQuery query = new LicenseQuery();

		OperationsFilter(ToolFeature feature) {
			this.feature = feature;
		}

		@Override
		public FilterResult apply(List<String> operations) {
			LicenseQuery.FilterResult res = new LicenseQuery.FilterResult();
			// Null or empty input returns an empty result before the license is consulted.
			if (operations != null && !operations.isEmpty()) {
				// Unlike the other filters, every enabled feature checks each operation with
				// isOperationAllowed.
				if (this.feature != null && this.query.isFeatureEnabled(this.feature)) {
					for (String o: operations) {
						if (this.query.license.isOperationAllowed(o)) {
							res.inclusion.add(o);
						} else {
							res.exclusion.add(o);
						}
					}
					return res;
				} else {
					return LicenseQuery.FilterResult.allExcluded(operations);
				}
			}

			return res;
		}
	}

}
