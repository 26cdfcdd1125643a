/*
 * Singleton that forwards every ConfigProvider call to the implementation registered through
 * setImplementation; ProjectInitializer registers ProjectConfigProvider at startup. Code can call
 * the object directly without holding a reference to the concrete provider, but only after
 * registration has happened.
 */
package cz.zaltarex.lepsitv

import androidx.appcompat.app.AppCompatActivity
import cz.zaltarex.lepsitv.core.UrlParamProvider
import cz.zaltarex.lepsitv.fallback.AbstractSourceSelector
import okhttp3.OkHttpClient

object ConfigProviderLocator : ConfigProvider {
    /**
     * Because this is lateinit, any forwarded call before setImplementation throws
     * UninitializedPropertyAccessException; a later setImplementation replaces the earlier
     * provider.
     */
    private lateinit var provider: ConfigProvider

    fun setImplementation(configProvider: ConfigProvider) {
        this.provider = configProvider
    }

    override fun provideSourceSelector(activity: AppCompatActivity): AbstractSourceSelector {
        return provider.provideSourceSelector(activity)
    }

    override fun onUserKeyChanged(newUserKey: String) {
        return provider.onUserKeyChanged(newUserKey)
    }

    override fun firebaseSetUserId(userId: String) {
        return provider.firebaseSetUserId(userId)
    }

    override fun firebaseSetUserProperty(name: String, value: String) {
        return provider.firebaseSetUserProperty(name, value)
    }

    override fun getHttpClient(): OkHttpClient {
        return provider.getHttpClient()
    }

    override fun getUrlParamProvider(): UrlParamProvider {
        return provider.getUrlParamProvider()
    }

    override fun getAppPackageName(): String {
        return provider.getAppPackageName()
    }

    override fun isDebugMode(): Boolean {
        return provider.isDebugMode()
    }

    override fun getHttpUserAgent(): String {
        return provider.getHttpUserAgent()
    }
}
