/*
 * ServerApiError subtype for a Response, distinguished only by type.
 */
package cz.alrino.android.tvprogram.exception;

import okhttp3.Response;

public class GoneException extends ServerApiError {

    public GoneException(Response response) {
        super(response);
    }

}
