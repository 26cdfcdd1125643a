/*
 * Base for API calls whose subclasses supply onExecute. execute wraps that result in a Response
 * and then drops the progress listener. The cache key defaults to the simple class name, so all
 * instances of one subclass share a key unless they override it.
 */
package cz.alrino.android.smartexecutor.request.parent;

public abstract class Request<T, P> {

	private ProgressListener mProgressListener;

	protected Request() {
	}

	public String getCacheKey() {
		return getClass().getSimpleName();
	}

	public final Response<T> execute() throws Exception {
		Response<T> response = new Response(onExecute());
		mProgressListener = null;
		return response;
	}

	protected abstract T onExecute() throws Exception;


	public void setProgressListener(ProgressListener progressListener) {
		mProgressListener = progressListener;
	}

	@Override
	public String toString() {
		return null;
	}

	public interface ProgressListener {
	}


}
