package eu.inmite.android.fw.helper;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result and delivers it again on restart; subclasses
 * only implement loadInBackground.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	private D mData;

	public WrappedAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		if (!isReset()) {
			mData = data;
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mData = null;
	}
}
