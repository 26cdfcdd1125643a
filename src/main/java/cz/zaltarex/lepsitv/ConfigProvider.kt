/*
 * Declares what the host app supplies to shared code: the player's source selector, a reaction to
 * a new user key, analytics user hooks, the HTTP client, user agent, URL parameters, package name
 * and debug flag.
 */
package cz.zaltarex.lepsitv

import androidx.appcompat.app.AppCompatActivity
import cz.zaltarex.lepsitv.core.UrlParamProvider
import cz.zaltarex.lepsitv.fallback.AbstractSourceSelector
import okhttp3.OkHttpClient

interface ConfigProvider {
    fun provideSourceSelector(activity: AppCompatActivity): AbstractSourceSelector
    fun onUserKeyChanged(newUserKey: String)

    fun firebaseSetUserId(userId: String)
    fun firebaseSetUserProperty(name: String, value: String)

    fun getHttpClient(): OkHttpClient
    fun getHttpUserAgent(): String
    fun getUrlParamProvider(): UrlParamProvider

    fun getAppPackageName(): String
    fun isDebugMode(): Boolean
}
