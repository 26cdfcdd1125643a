// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: a provider of other
// session kinds than cast (none here).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
