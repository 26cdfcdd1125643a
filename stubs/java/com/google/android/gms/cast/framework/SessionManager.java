// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: the current session and
// its listeners.
package com.google.android.gms.cast.framework;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * This manager calls only the starting, started, ending and ended callbacks, and only when the
 * local route is selected or unselected; it ignores the session class given with a listener, which
 * the real manager filters by.
 */
public class SessionManager {
	private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
	private CastSession currentSession;
	private int lastSessionId;

	@Nullable
	public CastSession getCurrentCastSession() {
		return currentSession;
	}

	@SuppressWarnings("unchecked")
	public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
	}

	public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		listeners.remove(listener);
	}

	void startSession(String routeId) {
		final CastSession session = new CastSession(routeId + "-" + (++lastSessionId));
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
		currentSession = session;
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, session.getSessionId());
	}

	void endSession() {
		final CastSession session = currentSession;
		if (session == null) return;
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
		session.getRemoteMediaClient().stop();
		currentSession = null;
		for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
	}
}
