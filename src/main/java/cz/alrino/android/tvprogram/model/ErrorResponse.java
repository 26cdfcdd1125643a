/*
 * Maps the text of an XML "err" element into error, which toString returns.
 */
package cz.alrino.android.tvprogram.model;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "err")
public class ErrorResponse {

	@Text(empty = "")
	String error;

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return getError();
	}
}
