// Stand-in for Google Play services' sign-in (play-services-auth, com.google.android.gms.auth.api.signin.GoogleSignIn),
// a sign-in service: one local account, signed in through SignInHubActivity and kept in the app's
// preferences until signed out. Its ID token is the one the programme server stand-in accepts.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public final class GoogleSignIn {
	/** The local account's ID token: the same string as StubServer.ID_TOKEN (test code, out of reach here). */
	static final String ID_TOKEN = "local-google-id-token";
	public static final String EXTRA_ACCOUNT = "googleSignInAccount";

	private GoogleSignIn() {
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		if (!prefs(context).getBoolean("signedIn", false)) {
			return null;
		}
		// valid for an hour from each look-up, as a refreshed token would be
		return GoogleSignInAccount.zaa("local", ID_TOKEN, "user@localhost", "Local user", "Local", "User", null,
				System.currentTimeMillis() / 1000 + 3600, "local", new HashSet<>());
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context.getApplicationContext());
	}

	/** The account SignInHubActivity returned, or the cancelled status when it returned none. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		GoogleSignInAccount account = data == null ? null : data.getParcelableExtra(EXTRA_ACCOUNT);
		return account == null ? Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED))) : Tasks.forResult(account);
	}

	/** Signs the local account in or out. */
	public static void setSignedIn(Context context, boolean signedIn) {
		prefs(context).edit().putBoolean("signedIn", signedIn).apply();
	}

	private static android.content.SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}
}
