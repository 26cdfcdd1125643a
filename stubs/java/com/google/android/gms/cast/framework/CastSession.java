// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: a connection to the local
// cast device, which keeps the volume and mute the code sets.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
	private final String sessionId;
	private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
	private double volume = 1;
	private boolean mute;

	CastSession(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isConnected() {
		return true;
	}

	public RemoteMediaClient getRemoteMediaClient() {
		return remoteMediaClient;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = Math.max(0, Math.min(1, volume));
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
}
