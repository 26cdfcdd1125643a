/*
 * Maps a failed Response's exception to user-facing text and to one of the listener's two error
 * callbacks. processError first builds a localized message with getLocalisedErrorMessage and then
 * branches on the exception type. IOException, a ServerApiError that is a ServerError or
 * ForceUpdateRequiredException, and any unrecognized throwable are wrapped in an Error and sent to
 * onApiCallConnectionError. Other ServerApiError and ApiException instances get the message stored
 * as their user message and go to onApiCallRequestError. The message is chosen from string
 * resources by exception type, HTTP status code, network availability and sign-in method.
 */
package cz.alrino.android.smartexecutor;

import android.content.Context;
import android.text.TextUtils;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.smartexecutor.exception.ParseException;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.exception.ForceUpdateRequiredException;
import cz.alrino.android.tvprogram.exception.GoneException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.ServerError;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.NetworkService;

import java.io.IOException;

public class ApiService extends AbstractApiService {

    public ApiService(final Context ctx) {
        super(ctx);
    }

    @Override
    protected void processError(final Request request, final Response response, final CallApiListener listener) {
        final Throwable exception = response.getException();
        final String requestName = request.getClass().getSimpleName();
        // The message is computed before the null-listener checks, so its logging and service
        // lookups happen even when there is no listener.
        final CharSequence message = getLocalisedErrorMessage(exception);
        if (exception instanceof IOException) {
            // connection/network error
            DebugLog.e("API Call " + requestName + " failed because of connection problem: " + exception.toString());
            if (listener != null) {
                listener.onApiCallConnectionError(new Error(message, exception));
            }
        } else if (exception instanceof ServerApiError) {
            final ServerApiError apiException = (ServerApiError) exception;
            DebugLog.wtf("API call: " + requestName + " failed with " + exception.toString() + ", response code:" + apiException.getErrorCode() + ", message: " + apiException.getErrorMessage());
            if (listener != null) {
                // Server failures and forced updates are reported as connection-level errors
                // rather than request errors.
                if (exception instanceof ServerError || exception instanceof ForceUpdateRequiredException) {
                    listener.onApiCallConnectionError(new Error(message, exception));
                } else {
                    apiException.setUserMessage(message);
                    listener.onApiCallRequestError(apiException);
                }
            }
        } else if (exception instanceof ApiException) {
            DebugLog.wtf("API call: " + requestName + " failed with " + exception.toString());
            if (listener != null) {
                final ApiException apiException = (ApiException) exception;
                apiException.setUserMessage(message);
                listener.onApiCallRequestError(apiException);
            }
        } else {
            DebugLog.wtf("API call: " + requestName + " failed because of " + exception, exception);
            if (listener != null) {
                listener.onApiCallConnectionError(new Error(message, exception));
            }
        }
    }


    public CharSequence getLocalisedErrorMessage(Throwable exception) {
        // An ApiException that already carries a non-empty user message keeps it. For example,
        // once processError has set a message, a later lookup for the same exception returns that
        // message unchanged.
        if (exception instanceof ApiException && !TextUtils.isEmpty(((ApiException) exception).getUserMessage())) {
            return ((ApiException) exception).getUserMessage();
        }
        String message;
        // When the device is online, the generic network text is followed by the exception's class
        // name, for example "...\n\n(SocketTimeoutException)". When offline, only the offline text
        // is used.
        if (exception instanceof IOException) {
            NetworkService networkService = SL.get(mContext, NetworkService.class);
            if (networkService.isConnectionAvailable()) {
                message = mContext.getString(R.string.error_network_error) + "\n\n(" + exception.getClass().getSimpleName() + ")";
            } else {
                message = mContext.getString(R.string.error_network_offline);
            }
        } else if (exception instanceof ForceUpdateRequiredException) {
            message = mContext.getString(R.string.error_app_outdated);
        } else if (exception instanceof GoneException) {
            message = mContext.getString(R.string.error_detail_gone);
        } else if (exception instanceof ParseException) {
            message = mContext.getString(R.string.error_server_unknown_response);
            // Logs the parse failure's cause rather than the wrapper exception.
            DebugLog.wtf("ApiService.getLocalisedErrorMessage() - ParseException", exception.getCause());
        } else if (exception instanceof ServerApiError) {
            // The error code is treated as an HTTP status. 503 means maintenance and 500 means
            // server error. 504 is handled like a network failure but without a class name. 401
            // depends on whether the user signed in only through Google. Any other code gets the
            // unknown-response text with the code appended, for example 418 gives "... (418)".
            ServerApiError apiError = ((ServerApiError) exception);
            if (apiError.getErrorCode() == 503) {
                message = mContext.getString(R.string.error_server_maintenance);
            } else if (apiError.getErrorCode() == 500) {
                message = mContext.getString(R.string.error_server_error);
            } else if (apiError.getErrorCode() == 504) {
                NetworkService networkService = SL.get(mContext, NetworkService.class);
                if (networkService.isConnectionAvailable()) {
                    message = mContext.getString(R.string.error_network_error);
                } else {
                    message = mContext.getString(R.string.error_network_offline);
                }
            } else if (apiError.getErrorCode() == 401) {
                Config config = SL.get(mContext, Config.class);

                if (config.isUserSignedInJustByGoogle()) {
                    message = mContext.getString(R.string.error_gauth_outdated_token);
                } else {
                    message = mContext.getString(R.string.error_logged_out);
                }
            } else {
                message = mContext.getString(R.string.error_server_unknown_response) + " (" + apiError.getErrorCode() + ")";
                DebugLog.wtf("ApiService.getLocalisedErrorMessage() - unknown api error: " + apiError.getErrorMessage(), exception);
            }
        } else {
            // Fallback for anything unrecognized: the generic unknown text plus the class name,
            // and the error is logged.
            message = mContext.getString(R.string.error_unknown) + "\n\n(" + exception.getClass().getSimpleName() + ")";
            DebugLog.wtf("ApiService.getLocalisedErrorMessage() - unknown error", exception);
        }
        return message;
    }
}
