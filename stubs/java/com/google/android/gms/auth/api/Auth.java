// Stand-in for play-services-auth's Auth: the Google sign-in API a GoogleApiClient may be built
// with. Its client talks to no Play services: signing in goes through GoogleSignIn's stand-in, so
// the client never connects and reports itself disconnected.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Proxy;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
			new Api.AbstractClientBuilder<Api.Client, GoogleSignInOptions>() {
				@Override
				public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
						GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
					// every query answers false / 0 / null: not connected, needs nothing
					return (Api.Client) Proxy.newProxyInstance(Auth.class.getClassLoader(), new Class<?>[]{Api.Client.class},
							(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
									: method.getReturnType() == int.class ? Integer.valueOf(0) : null);
				}
			}, new Api.ClientKey<>());

	private Auth() {
	}
}
