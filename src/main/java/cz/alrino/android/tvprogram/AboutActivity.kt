/*
 * Shows an About screen with the app version, the time of the last successful data update, support
 * e-mail links and a hidden debug panel. onCreate binds the views with ButterKnife and fills them
 * from ProjectApp and the Core config. Each report handler logs an analytics event, then goes
 * through sendEmailTo and openUrl, which shows a toast if no app can take the mailto link. The
 * debug panel buttons either schedule a test notification or copy the FCM token to the clipboard.
 * Other screens open this one through the companion call.
 */
package cz.alrino.android.tvprogram

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.common.ProjectBaseActivity
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.DateTimeUtil
import cz.alrino.android.tvprogram.core.ProjectApp
import cz.alrino.android.tvprogram.core.UserPropertyUpdater
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager
import cz.alrino.android.util.IntentUtils

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper

import java.util.Date

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AboutActivity : ProjectBaseActivity() {
    @BindView(R.id.vText365dni) @kotlin.jvm.JvmField var vText365dni: TextView? = null
    @BindView(R.id.vLastUpdate) @kotlin.jvm.JvmField var vLastUpdate: TextView? = null
    @BindView(R.id.vLastUpdateBlock) @kotlin.jvm.JvmField var vLastUpdateBlock: LinearLayout? = null

    @BindView(R.id.vVersion) @kotlin.jvm.JvmField var vVersion: TextView? = null

    @BindView(R.id.vDebugPanel) @kotlin.jvm.JvmField var vDebugPanel: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        ButterKnife.bind(this)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Reads VERSION from a library BuildConfig by reflection; if the class or field is absent,
        // the failure is logged and the suffix stays empty, so the version line still renders.
        val ltvVersion = runCatching { ", LTV: " + Class.forName("cz.zaltarex.lepsitv.lib.BuildConfig").getField("VERSION").get(null) }
            .onFailure { DebugLog.e("AboutActivity - LepsiTV version not found", it) }
            .getOrElse { "" }

        val debugInfo = if (ProjectApp.isDebugBuild()) ", debug" else ""
        // Example: name 2.1, code 45, channels version 7 in a debug build with no library gives
        // "2.1 (45/7, debug)".
        vVersion!!.text =
            "${ProjectApp.appVersionName} (${ProjectApp.appVersionCode}/${Core.getInstance().config.currentChannelsVersion}$debugInfo)$ltvVersion"

        val lastUpdate = Core.getInstance().config.lastSuccessfulUpdate
        val date = DateTimeUtil.toDateWithoutYear(Date(lastUpdate)) + " " + DateTimeUtil.formatTime(lastUpdate)
        vLastUpdate!!.text = date
        // The text is formatted and set even for a zero timestamp; the whole block is then hidden
        // so that zero-time date is never visible.
        if (lastUpdate == 0L) vLastUpdateBlock!!.visibility = View.GONE

        vText365dni!!.text = getString(R.string.about_tvprogram, "700")

        findViewById<View>(R.id.vLogo).setOnClickListener {
            // runCatching swallows any failure to open the browser, so the tap simply does
            // nothing.
            runCatching { IntentUtils.openBrowser(applicationContext, "http://tvguide.example/") }
        }

        if (ProjectApp.isDebugBuildByPackageName()) {
            vDebugPanel!!.visibility = View.VISIBLE
        }

        // hidden debug panel: shown after tapping the version block more than five times
        var debugClickCounter = 0
        // The counter is captured by this listener and lives only as long as this activity
        // instance; the check is greater than five, so the sixth tap shows the panel, and nothing
        // hides it again.
        findViewById<LinearLayout>(R.id.vVersionLayout).setOnClickListener {
            debugClickCounter++
            if (debugClickCounter > 5) {
                vDebugPanel!!.visibility = View.VISIBLE
            }
        }
    }

    @OnClick(R.id.vReportDataProblem)
    fun onReportDataProblemClick() {
        FirebaseAnalytics.getInstance(this).logEvent("support_data", null)
        sendEmailTo("data@support.example")
    }

    @OnClick(R.id.vReportIptvProblem)
    fun onReportLepsiTVProblemClick() {
        FirebaseAnalytics.getInstance(this).logEvent("support_lepsitv", null)
        sendEmailTo("iptv@support.example")
    }

    @OnClick(R.id.vReportAppProblem)
    fun onReportAppProblemClick() {
        FirebaseAnalytics.getInstance(this).logEvent("support_app", null)
        sendEmailTo("app@support.example")
    }

    /**
     * If building the technical-info body throws, the fallback opens a plain mailto link with no
     * body.
     */
    private fun sendEmailTo(email: String) {
        try {
            val userInfo = "\n\nTechnical information:\n\n" + SL.get(UserPropertyUpdater::class.java).getUserInfoExport()
            // Percent-encodes the newlines and spaces so the body survives as a query parameter of
            // the mailto URI.
            val body = Uri.encode(userInfo)
            val uri = "mailto:" + email + "?body=" + body
            openUrl(uri)
        } catch (e: Exception) {
            openUrl("mailto:$email")
        }
    }

    private fun openUrl(uri: String) {
        val result = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }

        // A failure here usually means no installed app handles the intent, so the user gets a
        // toast instead of a crash.
        if (result.isFailure) {
            Toast.makeText(applicationContext, R.string.error_no_email, Toast.LENGTH_LONG).show()
        }
    }

    @OnClick(R.id.vShownNotification)
    fun onShownNotificationClicked() {
        // after 5 seconds it will show notification
        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so if the activity is destroyed within the
            // five seconds the delay is cancelled and no notification is shown.
            delay(5000L)
            FavoriteProgramNotificationManager(applicationContext).showDebugNotification()
        }
    }

    @OnClick(R.id.vCopyFcmToken)
    fun onCopyFcmToken() {
        lifecycleScope.launch {
            // The coroutine only registers the listener and ends; the token arrives later in this
            // callback.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    DebugLog.e("Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                Toast.makeText(baseContext, "Done", Toast.LENGTH_SHORT).show()
                // The toast appears before the copy, and the token is stored as plain text under
                // the label "FCM token".
                SL.get(ClipboardManager::class).setPrimaryClip(ClipData.newPlainText("FCM token", token))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AHelper.sendView("/About")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val is_created = super.onCreateOptionsMenu(menu)

        // The base class inflates a shared menu; these two entries have no use on this screen, so
        // they are hidden.
        menu.findItem(R.id.menuFilter).setVisible(false)
        menu.findItem(R.id.menuFavoriteChannelsOnly).setVisible(false)

        return is_created
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate just finishes this activity and returns to the
            // previous screen.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        @JvmStatic
        fun call(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }
}
