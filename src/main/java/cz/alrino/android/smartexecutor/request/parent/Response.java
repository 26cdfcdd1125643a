/*
 * Holds either a result or a throwable. isOK is true exactly when no throwable was given, so a
 * null result still counts as success.
 */
package cz.alrino.android.smartexecutor.request.parent;

public class Response<T> {

	private Throwable mException;

	private T mResult;


	public Response(T result) {
		mResult = result;
	}

	public Response(Throwable exception) {
		mException = exception;
	}

	public boolean isOK() {
		return mException == null;
	}

	public T getResult() {
		return mResult;
	}


	public Throwable getException() {
		return mException;
	}
}
