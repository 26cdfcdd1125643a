/*
 * Receives the outcome of one API call and forwards error callbacks to a default error listener.
 * When its host activity or fragment implements CallApiErrorListener, the host becomes that
 * default; otherwise AbstractApiService may supply one through setDefaultErrorListener.
 * isDeliveryAllowed gates both the service's delivery and this forwarding, so callbacks are
 * dropped once a fragment is detached or an activity is finishing. Subclasses must implement
 * onApiCallResponse; the other callbacks do nothing unless overridden.
 */
package cz.alrino.android.smartexecutor;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;

public abstract class CallApiListener<T, P> {

    private Response<T> mResponseObject;
    /**
     * While false, delivery depends on the host's state. When true, isDeliveryAllowed always
     * returns true.
     */
    private boolean mDeliveryInBackground = false;
    private Object mActivityOrFragment;
    private AbstractApiService.CallApiErrorListener mDefaultErrorListener;

    /**
     * Without a host, isDeliveryAllowed always returns true.
     */
    protected CallApiListener() {
    }


    /**
     * Passing null behaves like the no-argument constructor.
     */
    protected CallApiListener(Object activityOrFragment) {
        mActivityOrFragment = activityOrFragment;
        if (activityOrFragment instanceof AbstractApiService.CallApiErrorListener) {
            mDefaultErrorListener = (AbstractApiService.CallApiErrorListener) activityOrFragment;
        }
    }

    /**
     * Set by AbstractApiService.processResponse only for OK responses, just before
     * onApiCallResponse. On error paths it is left unchanged.
     */
    void setResponseObject(Response<T> responseObject) {
        mResponseObject = responseObject;
    }

    /**
     * The full response of the call, set before onApiCallResponse.
     */
    protected Response<T> getResponseObject() {
        return mResponseObject;
    }

    void setDefaultErrorListener(AbstractApiService.CallApiErrorListener defaultErrorListener) {
        // do not override activity errorListener
        if (mDefaultErrorListener == null) {
            mDefaultErrorListener = defaultErrorListener;
        }
    }

    /**
     * Delivery is blocked only when background delivery is off and a host is set. In that case a
     * fragment must still be added, and an activity must not be finishing.
     */
    public boolean isDeliveryAllowed() {
        boolean isAllowed = true;
        if (!mDeliveryInBackground && mActivityOrFragment != null) {
            if (mActivityOrFragment instanceof Fragment) {
                Fragment fragment = (Fragment) mActivityOrFragment;
                if (!fragment.isAdded()) {
                    isAllowed = false;
                }
            } else if (mActivityOrFragment instanceof Activity) {
                Activity activity = ((Activity) mActivityOrFragment);
                if (activity.isFinishing()) {
                    isAllowed = false;
                }
            } else {
                // neither a fragment nor an activity: no delivery
                isAllowed = false;
            }
        }
        return isAllowed;
    }

    public void onApiCallRequestError(ApiException e) {
        // When there is no default listener, or delivery is blocked, the error is dropped
        // silently.
        if (mDefaultErrorListener != null && isDeliveryAllowed()) {
            mDefaultErrorListener.onApiCallRequestError(e);
        }
    }

    public void onApiCallConnectionError(AbstractApiService.Error error) {
        if (mDefaultErrorListener != null && isDeliveryAllowed()) {
            mDefaultErrorListener.onApiCallConnectionError(error);
        }
    }

    public void onProgressUpdate(P progress) {
    }


    public void onFinish(Request<T, P> request, Response<T> response) {
        // do nothing
    }

    public abstract void onApiCallResponse(T result);

    /**
     * Called after processError for a non-OK response, or after an exception while processing a
     * response.
     */
    public void onFail(Request<T, P> request, Response<T> response) {
        // do nothing
    }

}
