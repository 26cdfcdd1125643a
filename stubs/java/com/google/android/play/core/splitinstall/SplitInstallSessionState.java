// Stand-in for Google Play's split delivery (com.google.android.play:core): one state of an
// install session.
package com.google.android.play.core.splitinstall;

import java.util.List;

/**
 * Unlike Play Core's class, this stub offers no resolutionIntent() or languages() accessor.
 */
public class SplitInstallSessionState {
	private final int sessionId, status, errorCode;
	private final long bytesDownloaded, totalBytesToDownload;
	private final List<String> moduleNames;

	SplitInstallSessionState(int sessionId, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, List<String> moduleNames) {
		this.sessionId = sessionId;
		this.status = status;
		this.errorCode = errorCode;
		this.bytesDownloaded = bytesDownloaded;
		this.totalBytesToDownload = totalBytesToDownload;
		this.moduleNames = moduleNames;
	}

	public int sessionId() { return sessionId; }

	public int status() { return status; }

	public int errorCode() { return errorCode; }

	public long bytesDownloaded() { return bytesDownloaded; }

	public long totalBytesToDownload() { return totalBytesToDownload; }

	public List<String> moduleNames() { return moduleNames; }
}
