/*
 * Callback for reporting a task's completion percentage and status text.
 */
package com.welsalia.fahrradwettbewerb.library.util;

public interface ProgressUpdateReceiver {
	void updateProgressInfo(float percentageCompleted);
	void setTaskInfoText(String infoText);
}
