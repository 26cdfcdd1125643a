/*
 * Bootstraps the application process by checking required splits, setting up logging with
 * Crashlytics and analytics reporting, starting services through SL, scheduling background work
 * off the main thread, applying the theme and detecting version upgrades. The order of steps in
 * onCreate matters: initErrorReporting fills appVersionCode and the debug flag, and later steps
 * read both. The companion object holds this process-wide state for static callers. Every shared
 * preferences file is wrapped, and memory pressure callbacks are forwarded as OnLowMemoryEvent on
 * the EventBus.
 */
package cz.alrino.android.tvprogram.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsTools

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.fw.DebugLog.HandledException
import cz.alrino.android.fw.DebugLog.IEventCallback
import cz.alrino.android.fw.DebugLog.Level
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.api.ServerConnector
import cz.alrino.android.tvprogram.events.OnAppUpdateEvent
import cz.alrino.android.tvprogram.events.OnLowMemoryEvent
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager
import cz.alrino.android.tvprogram.service.EventBus
import cz.alrino.android.tvprogram.service.FileLoggerService
import cz.alrino.android.tvprogram.service.RemoteConfig
import cz.alrino.android.tvprogram.widget.WidgetProviderFavChannels
import cz.alrino.android.util.DebugUtils

import eu.inmite.android.fw.App
import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper
import eu.inmite.android.fw.utils.ExceptionUtil
import eu.inmite.android.fw.utils.UIUtils

import okhttp3.OkHttpClient

class ProjectApp : App(), Configuration.Provider {
    // WorkManager starts on demand from this (its manifest initializer is not merged here)
    // the default process is the one named as the package
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().setDefaultProcessName(packageName).build()

    /**
     * Runs on the main thread at process start; anything put in the AsyncTask block runs in
     * parallel with the rest of this method, so it must not be relied on by the later steps.
     */
    @SuppressLint("StaticFieldLeak")
    public override fun onCreate() {
        val trace = FirebasePerformance.startTrace("ProjectApp_onCreate")

        // This verifies that all required splits are installed at runtime. If any are not present,
        // disable the app's features that depend on those splits and return true, otherwise returns false.
        val manager = MissingSplitsManagerFactory.create(this)
        val disabled = manager.disableAppIfMissingRequiredSplits()
        // When splits are missing the method returns before super.onCreate and before instance is
        // assigned, so no service, logging or companion state is set up in that process.
        if (disabled) {
            trace.stop()
            return
        }

        super.onCreate()

        instance = this
        val appContext = applicationContext
        SL.setApplicationContext(appContext)
        // Must precede every isDebugBuild() call below, because the flag stays false until
        // initErrorReporting reads the package info.
        initErrorReporting()
        if (!isDebugBuild()) {
            initAnalytics()
        }

        DebugLog.i("App started, release build: " + !isDebugBuild() + ", IDE build: " + isIDEBuild())
        DebugLog.i("Device screen info: " + UIUtils.getScreenDensityAsString(this) + "/" + UIUtils.getScreenSizeAsString(this))

        // Creating Core with a context here comes before the no-argument Core.getInstance() calls
        // in the background block and in onAppUpdate.
        Core.getInstance(applicationContext)
        SL.get(RemoteConfig::class).load()
        SL.get(ConnectivityChangeService::class).enable(appContext, true)
        SL.get(UserPropertyUpdater::class).setupStaticProperties()
        SL.get(UserPropertyUpdater::class).updateDynamicProperties()
        // Scheduling, notification setup, shortcuts and log housekeeping run on a pool thread to
        // keep them off the start-up path.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            removeOldGcmScheduledTasks()
            UpdateWorker.scheduleUpdate(applicationContext)
            FavoriteProgramNotificationManager(applicationContext).checkAndInit()
            ProjectShortcutManager.createShortcuts(applicationContext)
            // Debug builds add a file logger as an extra DebugLog callback; other builds call
            // DebugUtils.clean instead.
            if (isDebugBuild()) {
                initDebugLoggingToFile()
            } else {
                DebugUtils.clean(applicationContext)
            }
            Core.getInstance().let {
                if (it.isDocumentAppAvailable && it.isEnableDocumentsRequired) {
                    AnswersLog.logDisabledDocuments()
                }
            }
        }

