/*
 * ServerApiError built from an OkHttp Response, with only its distinct type added.
 */
package cz.alrino.android.tvprogram.exception;

import okhttp3.Response;

public class ForceUpdateRequiredException extends ServerApiError {

    public ForceUpdateRequiredException(Response response) {
        super(response);
    }

}
