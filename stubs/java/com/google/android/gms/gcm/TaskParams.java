// Stand-in for play-services-gcm's com.google.android.gms.gcm.TaskParams (not served by any
// registry): the tag of the task GcmTaskService.onRunTask runs.
package com.google.android.gms.gcm;

public class TaskParams {
	private final String mTag;

	public TaskParams(String tag) {
		mTag = tag;
	}

	@Override
	public String toString() {
		return "TaskParams{tag=" + mTag + "}";
	}
}
