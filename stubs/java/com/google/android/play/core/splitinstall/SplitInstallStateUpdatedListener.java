// Stand-in for Google Play's split delivery (com.google.android.play:core): hears install states.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
	void onStateUpdate(SplitInstallSessionState state);
}
