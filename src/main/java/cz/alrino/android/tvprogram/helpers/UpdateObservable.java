/*
 * Sends update events (start, progress, completion, failure) to every observer registered through
 * android.database.Observable. Each notify method walks the inherited mObservers list while
 * holding its lock, so registration changes from other threads wait until the walk ends. Observers
 * run on the caller's thread.
 */
package cz.alrino.android.tvprogram.helpers;

import android.database.Observable;

/**
 * Helper for implementing the observable.
 *
 */
public class UpdateObservable extends Observable<UpdateObserver> {


    /**
     * Observers are called in the list's stored order.
     */
    public void notifyStarted() {
        synchronized(mObservers) {
            for (UpdateObserver observer : mObservers) {
                observer.onStart();
            }
        }
    }

    public void notifyProgress(int progress, Object currentModel) {
        synchronized(mObservers) {
            for (UpdateObserver observer : mObservers) {
                observer.onProgress(progress, currentModel);
            }
        }
    }

    public void notifyCompleted(Object finalModel) {
        synchronized(mObservers) {
            for (UpdateObserver observer : mObservers) {
                observer.onComplete(finalModel);
            }
        }
    }

    public void notifyFailure(String message, Throwable ex) {
        synchronized(mObservers) {
            for (UpdateObserver observer : mObservers) {
                observer.onFailure(message, ex);
            }
        }
    }
}
