package cz.alrino.android.tvprogram.helpers;

/**
 * Observer for observe of update/loading of objects
 */
public abstract class UpdateObserver {

    /**
     * Start update objects.
     */
    public void onStart() {}

    /**
     * Invoked on progress of the update.
     * @param percentage The current progress.
     * @param currentModel The current model object.
     */
    public void onProgress(int percentage, Object currentModel) {}

    /**
     * Invoke the successfully completed update.
     * @param finalModel Final model object.
     */
    public void onComplete(Object finalModel) {}

    /**
     * Invoke the failure.
     * @param message A failure message.
     * @param ex An exception.
     */
    public void onFailure(String message, Throwable ex) {}
}
