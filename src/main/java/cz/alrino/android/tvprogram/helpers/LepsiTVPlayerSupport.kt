/*
 * All requests to open the player go through openActivityByUri. The open* methods ask
 * ServerConnector for a URL built from a Type and an optional id. openActivityByUri then starts
 * one of two activities: the player activity, loaded by class name from the dynamic feature
 * module, or PlayerFeatureInstallActivity when that module is not installed. A single
 * SplitInstallManager both checks which modules are installed and starts installs.
 */
package cz.alrino.android.tvprogram.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.tasks.Task

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.activity.PlayerFeatureInstallActivity
import cz.alrino.android.tvprogram.api.ServerConnector
import cz.alrino.android.tvprogram.core.ProjectApp

import eu.inmite.android.fw.SL

object LepsiTVPlayerSupport {

    enum class Type {
        LOGIN,
        RECORD,
        PORAD,
        STANICE,
        HOME
    }

    /**
     * Created once, with the application instance, when the object is first used. It is shared by
     * isPlayerFeatureInstalled and requestStorageInstall.
     */
    val splitInstallManager: SplitInstallManager = SplitInstallManagerFactory.create(ProjectApp.instance)

    fun openActivityForPlay(activity: Activity, playContentId: String) {
        DebugLog.i("LepsiTVPlayerSupport.openActivityForPlay($playContentId)")
        val uri = SL.get(ServerConnector::class.java).getLepsiTVUrl(Type.PORAD, playContentId)

        openActivityByUri(activity, uri)
    }

    fun openActivityForPlayChannel(activity: Activity, channelId: Int) {
        DebugLog.i("LepsiTVPlayerSupport.openActivityForPlayChannel($channelId)")
        // The channel id is passed as a string, so 42 becomes "42" in the STANICE request.
        val uri = SL.get(ServerConnector::class.java).getLepsiTVUrl(Type.STANICE, channelId.toString())

        openActivityByUri(activity, uri)
    }

    fun openActivityByType(activity: Activity, type: Type) {
        DebugLog.i("LepsiTVPlayerSupport.openActivityByType($type)")
        // No id is passed, so the URL is built from the type alone.
        val uri = SL.get(ServerConnector::class.java).getLepsiTVUrl(type, null)

        openActivityByUri(activity, uri)
    }

    fun openActivityByUri(activity: Activity, uri: Uri) {
        DebugLog.i("LepsiTVPlayerSupport.openActivityByUri($uri)")
        try {
            // The player class is looked up by name because it lives in the feature module. If the
            // module is reported installed but the class cannot be loaded, the
            // ClassNotFoundException is logged and no activity starts.
            val cls =
                if (isPlayerFeatureInstalled())
                    Class.forName("cz.zaltarex.lepsitv.ProjectPlayerActivity")
                else
                    PlayerFeatureInstallActivity::class.java

            val intent = Intent(activity, cls)
            intent.data = uri
            // Request code 1568 lets the calling activity recognise this result in
            // onActivityResult.
            activity.startActivityForResult(intent, 1568)
        } catch (e: ClassNotFoundException) {
            DebugLog.e("LepsiTVPlayerSupport.openActivityByUrl($activity) failed", e)
        }
    }

    fun isPlayerFeatureInstalled(): Boolean {
        // This is the same module name that requestStorageInstall asks to install.
        return splitInstallManager.installedModules.contains("feature_lepsitv_player")
    }

    fun requestStorageInstall(): Task<Int> {
        Toast.makeText(ProjectApp.instance, "Requesting storage module install", Toast.LENGTH_SHORT).show()
        val request = SplitInstallRequest.newBuilder().addModule("feature_lepsitv_player").build()

        // The returned Task completes with the install session id. Any progress tracking is left
        // to the caller.
        return splitInstallManager.startInstall(request)
    }
}
