// Stand-in for Google Play core's com.google.android.play.core.tasks.Task: the result of a request
// that the split-delivery stand-in settles at once, so listeners run when they are added.
package com.google.android.play.core.tasks;

public class Task<T> {
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		if (exception == null) listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) listener.onFailure(exception);
		return this;
	}

	public interface OnSuccessListener<T> {
		void onSuccess(T result);
	}

	public interface OnFailureListener {
		void onFailure(Exception e);
	}
}
