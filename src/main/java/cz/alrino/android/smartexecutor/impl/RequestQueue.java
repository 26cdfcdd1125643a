/*
 * Runs API requests in the background and merges callers of the same request. add looks up the
 * request's cache key in a shared map of in-flight items. It attaches the listener to an existing
 * item, or creates an item and starts a Task for it. Task checks the memory cache, otherwise
 * executes the request, forwards progress to the item's listeners and wraps any thrown Exception
 * or Error in a Response. When it finishes, it removes the item from the map and hands the
 * response to the API service once per listener; the map is guarded by synchronizing on itself.
 */
package cz.alrino.android.smartexecutor.impl;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;

import eu.inmite.android.fw.helper.BaseAsyncTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestQueue {

	private final AbstractApiService mApiService;
	private final MemoryCache mMemoryCache;
	/**
	 * An entry exists only from add until that task's onPostExecute, so requests with equal keys
	 * that arrive in that window share one execution.
	 */
	private final Map<String /*cache key of the request*/, RequestQueueItem> mCurrentRequests = new LinkedHashMap<String, RequestQueueItem>();


	public RequestQueue(AbstractApiService apiService, MemoryCache memoryCache) {
		mApiService = apiService;
		mMemoryCache = memoryCache;
	}

	/**
	 * The check and the insert happen together inside the lock, so two adds with the same key
	 * cannot both start a task. Example: two screens that ask for the same request while it runs
	 * get one execution, and both receive its result.
	 */
	@SuppressLint("StaticFieldLeak")
	public void add(final Request request, final CallApiListener listener) {
		new BaseAsyncTask() {
			@Override
			public void doInBackground() {
				synchronized (mCurrentRequests) {
					String cacheKey = request.getCacheKey();

					if (mCurrentRequests.containsKey(cacheKey)) {
						DebugLog.v("RequestQueue.addItem() - reuse existing request: " + cacheKey);
						mCurrentRequests.get(cacheKey).addListener(listener);
					} else {
						DebugLog.v("RequestQueue.addItem() - addItem new reques: " + cacheKey);
						RequestQueueItem item = new RequestQueueItem(request, listener);
						mCurrentRequests.put(cacheKey, item);
						new Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
					}

				}
			}

			@Override
			public void onPostExecute() {
			}
		}.start();
	}


	public class RequestQueueItem {
		Request mRequest;
		/**
		 * Copy-on-write, so a listener added from add's background thread does not disturb an
		 * iteration that is delivering progress or results on the main thread.
		 */
		List<CallApiListener> mListeners = new CopyOnWriteArrayList<CallApiListener>();

		public RequestQueueItem(Request request, CallApiListener listener) {
			mRequest = request;
			mListeners.add(listener);
		}

		public String getCacheKey() {
			return mRequest.getCacheKey();
		}

		public Request getRequest() {
			return mRequest;
		}

		public List<CallApiListener> getListeners() {
			return mListeners;
		}

		public void addListener(CallApiListener listener) {
			mListeners.add(listener);
		}

	}


	public class Task extends AsyncTask<RequestQueueItem, Object, Response> {

		/**
		 * Set at the start of doInBackground; onProgressUpdate and onPostExecute read it and
		 * depend on that assignment having happened first.
		 */
		RequestQueueItem mRequestQueueItem;

		@Override
		protected Response doInBackground(RequestQueueItem... args) {
			try {
				mRequestQueueItem = args[0];
				Request request = mRequestQueueItem.getRequest();

				// A cached response skips execution but still goes through onPostExecute, the same
				// as a fresh one.
				Response response = mMemoryCache.get(request.getCacheKey());
				if (response != null) {
					return response;
				}

				DebugLog.v("RequestQueue execute started " + request.toString());

				// Progress that the request reports during execute is routed through
				// publishProgress to the main thread.
				request.setProgressListener(new Request.ProgressListener() {
					public void progressUpdate(Object progress) {
						publishProgress(progress);
					}
				});

				// execute request and return result
				response = request.execute();

				DebugLog.v("RequestQueue execute ended " + request.toString());
				return response;
			} catch (Exception e) {
				// return exception as response
				return new Response(e);
			} catch (Error e) {
				// Errors are caught too, so listeners still get a failed response and the item
				// leaves the map instead of blocking later requests with the same key.
				return new Response(e);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Only the first progress value is passed on, and listeners that do not allow delivery
			// are skipped.
			for (CallApiListener listener : mRequestQueueItem.getListeners()) {
				// call listeners on UI thread
				if (listener.isDeliveryAllowed()) {
					listener.onProgressUpdate(values[0]);
				}
			}
		}


		@Override
		protected void onPostExecute(Response response) {
			synchronized (mCurrentRequests) {
				// The key is removed before delivery, so a request added from now on starts a new
				// execution instead of joining this finished one.
				mCurrentRequests.remove(mRequestQueueItem.getCacheKey());

				if (response.isOK()) { // result ok

					// Each listener gets its own processResponse call with the shared response and
					// the original request.
					for (CallApiListener listener : mRequestQueueItem.getListeners()) {
						// call listeners on UI thread
						mApiService.processResponse(response, listener, mRequestQueueItem.getRequest());
					}
				} else {  // result EXCEPTION - ok is false

					for (CallApiListener listener : mRequestQueueItem.getListeners()) {
						// call listeners on UI thread
						mApiService.processResponse(response, listener, mRequestQueueItem.getRequest());

					}
				}
			}
		}
	}

}
