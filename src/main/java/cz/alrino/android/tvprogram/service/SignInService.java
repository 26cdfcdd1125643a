/*
 * Sets up Google sign-in requesting an ID token for the configured client id and the user's email,
 * and offers sign-out. signOut builds the same sign-in options again and signs out through a
 * GoogleSignIn client for this context.
 */
package cz.alrino.android.tvprogram.service;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import cz.alrino.android.tvprogram.R;

import eu.inmite.android.fw.interfaces.IService;

public class SignInService implements IService {

    private final Context mContext;
    private final GoogleApiClient mGoogleApiClient;

    public SignInService(Context context) {
        mContext = context;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.config_auth_id_token))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void signOut() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(mContext.getString(R.string.config_auth_id_token))
                .requestEmail()
                .build();
        // The returned Task is not observed, so callers learn nothing of success or failure here.
        GoogleSignIn.getClient(mContext, gso).signOut();
    }
}
