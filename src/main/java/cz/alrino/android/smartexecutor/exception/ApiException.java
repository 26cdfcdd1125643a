/*
 * Checked exception for API failures that can also carry a separate user-facing message; the
 * message is set after construction, returned unchanged and stays null until set.
 */
package cz.alrino.android.smartexecutor.exception;

public class ApiException extends Exception {

	public ApiException() {
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApiException(String message) {
		super(message);
	}

	public ApiException(Throwable cause) {
		super(cause);
	}

	private CharSequence mUserMessage;

	public void setUserMessage(CharSequence userMessage) {
		mUserMessage = userMessage;
	}

	public CharSequence getUserMessage() {
		return mUserMessage;
	}

}
