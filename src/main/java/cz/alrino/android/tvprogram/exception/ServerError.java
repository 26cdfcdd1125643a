/*
 * ServerApiError built from a Response, adding nothing but its type.
 */
package cz.alrino.android.tvprogram.exception;

import okhttp3.Response;

public class ServerError extends ServerApiError {

    public ServerError(Response response) {
        super(response);
    }

}
