package cz.zaltarex.lepsitv.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Named by the manifest (OPTIONS_PROVIDER_CLASS_NAME): casting goes to the default media receiver,
 * the one PlayerActivity's route selector asks for.
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
            CastOptions.Builder().setReceiverApplicationId("CC1AD845").build()

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