        FavoriteProgramNotificationManager.createNotificationChannel(applicationContext)
        val config = Core.getInstance(applicationContext).config
        // Forced dark is applied first and setColorTheme may then override it, e.g. forced dark
        // with theme LIGHT ends in MODE_NIGHT_NO; only a null theme keeps MODE_NIGHT_YES.
        if (config.isDarkModeForced) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        setColorTheme(config.colorTheme)
        WidgetProviderFavChannels.updateMyWidgets()

        // Example: stored 240 and installed 250 posts OnAppUpdateEvent(240, 250), runs onAppUpdate
        // which clears the channel image cache since 240 < 246, then stores the new version. If
        // package info could not be read, appVersionCode stays 0 and this branch is skipped.
        if (config.currentAppVersion < appVersionCode) {
            SL.get(EventBus::class).post(OnAppUpdateEvent(config.currentAppVersion, appVersionCode))
            onAppUpdate(config.currentAppVersion, appVersionCode)
            config.updateCurrentAppVersion()
        }

        trace.stop()
    }

    /**
     * Holds one-off migration steps keyed on the version the user upgraded from; each step runs
     * when oldAppVersion is below its threshold.
     */
    fun onAppUpdate(oldAppVersion: Int, newAppVersion: Int) {
        DebugLog.d("ProjectApp.onAppUpdate($oldAppVersion, $newAppVersion)")
        if (oldAppVersion == 0) {
            return // První inicializace je bez updatu =>  nic nespouštět
        }
        if (oldAppVersion < 246) {
            Core.getInstance().channelImageLoader.clearCache()
        }
    }

    @SuppressLint("Deprecated")
    private fun removeOldGcmScheduledTasks() {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                val gcm = GcmNetworkManager.getInstance(this)
                gcm.cancelAllTasks(UpdateService::class.java)
            }
        } catch (ex: Exception) {
            DebugLog.wtf("ProjectApp.removeOldGcmScheduledTasks() failed", ex)
        }
    }

    /**
     * Maps the stored theme to an AppCompat night mode; null leaves the current default mode
     * unchanged.
     */
    fun setColorTheme(theme: Config.Theme?) {
        when (theme) {
            Config.Theme.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            Config.Theme.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            Config.Theme.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            null -> {}
        }
    }

    /**
     * Called only for non-debug builds, so debug runs send nothing through AHelper or HiAnalytics.
     */
    private fun initAnalytics() {
        DebugLog.d("ProjectApp.initAnalytics()")
        AHelper.init(applicationContext)
        HiAnalyticsTools.enableLog()
        HiAnalytics.getInstance(this).setAnalyticsEnabled(true)
    }

    /**
     * The outer catch logs with Log.wtf because DebugLog setup may be what failed; on any failure
     * isErrorReportingInitialized stays false and the user id is not set.
     */
    private fun initErrorReporting() {
        try {
            val logTag = getString(R.string.config_fw_logtag)
            if (!TextUtils.isEmpty(logTag)) {
                DebugLog.setDefaultLogTag(getString(R.string.config_fw_logtag))
            }
            try {
                val pi = packageManager.getPackageInfo(packageName, 0)
                appVersionCode = pi.versionCode
                appVersionName = pi.versionName!!
                isDebugBuild = pi.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            } catch (ex: PackageManager.NameNotFoundException) {
                DebugLog.e(ex.message, ex)
            }
            try {
                // checked before the logging level below is chosen from isDebugBuild
                if (resources.getBoolean(R.bool.config_fw_allowForceDebug) && DebugUtils.existsDebugEnableFile(this@ProjectApp)) {
                    Log.i("SMSTVP", "Debug logging enabled")
                    isDebugBuild = true
                }
            } catch (ex: Exception) {
                DebugLog.e(ex.message, ex)
            }
            // Level.valueOf throws for a resource string that names no Level constant, which lands
            // in the outer catch before the callbacks are registered.
            if (isDebugBuild) {
                DebugLog.setDebugLoggingEnabled(true)
            } else {
                val level = getString(R.string.config_fw_logLevelForNonDebugBuilds)
                DebugLog.setLoggingLevel(Level.valueOf(level))
            }
            isErrorReportingInitialized = true
            // Each DebugLog event becomes a Crashlytics breadcrumb such as "D/Tag message", using
            // the first letter of the level name.
            DebugLog.addEventCallback(object : IEventCallback {
                override fun onEvent(level: Level, tag: String, msg: String) {
                    val shortLevelString = level.name.substring(0, 1)
                    if (!isIDEBuild()) {
                        FirebaseCrashlytics.getInstance().log("$shortLevelString/$tag $msg")
                    }
                }

                // Strips ProjectApp and DebugLog frames from the top of both traces so the report
                // starts at the caller; only enhancedException is recorded.
                override fun onHandledException(tag: String, message: String, enhancedException: HandledException, ex: Throwable) {
                    try {
                        if (!isIDEBuild()) {
                            ExceptionUtil.removeUnwantedClassesFromStacktraceTop(enhancedException, ProjectApp::class.java, DebugLog::class.java)
                            ExceptionUtil.removeUnwantedClassesFromStacktraceTop(ex, ProjectApp::class.java, DebugLog::class.java)
                            FirebaseCrashlytics.getInstance().recordException(enhancedException)
                        }
                    } catch (ex: Exception) {
                        Log.wtf(getString(R.string.config_fw_logtag), "CRITICAL - Reporting failed", ex)
                    }
                }
            })
            val config = Core.getInstance(applicationContext).config
            var nickname = config.nickname
            // An empty or null nickname falls back to the installation UUID for the reporting user
            // id.
            if (TextUtils.isEmpty(nickname)) {
                nickname = config.installationUUID
            }
            FirebaseCrashlytics.getInstance().setUserId(nickname!!)
            FirebaseAnalytics.getInstance(applicationContext).setUserId(nickname)
        } catch (ex: Exception) {
            Log.wtf(getString(R.string.config_fw_logtag), "CRITICAL - Reporting init failed", ex)
        }
    }

    /**
     * Adds the file logger as one more DebugLog callback alongside the Crashlytics one.
     */
    private fun initDebugLoggingToFile() {
        DebugLog.addEventCallback(SL.get(FileLoggerService::class))
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed after the base context is attached so split code and resources are reachable
        // from the application context.
        SplitCompat.install(this)
    }

    /**
     * Every preferences file opened through the application is returned wrapped, keyed by its
     * name.
     */
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        DebugLog.v("ProjectApp.getSharedPreferences() - $name")
        val originalPrefs = super.getSharedPreferences(name, mode)
        return NoMainThreadWriteSharedPreferences.getInstance(originalPrefs, name)
    }

    override fun onTrimMemory(level: Int) {
        DebugLog.v("ProjectApp.onTrimMemory($level)")
        super.onTrimMemory(level)
        // Lower trim levels are only logged; just the running-critical level broadcasts the
        // low-memory event.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            SL.get(EventBus::class).post(OnLowMemoryEvent())
        }
    }

    override fun onLowMemory() {
        DebugLog.v("ProjectApp.onLowMemory()")
        super.onLowMemory()
        // Unlike onTrimMemory, this posts the event unconditionally.
        SL.get(EventBus::class).post(OnLowMemoryEvent())
    }

    companion object {
        /**
         * Assigned in onCreate after the split check; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: ProjectApp
            private set

        @JvmStatic
        var appVersionCode = 0
            private set

        @JvmStatic
        var appVersionName = ""
            private set

        /**
         * Can become true in a non-debuggable build when forced debug is allowed and the
         * debug-enable file exists.
         */
        private var isDebugBuild = false
        private var isErrorReportingInitialized = false
        /**
         * Resolved through SL on each access rather than cached here.
         */
        val httpClient: OkHttpClient
            get() = SL.get(ServerConnector::class).client

        @JvmStatic
        fun isDebugBuild(): Boolean {
            return isDebugBuild
        }

        /**
         * Unlike isDebugBuild, this checks only the package name and needs instance to be
         * assigned.
         */
        @JvmStatic
        fun isDebugBuildByPackageName(): Boolean {
            val packageName = instance.packageName
            return packageName.contains(".debug")
        }

        @JvmStatic
        fun isErrorReportingInitialized(): Boolean {
            return isErrorReportingInitialized
        }

        /**
         * Constant false, so every isIDEBuild check here lets Crashlytics reporting run.
         */
        @JvmStatic
        fun isIDEBuild(): Boolean {
            return false
        }
    }
}
