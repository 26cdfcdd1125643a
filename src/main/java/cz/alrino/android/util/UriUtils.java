/*
 * Builds a package-scheme Uri such as package:com.example.app from a package name.
 */
package cz.alrino.android.util;

import android.net.Uri;

public class UriUtils {
	
	public static Uri createUriFromApp(String packageName) {
		final StringBuilder uriStr = new StringBuilder("package:");
		uriStr.append(packageName);
		return Uri.parse(uriStr.toString());
	}
}
