/*
 * Sends API requests either through a queue built with an in-memory cache or directly via
 * Request.execute, and turns a finished Response into listener callbacks. processResponse acts
 * only when the listener allows delivery. An OK response stores the response on the listener and
 * then calls onApiCallResponse. Any other response goes to processErrorInternal, which attaches
 * the default error listener, lets the subclass's processError report the error, and then calls
 * onFail. onFinish runs after either path, including when delivery threw.
 */
package cz.alrino.android.smartexecutor;

import android.content.Context;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.smartexecutor.impl.MemoryCache;
import cz.alrino.android.smartexecutor.impl.RequestQueue;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;
import cz.alrino.android.tvprogram.R;

import eu.inmite.android.fw.interfaces.IService;

public abstract class AbstractApiService implements IService {

	/**
	 * Package-visible so the subclass can resolve string resources for error messages.
	 */
	Context mContext;
	private final RequestQueue mQueue;
	private final MemoryCache mMemoryCache;

	CallApiErrorListener mDefaultErrorListener;

	public AbstractApiService( Context ctx )
	{
		mContext = ctx;
		// The cache must be created before the queue, because the queue's constructor receives it
		// along with this service.
		mMemoryCache = new MemoryCache();
		mQueue = new RequestQueue( this, mMemoryCache );
	}

	/**
	 * Returns immediately after queuing, without waiting for a result. The returned key is the
	 * request's cache key, which lets the caller identify this call later.
	 */
	public <T, P> String callApi( Request<T, P> request, CallApiListener<T, P> listener ) {
		DebugLog.d( "ApiService.callApi(" + request.getCacheKey() + ") - CALL" );
		String cacheKey = request.getCacheKey();
		mQueue.add( request, listener );
		return cacheKey;
	}

	/**
	 * Runs the request on the calling thread and throws any failure to the caller, with no
	 * listener callbacks.
	 */
	public <T, P> Response<T> callApi( Request<T, P> request ) throws Exception {
		DebugLog.d( "ApiService.callApi(" + request.getCacheKey() + ") - CALL SYNCHRONOUSLY" );
		return request.execute();
	}


	/**
	 * When the listener is null or refuses delivery, nothing is called at all, not even onFinish.
	 */
	public <T, P> void processResponse( Response<T> response, CallApiListener<T, P> listener, Request request )
	{
		if ( listener != null && listener.isDeliveryAllowed() ) {
			try {
				if ( response.isOK() ) {
					listener.setResponseObject( response );
					listener.onApiCallResponse( response.getResult() );
				}
				else {
					processErrorInternal( response, listener, request );
				}
			} catch ( Exception e ) {
				DebugLog.wtf( "API call processing response failed", e );
				listener.onApiCallConnectionError( new Error( mContext.getString( R.string.error_unknown ), e ) );
				listener.onFail( request, response );
			}
			// Guarded on its own, so an exception in onFinish is only logged and never leads to
			// onFail.
			try {
				listener.onFinish( request, response );
			} catch ( Exception e ) {
				DebugLog.wtf( "API call processing listener onFinish() failed", e );
			}
		}
	}

	protected void processErrorInternal( Response response, CallApiListener listener, Request request )
	{
		// This runs before processError so that the listener's error callbacks can forward to a
		// default. The listener keeps its own host listener if it already has one.
		listener.setDefaultErrorListener( mDefaultErrorListener );
		processError( request, response, listener );
		listener.onFail( request, response );
	}

	protected abstract void processError( Request request, Response response, CallApiListener listener );

	/**
	 * Interface of general error handler for ApiService
	 */
	public interface CallApiErrorListener {
		/**
		 * Called when non-ok response was received from API call (some ApiException)
		 *
		 * @param e
		 */
		public void onApiCallRequestError( ApiException e );

		/**
		 * Called when API call request have not reached the server (connection problems, abort etc.)
		 *
		 * @param error
		 */
		public void onApiCallConnectionError( Error error );
	}

	/**
	 * Container class for a user message and the exception that caused it
	 */
	public static class Error {
		CharSequence message;
		Throwable exception;

		/**
		 * The constructor is package-private, so only code in this package creates Error
		 * instances.
		 */
		Error( CharSequence message, Throwable exception ) {
			this.message = message;
			this.exception = exception;
		}

		public CharSequence getUserMessage() {
			return message;
		}
	}
}
