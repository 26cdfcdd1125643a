package eu.inmite.android.fw.helper;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs {@link #doInBackground()} on a pool thread, then {@link #onPostExecute()} on the main
 * thread.
 */
public abstract class BaseAsyncTask {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	public abstract void doInBackground();

	public void onPostExecute() {
	}

	public void start() {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				doInBackground();
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute();
					}
				});
			}
		});
	}
}
