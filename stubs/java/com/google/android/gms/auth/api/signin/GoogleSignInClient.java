// Stand-in for play-services-auth's GoogleSignInClient (see GoogleSignIn): the sign-in page of the
// local account, and signing it out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private final Context mContext;

	GoogleSignInClient(Context context) {
		mContext = context;
	}

	public Intent getSignInIntent() {
		return new Intent(mContext, SignInHubActivity.class);
	}

	public Task<Void> signOut() {
		GoogleSignIn.setSignedIn(mContext, false);
		return Tasks.forResult(null);
	}
}
