/*
 * ApiException for update failures. StatusInfoUpdater wraps XML parse errors in it, with the
 * SAXException kept as the cause.
 */
package cz.alrino.android.tvprogram.exception;

import cz.alrino.android.smartexecutor.exception.ApiException;

/** Throw when problem occurs with syncing program list. */
public class UpdateException extends ApiException {

    public UpdateException() {
    }

    /**
     * Keeps the original failure attached as the cause.
     */
    public UpdateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UpdateException(String message) {
        super(message);
    }

}
