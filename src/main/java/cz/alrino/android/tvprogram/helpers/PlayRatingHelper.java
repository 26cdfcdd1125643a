/*
 * Decides whether to show a rate-the-app hint on a screen and records the answer. The answer is
 * stored in Config under "postponeTimestamp": 0 if never asked, the time of the last postpone, or
 * -1 after the user chose to rate. setup shows the hint only if the user has not rated, has run
 * the app more often than the remote minimum, and more than 60 days have passed since the last
 * postpone. onStop logs the case where the hint was shown but ignored.
 */
package cz.alrino.android.tvprogram.helpers;

import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.AnswersLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.tvprogram.view.HintView;
import cz.alrino.android.util.IntentUtils;

import eu.inmite.android.fw.SL;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayRatingHelper {

	private final Config mConfig;
	private final RemoteConfig mRemoteConfig;
	private String mScreenName;

	/**
	 * Stays null until the hint is shown and is NOTHING while it is visible with no button
	 * pressed.
	 */
	private RateReaction mReaction = null;

	public enum RateReaction {
		RATE, POSTPONE, NOTHING
	}

	private static final long REPEAT_PERIOD_MS = TimeUnit.DAYS.toMillis(60);

	public PlayRatingHelper() {
		mConfig = SL.get(Config.class);
		mRemoteConfig = SL.get(RemoteConfig.class);
	}

	public PlayRatingHelper setup(String screenName, HintView vHint) {
		mScreenName = screenName;

        DebugLog.d(String.format(Locale.ENGLISH, "PlayRatingHelper.setup() - runs: %d, config runs: %d", mConfig.getRunCount(), mRemoteConfig.getMinimalRunCountForRatingHint()));
		// With the default 0, the time check passes on the first run, since the current time minus
		// 0 is far above 60 days.
		if (!doneAlready() && isFanUser() && isLongEnoughAfterLastAttempt()) {
			displayHint(vHint);
		}
		return this;
	}

	public void onStop() {
		// Logs only if the hint was shown and neither button was pressed; each such onStop logs
		// again.
		if (mReaction == RateReaction.NOTHING) {
			AnswersLog.rateApp(RateReaction.NOTHING, mScreenName);
		}
	}

	public boolean doneAlready() {
		return getLastTimePostpone() < 0;
	}


	private boolean isLongEnoughAfterLastAttempt() {
		return System.currentTimeMillis() - getLastTimePostpone() > REPEAT_PERIOD_MS;
	}

	/**
	 * @return -1 if done already or last time when postponed
	 */
	private long getLastTimePostpone() {
		return mConfig.getCustomValueLong("postponeTimestamp", 0L);
	}

	private boolean isFanUser() {
		// A remote minimum of 0 or less disables the hint. With a minimum of 5, it can appear from
		// the 6th run on.
		return mRemoteConfig.getMinimalRunCountForRatingHint() > 0
			&& mConfig.getRunCount() > mRemoteConfig.getMinimalRunCountForRatingHint();
	}


	private void displayHint(final HintView vHint) {
		mReaction = RateReaction.NOTHING;

		vHint.setMessage(R.string.rate_app_hint);
		vHint.setActionButtonText(R.string.rate_app_now);
		vHint.setDismissButtonText(R.string.rate_app_later);

		vHint.setEventListener(new HintView.EventListener() {
			@Override
			public void onDismissButtonClicked() {
				// The assignment inside the call sets the reaction before logging, so onStop no
				// longer logs NOTHING.
				AnswersLog.rateApp(mReaction = RateReaction.POSTPONE, mScreenName);
				SL.get(Config.class).setCustomValue("postponeTimestamp", System.currentTimeMillis());
			}

			@Override
			public void onActionButtonClicked() {
				mReaction = RateReaction.RATE;
				// Storing -1 makes doneAlready true, so the hint is never offered again.
				SL.get(Config.class).setCustomValue("postponeTimestamp", -1L);
				AnswersLog.rateApp(mReaction, mScreenName);
				IntentUtils.openPlayStore(vHint.getContext());
			}
		});

		vHint.setVisibility(View.VISIBLE);

		FirebaseAnalytics.getInstance(vHint.getContext()).logEvent("rating_app_display", null);
	}
}
