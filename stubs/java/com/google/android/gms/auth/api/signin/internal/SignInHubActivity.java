// Stand-in for play-services-auth's sign-in page (SignInHubActivity): it signs in the one local
// account (see GoogleSignIn) and returns it to the caller at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignIn.setSignedIn(this, true);
		setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.getLastSignedInAccount(this)));
		finish();
	}
}
