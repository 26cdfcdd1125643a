/*
 * androidx.startup entry point that sets SL's application context and registers
 * ProjectConfigProvider with ConfigProviderLocator. It has no dependencies, and @Keep stops
 * shrinking from removing the class.
 */
package cz.zaltarex.lepsitv

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import eu.inmite.android.fw.SL
import kotlin.collections.emptyList

@Keep
class ProjectInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        initialize(context);
    }

    fun initialize(context: Context) {
        SL.setApplicationContext(context)

        ConfigProviderLocator.setImplementation(
            ProjectConfigProvider(context)
        )
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList();
    }
}
