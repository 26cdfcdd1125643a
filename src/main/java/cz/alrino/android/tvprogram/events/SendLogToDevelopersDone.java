package cz.alrino.android.tvprogram.events;

/**
 * Sending the log to developers has finished.
 */
public class SendLogToDevelopersDone implements IEvent {
    /**
     * True when sending the log finished successfully.
     */
    boolean mSuccess;

    public SendLogToDevelopersDone(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
