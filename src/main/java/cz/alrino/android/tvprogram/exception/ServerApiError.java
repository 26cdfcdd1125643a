package cz.alrino.android.tvprogram.exception;

import cz.alrino.android.smartexecutor.exception.ApiException;

import okhttp3.Response;

/** Throw when problem is at the server API side */
public class ServerApiError extends ApiException {

    private final Response mResponse;

    public ServerApiError(Response response) {
        // A null response is allowed. The message then ends in N/A, getErrorMessage returns null
        // and getErrorCode returns -1.
        super("Server error code: " + (response != null ? response.code() + " - " + response.message() : " N/A"));
        mResponse = response;
    }

    public ServerApiError(Exception cause) {
        super(cause);
        mResponse = null;
    }

    public Response getResponse() {
        return mResponse;
    }

    /** @return readable error message */
    public String getErrorMessage() {
        return mResponse != null ? mResponse.message() : null;
    }

    /** @return error code or -1 */
    public int getErrorCode() {
        return mResponse != null ? mResponse.code() : -1;
    }

}
