/*
 * Server API error that signals a missing login; the null is cast so the call resolves to the
 * parent constructor that takes an Exception.
 */
package cz.alrino.android.smartexecutor.exception;

import cz.alrino.android.tvprogram.exception.ServerApiError;

public class NotLoggedInException extends ServerApiError {
	public NotLoggedInException() {
		super((java.lang.Exception) null);
	}
}
