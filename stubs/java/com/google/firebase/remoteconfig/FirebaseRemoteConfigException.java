// Stand-in for firebase-config's com.google.firebase.remoteconfig.FirebaseRemoteConfigException (not
// served by any registry): why a fetch failed.
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {
	public FirebaseRemoteConfigException(String message) {
		super(message);
	}
}
