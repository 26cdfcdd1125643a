// Stand-in for Google Play's split delivery (com.google.android.play:core), an app-store service.
// This build packs every feature module into the one APK, so an install request needs no download:
// the requested modules count as installed from then on (kept in the app's preferences), and the
// listeners get the states a real install passes through (pending, downloading, downloaded,
// installing, installed) on the main thread. No confirmation is ever needed.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {
	final Context context;
	private final SharedPreferences prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
	private int lastSessionId;

	SplitInstallManager(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("split_install", Context.MODE_PRIVATE);
	}

	public Set<String> getInstalledModules() {
		return new HashSet<>(prefs.getStringSet("installed", new HashSet<>()));
	}

	public void registerListener(SplitInstallStateUpdatedListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SplitInstallStateUpdatedListener listener) {
		listeners.remove(listener);
	}

	public Task<Integer> startInstall(SplitInstallRequest request) {
		final int sessionId = ++lastSessionId;
		final List<String> modules = request.getModuleNames();
		final long size = Math.max(1, new File(context.getApplicationInfo().sourceDir == null ? "" : context.getApplicationInfo().sourceDir).length());
		final int[] states = {SplitInstallSessionStatus.PENDING, SplitInstallSessionStatus.DOWNLOADING, SplitInstallSessionStatus.DOWNLOADED,
				SplitInstallSessionStatus.INSTALLING, SplitInstallSessionStatus.INSTALLED};
		for (int status : states) {
			handler.post(() -> {
				if (status == SplitInstallSessionStatus.INSTALLED) {
					final Set<String> installed = getInstalledModules();
					installed.addAll(modules);
					prefs.edit().putStringSet("installed", installed).apply();
				}
				final long downloaded = status == SplitInstallSessionStatus.PENDING ? 0 : size;
				final SplitInstallSessionState state = new SplitInstallSessionState(sessionId, status, 0, downloaded, size, modules);
				for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
					listener.onStateUpdate(state);
				}
			});
		}
		return new Task<>(sessionId, null);
	}

	/** No install here asks for a confirmation, so there is no dialog to show. */
	public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode) throws IntentSender.SendIntentException {
		return false;
	}
}
