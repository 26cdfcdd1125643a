package cz.alrino.android.tvprogram.activity

import android.content.Intent
import android.os.Bundle
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.DOWNLOADING
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.FAILED
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.INSTALLED
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.INSTALLING
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.common.ProjectBaseActivity
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport
import java.text.NumberFormat

/**
 * Installs the player feature module on demand and then opens the requested content.
 */
class PlayerFeatureInstallActivity : ProjectBaseActivity() {

    /**
     * Stays 0 until the install request succeeds, and goes back to 0 when the session fails. The
     * listener ignores every session whose id differs from this value.
     */
    private var sessionId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole activity lifetime, from onCreate to onDestroy, so updates
        // arriving while the activity is stopped are still handled.
        LepsiTVPlayerSupport.splitInstallManager.registerListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        LepsiTVPlayerSupport.splitInstallManager.unregisterListener(listener)
    }

    override fun onStart() {
        super.onStart()
        showProgress()
        // An install is only requested while the module is missing and no session of ours is
        // under way (e.g. on return from the confirmation dialog). Progress is shown either way.
        if (!LepsiTVPlayerSupport.isPlayerFeatureInstalled() && sessionId == 0) {
            val request = LepsiTVPlayerSupport.requestStorageInstall()

            // The id arrives asynchronously, so updates sent before this point are ignored by the
            // listener.
            request.addOnSuccessListener { sessionId ->
                this.sessionId = sessionId
            }.addOnFailureListener { exception ->
                DebugLog.e("PlayerFeatureInstallActivity - Error init of installing module", exception)
                showError(exception.message)
            }
        }
    }

    private var formatNumber = NumberFormat.getPercentInstance()
    private val listener = SplitInstallStateUpdatedListener { state ->
        // Observe only sessions which are started by us.
        if (state.sessionId() == sessionId) when (state.status()) {
            INSTALLED -> {
                LepsiTVPlayerSupport.splitInstallManager.installedModules.contains("feature_lepsitv_player")
                hideProgress()

                // Fails with an exception if the starting intent carries no data URI. finish()
                // removes this screen so Back does not return to it; the player's result goes to
                // the screen that started this one.
                startActivity(Intent(this, Class.forName("cz.zaltarex.lepsitv.ProjectPlayerActivity")).setData(intent.data!!).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                finish()
            }
            DOWNLOADING -> {
                // Example: 1,500,000 of 6,000,000 bytes gives 0.25, which the percent format
                // renders as about "25%" depending on locale.
                showProgress(resources.getString(R.string.lepsitv_downloading, formatNumber.format(state.bytesDownloaded().toFloat() / state.totalBytesToDownload()), getString(R.string.tvprovider)))
            }
            REQUIRES_USER_CONFIRMATION -> {
                // Shows the Play confirmation dialog for this session with request code 0.
                LepsiTVPlayerSupport.splitInstallManager.startConfirmationDialogForResult(state, this, 0)
            }
            FAILED -> {
                // The next start may request the install again.
                sessionId = 0
                // The numeric error code is shown to the user in parentheses below the message.
                showError(getString(R.string.error_server_error) + "\n(" + state.errorCode() + ")")
                DebugLog.e("PlayerFeatureInstallActivity failed with code: " + state.errorCode() + " for module " + state.moduleNames())
            }
            INSTALLING -> {
                DebugLog.e("PlayerFeatureInstallActivity installing module: " + state.errorCode() + " for module " + state.moduleNames())
            }
        }
    }
}
