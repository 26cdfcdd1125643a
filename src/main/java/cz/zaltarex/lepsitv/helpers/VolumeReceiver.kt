package cz.zaltarex.lepsitv.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.WebView

/**
 * Tells the page that the system volume changed; the page reads the new level with
 * classSystem.VolumeGet().
 */
class VolumeReceiver(private val webView: WebView) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        webView.evaluateJavascript("(function() { if (classSystem.VolumeChanged) classSystem.VolumeChanged(); })()", null)
    }
}
