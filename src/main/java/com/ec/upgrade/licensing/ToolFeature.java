/*
 * Lists the features a license grants; the UPGD pair gates upgrade mode and the CMT pair gates
 * configuration mode.
 */
package com.ec.upgrade.licensing;

/**
 * Determines entitlement to a specific tool mode and feature.
 */
public enum ToolFeature {
	UPGD_CREATE,
	UPGD_DEPLOY,
	CMT_CREATE,
	CMT_DEPLOY
}
