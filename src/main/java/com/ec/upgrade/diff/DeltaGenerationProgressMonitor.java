/*
 * Receives a readable status message each time delta generation starts a step.
 */
package com.ec.upgrade.diff;

public interface DeltaGenerationProgressMonitor {
	void setTaskName(String taskName);
}
