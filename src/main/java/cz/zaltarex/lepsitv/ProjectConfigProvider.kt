/*
 * Concrete configuration for this app. The URL parameter provider and the user-agent string are
 * built once, when the object is constructed, and are then returned unchanged. The source selector
 * plays the URL from the launching intent's data. Both analytics hooks do nothing, and the package
 * name is a fixed string. Debug mode is always off, so the online and offline toasts in
 * ProjectBaseActivity never appear.
 */
package cz.zaltarex.lepsitv

import android.content.Context
import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import cz.alrino.android.tvprogram.api.ServerConnector
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.ProjectApp
import cz.zaltarex.lepsitv.core.UrlParamProvider
import cz.zaltarex.lepsitv.fallback.AbstractSourceSelector
import eu.inmite.android.fw.SL
import okhttp3.OkHttpClient

class ProjectConfigProvider(context: Context) : ConfigProvider {
    /**
     * The "time" parameter is captured here, so it keeps the construction timestamp for the life
     * of this provider.
     */
    private val urlParamProvider: UrlParamProvider = ProjectUrlParamProvider(context)
    private val httpUserAgent: String = ServerConnector.getHttpUserAgentString(context)

    override fun provideSourceSelector(activity: AppCompatActivity): AbstractSourceSelector {
        // The intent's data URI becomes the only source; when the URI is absent, Kotlin's
        // null-safe toString yields the text "null".
        return ProjectSourceSelector(activity.intent.data.toString())
    }

    override fun onUserKeyChanged(newUserKey: String) {
        // The new token is stored first; the channel refresh then runs on AsyncTask's shared pool,
        // off the calling thread.
        SL[Config::class].setLoginToken(newUserKey)
        AsyncTask.THREAD_POOL_EXECUTOR.execute { Core.forceUpdateChannels() }
    }

    /**
     * Intentionally empty: user id and user properties are not forwarded anywhere.
     */
    override fun firebaseSetUserId(userId: String) {
    }

    override fun firebaseSetUserProperty(name: String, value: String) {
    }

    override fun getHttpClient(): OkHttpClient {
        return ProjectApp.httpClient
    }

    override fun getHttpUserAgent(): String = httpUserAgent

    override fun getUrlParamProvider(): UrlParamProvider {
        return urlParamProvider
    }

    override fun getAppPackageName(): String {
        return "cz.alrino.android.tvprogram"
    }

    override fun isDebugMode(): Boolean {
        return false
    }
}
