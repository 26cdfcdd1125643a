package cz.zaltarex.lepsitv.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PipHelper {
    // Funkce rozpozná, zda můžeme Picture In Picture služby zapínat
    // Function that determines whether we are able to enable PiP service
    fun isPipSupported(context: Context): Boolean {
        // PiP needs API 26; the feature check covers devices on 26 or newer that lack it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }
}
