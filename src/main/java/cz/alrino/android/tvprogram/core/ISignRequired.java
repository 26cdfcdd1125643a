package cz.alrino.android.tvprogram.core;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Implement this interface in the activity which
 * requires to be signed with Play Services
 *
 */
public interface ISignRequired {
	/**
	 * In this method you can issue a next
	 * call that requires sign in.
	 * @param acct signed-in account
	 */
	void onSignedIn(GoogleSignInAccount acct);

	/**
	 * This method notifies the Activity that
	 * the sign-in failed
	 * @param status Sign-in failure status code
	 */
	void onSignedInFailed(Status status);
}
