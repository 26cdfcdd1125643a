/*
 * Delivers the same update events as its parent, but posts each observer call through the
 * activity's runOnUiThread, one Runnable per observer. Start and progress are dropped when the
 * activity is null or finishing. Completion and failure are dropped only when the activity is
 * null. Exceptions raised while posting are logged with DebugLog.wtf instead of being passed to
 * the caller.
 */
package cz.alrino.android.tvprogram.helpers;

import android.app.Activity;

import cz.alrino.android.fw.DebugLog;

/**
 * Helper for implementing the observable, notifying observers on the UI thread.
 *
 */
public class UpdateObservableUI extends UpdateObservable {

    /**
     * The activity is only used to reach the UI thread. If it is null, nothing is delivered.
     */
    private Activity mActivity;

    public UpdateObservableUI(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void notifyStarted() {
        // nemusi se provadet
        if (mActivity != null && !mActivity.isFinishing()) {
            // When called on the UI thread, runOnUiThread runs the observer inline, so this catch
            // also covers exceptions thrown by observers.
            try {
                synchronized(mObservers) {
                    for (final UpdateObserver observer : mObservers) {
                        // The parameters are final so each Runnable can capture them. The lock
                        // only covers posting, and the observer usually runs later, after the lock
                        // is released.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                observer.onStart();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                DebugLog.wtf("UpdateObservableUI.notifyStarted() failed", e);
            }
        }
    }

    @Override
    public void notifyProgress(final int progress, final Object currentModel) {
        // nemusi se provadet
        if (mActivity != null && !mActivity.isFinishing()) {
            try {
                synchronized(mObservers) {
                    for (final UpdateObserver observer : mObservers) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                observer.onProgress(progress, currentModel);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                DebugLog.wtf("UpdateObservableUI.notifyProgress() failed", e);
            }
        }
    }

    @Override
    public void notifyCompleted(final Object finalModel) {
        // No isFinishing check here, so a final result is still posted to an activity that is
        // finishing.
        if (mActivity == null) {
            return;
        }
        try {
            synchronized(mObservers) {
                for (final UpdateObserver observer : mObservers) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            observer.onComplete(finalModel);
                        }
                    });
                }
            }
        } catch (Exception e) {
            DebugLog.wtf("UpdateObservableUI.notifyCompleted() failed", e);
        }
    }

    @Override
    public void notifyFailure(final String message, final Throwable ex) {
        // As with completion, failures reach observers of a finishing activity, and only a missing
        // activity suppresses them.
        if (mActivity == null) {
            return;
        }
        try {
            synchronized(mObservers) {
                for (final UpdateObserver observer : mObservers) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            observer.onFailure(message, ex);
                        }
                    });
                }
            }
        } catch (Exception e) {
            DebugLog.wtf("UpdateObservableUI.notifyFailure() failed", e);
        }
    }
}
