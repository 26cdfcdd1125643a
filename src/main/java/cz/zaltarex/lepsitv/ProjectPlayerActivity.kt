/*
 * PlayerActivity variant that installs SplitCompat once the base context is attached, giving the
 * activity access to downloaded feature-module code and resources.
 */
package cz.zaltarex.lepsitv

import android.content.Context
import com.google.android.play.core.splitcompat.SplitCompat
import cz.alrino.android.fw.DebugLog

class ProjectPlayerActivity : PlayerActivity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DebugLog.d("ProjectBaseActivity.attachBaseContext()")
        SplitCompat.installActivity(this)
    }
}
