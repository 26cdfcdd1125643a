package cz.alrino.android.tvprogram.exception;

/** Throw when problem occurs with syncing program list. */
public class MissingChannelException extends UpdateException {

    /**
     * Carries only a message; it can be caught as an UpdateException.
     */
    public MissingChannelException(String message) {
        super(message);
    }

}
