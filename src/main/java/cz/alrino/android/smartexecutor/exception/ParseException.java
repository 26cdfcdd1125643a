/*
 * API exception built only from a cause, with no message of its own.
 */
package cz.alrino.android.smartexecutor.exception;

public class ParseException extends ApiException {

	public ParseException(Throwable cause) {
		super(cause);
	}
}
