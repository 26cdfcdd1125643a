package cz.alrino.android.tvprogram.common;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.ISignRequired;
import cz.alrino.android.tvprogram.core.ProjectShortcutManager;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.service.SignInService;

import eu.inmite.android.fw.SL;

/**
 * Base of the screens whose fragments need a signed-in user (ISignRequired). The result of a
 * sign-in goes to every attached fragment implementing ISignRequired.
 */
public class SignProjectBaseActivity extends ProjectBaseActivity {

	private static final int RC_GOOGLE_SIGN_IN = 9001;
	/**
	 * LepsiTVPlayerSupport starts the login page with this request code.
	 */
	private static final int RC_LEPSITV = 1568;

	private boolean mSignInPending;

	/**
	 * With a stored login token the fragments are told at once; otherwise the login page opens and
	 * its result is reported when it closes.
	 */
	public void signInAuto() {
		if (SL.get(Config.class).isUserSignedIn()) {
			dispatchSignedIn(GoogleSignIn.getLastSignedInAccount(this));
		} else {
			mSignInPending = true;
			LepsiTVPlayerSupport.INSTANCE.openActivityByType(this, LepsiTVPlayerSupport.Type.LOGIN);
		}
	}

	public void signInByGoogleUI() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.config_auth_id_token))
				.requestEmail()
				.build();
		startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), RC_GOOGLE_SIGN_IN);
	}

	public void signOutAndRevokeAccess() {
		Config config = SL.get(Config.class);
		config.clearLoginToken();
		config.setUserLoggedByGoogle(false);
		SL.get(SignInService.class).signOut();
		SL.get(ServerConnector.class).setGoogleUserIdToken(null);
		// the recordings shortcut goes with the token
		ProjectShortcutManager.updateShortcuts(this);
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			try {
				GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
				SL.get(Config.class).setUserLoggedByGoogle(true);
				// the server calls carry the new account's ID token while there is no login token
				SL.get(ServerConnector.class).setGoogleUserIdToken(account.getIdToken());
				dispatchSignedIn(account);
			} catch (ApiException e) {
				DebugLog.w("SignProjectBaseActivity - Google sign-in failed: " + e.getStatusCode());
				dispatchSignedInFailed(new Status(e.getStatusCode()));
			}
		} else if (requestCode == RC_LEPSITV && mSignInPending) {
			mSignInPending = false;
			if (SL.get(Config.class).isUserSignedIn()) {
				dispatchSignedIn(GoogleSignIn.getLastSignedInAccount(this));
			} else {
				dispatchSignedInFailed(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, getString(R.string.sign_in_required)));
			}
		}
	}

	private void dispatchSignedIn(GoogleSignInAccount account) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ISignRequired && fragment.isAdded()) {
				((ISignRequired) fragment).onSignedIn(account);
			}
		}
	}

	private void dispatchSignedInFailed(Status status) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ISignRequired && fragment.isAdded()) {
				((ISignRequired) fragment).onSignedInFailed(status);
			}
		}
	}
}
