/*
 * Collects device, configuration, database and widget facts as analytics user properties, and
 * keeps each value's text form in an ordered map so it can be exported later as plain text. Both
 * update methods pass values through the two setUserProperty overloads, which forward to AHelper
 * and record the value in the synchronized map. updateDynamicProperties sets the values derived
 * from configuration on the calling thread, then launches an IO coroutine for the database and
 * root checks, so those entries may reach the map later. The outdated-widget check runs from both
 * update methods but flags an outdated widget at most once per instance.
 */
package cz.alrino.android.tvprogram.core

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.dao.DbHelper
import cz.alrino.android.tvprogram.helpers.PlayRatingHelper
import cz.alrino.android.tvprogram.widget.WidgetProviderFavChannels
import cz.alrino.android.util.RootDetectionUtils

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper
import eu.inmite.android.fw.interfaces.IService

import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserPropertyUpdater(mContext: Context) : IService {
    /**
     * Insertion order is kept, so the export lists keys in the order they were first set; setting
     * a key again replaces its value but not its position. The lock matters because the IO
     * coroutine writes while getUserInfoExport may be iterating.
     */
    private val mUserProperties: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * Nothing shown resets this flag, so after one outdated report the widget check is skipped for
     * the rest of this instance's life.
     */
    private var mOutdatedWidgetSet = false
    private val mContext: Context
    fun setupStaticProperties() {
        DebugLog.d("UserPropertyUpdater.setupStaticProperties()")
        try {
            setUserProperty("romInfo", android.os.Build.DISPLAY)
            setUserProperty("romDetail", android.os.Build.FINGERPRINT)
            setUserProperty("romType", android.os.Build.TYPE)
            setUserProperty("nativeHeapSize", android.os.Debug.getNativeHeapSize())
            val jvmHeapSize = Runtime.getRuntime().maxMemory()
            val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val manifestHeapSize = activityManager.memoryClass
            // Combines the JVM limit in bytes with memoryClass in megabytes, for example
            // "268435456 / 256".
            setUserProperty("heapSize", jvmHeapSize.toString() + " / " + manifestHeapSize)
            setUserProperty("flavor", if ("release".contains("Huawei")) "huawei" else "default")
            reportOutdatedWidgetOneTimePerAppRun()
            // The count arrives through a callback, so this property is set whenever the callback
            // runs, not necessarily before this method returns.
            FirebaseLogsInfoProvider.evalCount { count -> setUserProperty("firebaselogs", count.toLong()) }
        } catch (e: Exception) {
            DebugLog.wtf("UserPropertyUpdater.setupStaticProperties() failed", e)
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun updateDynamicProperties() {
        DebugLog.d("UserPropertyUpdater.updateDynamicProperties()")
        // This part and the background part have separate try blocks, so an exception here still
        // lets the coroutine below be launched.
        try { // UI thread requires some of operations
            val config: Config = Core.getInstance().getConfig()
            setUserProperty("lastSuccessfulUpdate", formatTime(config.getLastSuccessfulUpdate()))
            // The raw millisecond timestamp is stored next to the formatted one on the previous
            // line.
            setUserProperty("lastSuccessfulUpdateUnix", config.getLastSuccessfulUpdate())
            setUserProperty("channelsVersion", config.getCurrentChannelsVersion().toLong())
            setUserProperty("logged", if (config.isUserSignedIn()) 1 else 0)
            setUserProperty("useGrid", if (config.isGridLastUsed()) 1 else 0)
            setUserProperty("theme", config.getColorTheme().toString())
            setUserProperty("fontScale", config.getFontScaleIndex().toLong())
            setUserProperty("useSimpleEpgScroll", if (config.userSimpleEPGScroll()) 1 else 0)
            setUserProperty("lastUserInteractionUnix", config.getLastUserInteraction())
            setUserProperty("lastUserInteraction", formatTime(config.getLastUserInteraction()))
            setUserProperty("firstRunUnix", config.getFirstRunTimestamp())
            setUserProperty("firstRun", formatTime(config.getFirstRunTimestamp()))
            setUserProperty("runCount", config.getRunCount())
            // The value is inverted: 1 means the user is not active.
            setUserProperty("inactiveUser", if (UpdateWorker.Companion.isUserActive().not()) 1 else 0)
            setUserProperty("ratedApp", if (PlayRatingHelper().doneAlready()) 1 else 0)
            setUserProperty("channelNumbers", config.getChannelNumberMode())
            setUserProperty("errorSqlLocaleFound", if (config.isSqlLocaleErrorFound()) 1 else 0)
            setUserProperty("hasWidget", if (WidgetProviderFavChannels.isAnyWidgetActive()) 1 else 0)
            reportOutdatedWidgetOneTimePerAppRun()
        } catch (e: Exception) {
            DebugLog.wtf("UserPropertyUpdater.updateDynamicProperties() ui thread part failed", e)
        }
        // The coroutine is not tied to any lifecycle, and an export taken right after this call
        // may still lack the keys set inside it.
        GlobalScope.launch(Dispatchers.IO) {
            try { // separate thread with longer running operations
                val dbHelper: DbHelper = Core.getInstance().getDbHelper()
                setUserProperty("channelsVersionDB", dbHelper.getChannelsVersion().toLong())
                setUserProperty("favoriteProgramsCount", dbHelper.favsProgramCount)
                setUserProperty("favoriteChannelsCount", dbHelper.favChannelsCount)
                setUserProperty("favoriteChannels", dbHelper.favoriteChannelsIds.joinToString(", "))
                setUserProperty("rooted", if (RootDetectionUtils.getRootInfo(mContext).isRooted) 1 else 0)
                // Uses the channels version read from the database, not the one in Config.
                val oldChannelsNames = dbHelper.getOldChannelsNames(dbHelper.getChannelsVersion())
                setUserProperty("missingChannels", TextUtils.join(", ", oldChannelsNames))
            } catch (e: Exception) {
                DebugLog.wtf("UserPropertyUpdater.updateDynamicProperties() background thread part failed", e)
            }
        }
    }

    private fun formatTime(time: Long): String {
        // Joins the date without a year to the time, separated by a space.
        return DateTimeUtil.toDateWithoutYear(Date(time)) + " " + DateTimeUtil.formatTime(time)
    }

    /**
     * Report if some of widgets is outdated.
     */
    private fun reportOutdatedWidgetOneTimePerAppRun() {
        val config: Config = Core.getInstance().getConfig()
        // Both conditions must hold: at least one widget is active, and no outdated report has
        // been made yet.
        if (WidgetProviderFavChannels.isAnyWidgetActive() && mOutdatedWidgetSet == false) {
            // A stored value of 0 or less skips the check entirely, so no outdatedWidget property
            // is set.
            if (config.getLastSuccessfulWidgetUpdate() > 0) {
                val diff: Long = System.currentTimeMillis() - config.getLastSuccessfulWidgetUpdate()
                // The limit is 1,200,000 ms. A gap of 1,500,000 ms counts as outdated, while
                // 600,000 ms sets the property to 0 and allows another check on a later call.
                val outdated = diff > WIDGET_OUTDATED_TIME_MS
                if (outdated) {
                    mOutdatedWidgetSet = true
                    // The flag is set before any reporting, so a failure in the toast or the
                    // analytics call still prevents a second report.
                    Core.getInstance().getConfig().setManualWidgetUpdateEnabled(true)
                    if (ProjectApp.isDebugBuildByPackageName()) {
                        Toast.makeText(mContext, "Widget is outdated", Toast.LENGTH_LONG).show()
                    }
                    val bundle = Bundle()
                    bundle.putLong("value", diff)
                    FirebaseAnalytics.getInstance(mContext).logEvent("error_outdated_widget", bundle)
                }
                setUserProperty("outdatedWidget", if (outdated) 1 else 0)
            }
        }
    }

    fun setUserProperty(propertyName: String, value: Long) {
        AHelper.setUserProperty(propertyName, value)
        // Both overloads store a string in the map, so the export shows numbers and text the same
        // way.
        mUserProperties[propertyName] = "" + value
    }

    fun setUserProperty(propertyName: String, value: String) {
        AHelper.setUserProperty(propertyName, value)
        mUserProperties[propertyName] = value
    }

    @SuppressLint("HardwareIds")
    fun getUserInfoExport(): String {
        var ret = ""
        ret += " App version: " + ProjectApp.appVersionName + " (" + ProjectApp.appVersionCode + ")\n"
        ret += " OS version: " + Build.VERSION.SDK_INT + "\n"
        ret += " Model: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\n"
        ret += " Device: " + android.os.Build.DEVICE + "\n"
        // Iterating a synchronized map requires holding its own lock. Without it, a concurrent
        // write from the IO coroutine could fail the loop.
        synchronized(mUserProperties) {
            for ((key, value) in mUserProperties) {
                ret += " $key: $value\n"
            }
        }
        // Root detection runs again here, not read from the stored "rooted" property, so the root
        // type is always read at export time.
        val rootInfo = RootDetectionUtils.getRootInfo(mContext)
        if (rootInfo.isRooted) {
            ret += " rootType: " + rootInfo.rootInfo + "\n"
        }
        // These three values are read through SL instead of Core, one lookup per line.
        ret += " Nickname: " + SL.get(Config::class.java).nickname + "\n"
        ret += " GUID: " + SL.get(Config::class.java).installationUUID + "\n"
        ret += " LTV: " + SL.get(Config::class.java).loginToken + "\n"
        return ret
    }

    /**
     * Gives the same header and identity lines as getUserInfoExport, but without the device name,
     * the stored properties or the root information.
     */
    fun getUserInfoExportSimple(): String {
        var ret = ""
        ret += " App version: " + ProjectApp.appVersionName + " (" + ProjectApp.appVersionCode + ")\n"
        ret += " OS version: " + Build.VERSION.SDK_INT + "\n"
        ret += " Model: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\n"
        ret += " Nickname: " + SL.get(Config::class.java).nickname + "\n"
        ret += " GUID: " + SL.get(Config::class.java).installationUUID + "\n"
        ret += " LTV: " + SL.get(Config::class.java).loginToken + "\n"
        return ret
    }

    companion object {
        /**
         * Twenty minutes without a successful widget update counts as outdated.
         */
        private val WIDGET_OUTDATED_TIME_MS = TimeUnit.MINUTES.toMillis(20)
    }

    init {
        // Copies the constructor argument into the property declared without an initializer.
        this.mContext = mContext
    }
}
