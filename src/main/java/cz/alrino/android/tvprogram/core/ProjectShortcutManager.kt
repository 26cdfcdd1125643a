/*
 * Keeps the launcher's dynamic shortcuts in line with the app's config by clearing them and
 * building a fresh list whose entries depend on the startup mode and on whether a login token is
 * set. The companion functions wrap the instance methods and log any exception instead of throwing
 * it. createShortcuts builds only when the favorites shortcut is absent, while updateShortcuts
 * rebuilds every time, after a short delay on a background coroutine. A small builder collects
 * ShortcutInfo objects, and extensions on ShortcutInfo.Builder turn resource ids and target names
 * into labels, icons and view intents.
 */
package cz.alrino.android.tvprogram.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.R
import eu.inmite.android.fw.SL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@RequiresApi(Build.VERSION_CODES.N_MR1)
class ProjectShortcutManager(private val context: Context) {
    @SuppressLint("WrongConstant")
    fun createShortcuts() {
        // Runs only when the app's dynamic shortcuts do not exist yet, so a later config change is
        // applied only through updateShortcuts.
        if (areShortcutsSupported() && areShortcutsCreatedAlready() == false) {
            createShortcutsInternal()
        }
    }

    @SuppressLint("WrongConstant")
    fun updateShortcuts() {
        if (areShortcutsSupported() == false)
            return

        createShortcutsInternal()
    }

    @SuppressLint("WrongConstant")
    private fun createShortcutsInternal() {
        val shortcutManager: ShortcutManager = context.getSystemService(ShortcutManager::class.java)
        val config = SL.get(Config::class)

        // Clearing first means a rebuild never keeps an entry whose condition no longer holds,
        // such as recordings after the login token becomes empty.
        shortcutManager.removeAllDynamicShortcuts()
        val shortcuts = createShortcuts(context) {
            // Startup mode "channels" drops now_in_tv and "fav" drops program, while any other
            // value shows both; for example "fav" with no token yields now_in_tv and
            // favorite_programs.
            if (config.startupMode != "channels") {
                addShortcut("now_in_tv") {
                    setShortLabel(R.string.main_actual)
                    setIcon(R.drawable.shortcut_now_in_tv)
                    setTarget("now")
                }
            }

            addShortcut("favorite_programs") {
                setShortLabel(R.string.shortcut_favorite_programs)
                setLongLabel(R.string.menu_favProgram)
                setIcon(R.drawable.shortcut_favorites)
                setTarget("program-list-favorite")
            }

            if (config.startupMode != "fav") {
                addShortcut("program") {
                    setShortLabel(R.string.shortcut_favorite_channels_program)
                    setIcon(R.drawable.shortcut_program)
                    setTarget("program")
                }
            }

            if (config.loginToken.isNotEmpty()) {
                addShortcut("recordings") {
                    setShortLabel(R.string.main_recordings)
                    setIcon(R.drawable.shortcut_recordings)
                    setTarget("recordings")
                }
            }
        }

        // The shortcuts are set in one call, in the order they were added inside the builder
        // block.
        shortcutManager.dynamicShortcuts = shortcuts
    }

    /**
     * Runs the block with a new builder as receiver, so each addShortcut call inside it appends in
     * order and the collected list is returned.
     */
    private fun createShortcuts(context: Context, function: ShortcutBuilder.() -> Unit): List<ShortcutInfo> {
        val builder = ShortcutBuilder(context)
        builder.function()
        return builder.shortcuts
    }

    private fun areShortcutsSupported(): Boolean {
        // The companion entry points construct this class without their own version check, so this
        // runtime test is what skips older platforms.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    }

    @SuppressLint("WrongConstant")
    private fun areShortcutsCreatedAlready(): Boolean {
        val shortcutManager: ShortcutManager = context.getSystemService(ShortcutManager::class.java)
        val shortcuts = shortcutManager.dynamicShortcuts
        // Only the app's own count (favorite_programs is always set): the HTTP inspector adds its
        // own shortcut, maybe before these are created.
        return shortcuts.any { it.id == "favorite_programs" }
    }

    /**
     * Each addShortcut makes a platform builder for the id, applies the block to it, builds it and
     * appends the result.
     */
    class ShortcutBuilder(private val context: Context) {
        internal val shortcuts = mutableListOf<ShortcutInfo>()

        @RequiresApi(Build.VERSION_CODES.N_MR1)
        fun addShortcut(id: String, function: (ShortcutInfo.Builder).() -> Unit) {
            val builder = ShortcutInfo.Builder(context, id)
            builder.function()
            shortcuts.add(builder.build())
        }
    }

    companion object {
        /**
         * Runs on the caller's thread, and a failing shortcut call is only logged, so the caller
         * never sees it.
         */
        fun createShortcuts(context: Context) {
            try {
                val manager = ProjectShortcutManager(context)
                manager.createShortcuts()
            } catch (e: Exception) {
                DebugLog.wtf("ProjectShortcutManager.updateShortcuts() failed", e)
            }
        }

        @JvmStatic
        fun updateShortcuts(context: Context) {
            // The caller returns at once, and the rebuild starts 200 ms later on a background
            // thread. Because the coroutine is in GlobalScope, it is not cancelled with any screen
            // or component.
            GlobalScope.launch(Dispatchers.Default) {
                try {
                    delay(200)
                    val manager = ProjectShortcutManager(context)
                    manager.updateShortcuts()
                } catch (e: Exception) {
                    DebugLog.wtf("ProjectShortcutManager.updateShortcuts() failed", e)
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    fun ShortcutInfo.Builder.setShortLabel(resId: Int): ShortcutInfo.Builder {
        return setShortLabel(context.getString(resId))
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    @Suppress("SameParameterValue")
    fun ShortcutInfo.Builder.setLongLabel(resId: Int): ShortcutInfo.Builder {
        return setLongLabel(context.getString(resId))
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    @SuppressLint("SdCardPath")
    fun ShortcutInfo.Builder.setTarget(target: String): ShortcutInfo.Builder {
        val uri = Uri.parse("app://listings.example/$target")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(context.packageName)
        setIntent(intent)
        return this
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    @Suppress("SameParameterValue")
    fun ShortcutInfo.Builder.setIcon(resId: Int): ShortcutInfo.Builder {
        return setIcon(Icon.createWithResource(context, resId))
    }

}
