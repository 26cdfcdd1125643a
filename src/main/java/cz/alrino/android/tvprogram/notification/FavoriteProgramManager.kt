/*
 * Adds and removes favourite programs. Each change goes to Core's database helper, then calls
 * Core.backup, then rebuilds favourite notifications through
 * FavoriteProgramNotificationManager.checkAndInit. A program is added either through a dialog that
 * asks whether to repeat it or add it once, or directly through addToFavoriteRepeatedly and
 * addToFavoriteOnce. Adding posts ProgramAddedToFavorite on the EventBus, while removing forces
 * ProgramListActivity to reload.
 */
package cz.alrino.android.tvprogram.notification

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.events.ProgramAddedToFavorite
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.service.EventBus

import eu.inmite.android.fw.SL

class FavoriteProgramManager(private val mContext: Context) {
    /**
     * Holds the callback from the latest addToFavorite call until a dialog button is pressed.
     */
    private var onSuccessBlock: (() -> Unit)? = null

    fun addToFavorite(program: Program, onSuccessBlock: (() -> Unit)?) {
        askDialog(program)
        // The field is assigned after the dialog is shown. This still works because the button
        // handlers read the field only when clicked.
        this.onSuccessBlock = onSuccessBlock
    }

    fun addToFavoriteRepeatedly(program: Program, onSuccessBlock: (() -> Unit)?) {
        // The second argument true marks a repeated favourite; addToFavoriteOnce passes false in
        // the same place.
        Core.getInstance().dbHelper.addProgramToFavorites(program, true, false)
        Core.getInstance().backup()
        onSuccessBlock?.invoke()
        updateAlarms()

        SL.get(EventBus::class.java).post(ProgramAddedToFavorite())
    }

    fun addToFavoriteOnce(program: Program, onSuccessBlock: (() -> Unit)?) {
        Core.getInstance().dbHelper.addProgramToFavorites(program, false, false)
        Core.getInstance().backup()
        onSuccessBlock?.invoke()
        updateAlarms()

        SL.get(EventBus::class.java).post(ProgramAddedToFavorite())
    }

    fun removeFromFavorite(program: Program?) {
        val dbHelper = Core.getInstance().dbHelper
        // A null program throws here, before the database, backup or alarms are touched.
        dbHelper.removeProgramFromFavorite(program!!)
        Core.getInstance().backup()
        updateAlarms()

        ProgramListActivity.forceReloadProgram()
    }

    fun removeFromFavorite(id: Int) {
        Core.getInstance().dbHelper.removeProgramFromFavorite(id)
        Core.getInstance().backup()
        updateAlarms()

        ProgramListActivity.forceReloadProgram()
    }

    private fun askDialog(program: Program) {
        val builder = MaterialAlertDialogBuilder(mContext)

        builder.setTitle(R.string.fav_type)
        // The warning is appended only when the program's channel is not already a favourite
        // channel.
        val warningMessage = if (Core.getInstance().dbHelper.isChannelFavorite(program.channelId)) ""
        else "\n\n" + mContext.getString(R.string.fav_dialog_warning)
        builder.setMessage(mContext.getString(R.string.fav_dialog_message) + warningMessage)
        // Dismissing the dialog without pressing either button adds nothing and never runs the
        // callback.
        builder.setPositiveButton(R.string.fav_type_repeat) { _, _ -> addToFavoriteRepeatedly(program, onSuccessBlock) }
        builder.setNegativeButton(R.string.fav_type_one) { _, _ -> addToFavoriteOnce(program, onSuccessBlock) }

        builder.create().show()
    }

    private fun updateAlarms() {
        // A new notification manager is created for every add or remove.
        FavoriteProgramNotificationManager(mContext).checkAndInit()
    }
}
