/*
 * Builds the long-press menu for a program row and carries out the chosen action: sharing a
 * fetched detail link, changing favorites, adding a calendar entry, or changing a recording.
 * Recording actions first store the program and repeat flag in fields, then start automatic
 * sign-in on the hosting SignProjectBaseActivity. The change itself runs later in onSignedIn,
 * which reads those fields, adds or removes the recording and clears them. Subclasses supply
 * refreshProgram, which is called after each change so the list shows the new state.
 */
package cz.alrino.android.tvprogram.fragment

import android.content.Intent
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.snackbar.Snackbar

import cz.alrino.android.smartexecutor.ApiService
import cz.alrino.android.smartexecutor.CallApiListener
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.api.ProgramDetailRequest
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.ISignRequired
import cz.alrino.android.tvprogram.helpers.AddRemoveOperationHelper
import cz.alrino.android.tvprogram.helpers.RecordingOperation
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.model.ProgramDetail
import cz.alrino.android.tvprogram.notification.FavoriteProgramManager
import cz.alrino.android.tvprogram.service.RemoteConfig
import cz.alrino.android.util.AndroidUtil

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper

import java.util.Date

abstract class ProgramContextMenuFragment : ProjectBaseListFragment(), ISignRequired {

    /**
     * Program waiting for sign-in before its recording is added or removed; null when nothing is
     * pending.
     */
    private var mProgramToRecord: Program? = null
    /**
     * Set only by the repeated-record item; it picks recording mode 2 instead of 1 in onSignedIn.
     */
    private var mProgramToRecordRepeating: Boolean = false
    /**
     * Recording helper rebuilt on each successful sign-in and bound to the fragment's current
     * view.
     */
    private var mRecOperation: RecordingOperation? = null

    abstract fun refreshProgram(onlyVisibleItems: Boolean)

    /**
     * Item ids here must match the branches in onContextItemSelectedHandle: 3 and 4 add a favorite
     * once or repeatedly, 5 removes it, 7 and 8 record once or repeatedly, 9 deletes or cancels a
     * recording, 1 shares, and 6 adds to the calendar.
     */
    fun onCreateContextMenuHandle(menu: ContextMenu, program: Program, groupId: Int) {
        if (program.isFavorite) {
            menu.add(groupId, 5, Menu.NONE, R.string.program_removeFromFavorite)
        } else {
            menu.add(groupId, 3, Menu.NONE, R.string.program_addToFavorite)
            menu.add(groupId, 4, Menu.NONE, R.string.program_addToFavorite_repeated)
        }
        // recording
        if (program.isRecordable && SL.get(RemoteConfig::class.java).isRecordingEnabled) {
            if (!program.isRecording) {
                menu.add(groupId, 7, Menu.NONE, R.string.program_record)
                menu.add(groupId, 8, Menu.NONE, R.string.program_record_repeated)
            } else {
                if (program.isEnded) {
                    menu.add(groupId, 9, Menu.NONE, R.string.program_record_delete)
                } else {
                    menu.add(groupId, 9, Menu.NONE, R.string.program_record_cancel)
                }
            }
        }
        menu.add(groupId, 1, Menu.NONE, R.string.program_share)
        menu.add(groupId, 6, Menu.NONE, R.string.program_add2Calendar)
    }

    fun onContextItemSelectedHandle(item: MenuItem, program: Program): Boolean {
        // Cleared on every selection so a record or cancel choice does not inherit the repeat flag
        // left by an earlier item 8.
        mProgramToRecordRepeating = false
        when (item.itemId) {
            1 -> {
                AHelper.sendEvent("click", "ProgramList/ProgramContextMenu", "share", 0L)
                val apiService = SL.get(ApiService::class.java)
                // The share text needs the detail URL, so the chooser opens only after the detail
                // request returns.
                apiService.callApi(ProgramDetailRequest(program.channelId, Date(program.startInMillis)), object : CallApiListener<ProgramDetail, Void>() {
                    override fun onApiCallResponse(programDetail: ProgramDetail) {
                        val sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.type = "text/plain"
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, program.name)
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, programDetail.url)
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.program_share_with)))
                    }
                })

                return true
            }
            2 -> {
                AHelper.sendEvent("click",
                        "ProgramList/ProgramContextMenu",
                        "addFavorite",
                        Core.getInstance().dbHelper.favsProgramCount)
                FavoriteProgramManager(requireContext()).addToFavorite(
                        program
                ) { refreshProgram(true) }

                return true
            }
            4 -> {
                AHelper.sendEvent("click",
                        "ProgramList/ProgramContextMenu",
                        "addFavorite",
                        Core.getInstance().dbHelper.favsProgramCount)
                FavoriteProgramManager(requireContext()).addToFavoriteRepeatedly(
                        program
                ) { refreshProgram(true) }

                return true
            }
            // Unlike the other favorite branches, this refresh passes false.
            3 -> {
                AHelper.sendEvent("click",
                        "ProgramList/ProgramContextMenu",
                        "addFavorite",
                        Core.getInstance().dbHelper.favsProgramCount)
                FavoriteProgramManager(requireContext()).addToFavoriteOnce(
                        program
                ) { refreshProgram(false) }
                return true
            }
            5 -> {
                AHelper.sendEvent("click",
                        "ProgramList/ProgramContextMenu",
                        "removeFavorite",
                        Core.getInstance().dbHelper.favsProgramCount)
                // No callback is given for removal, so the list is refreshed straight after the
                // call.
                FavoriteProgramManager(requireContext()).removeFromFavorite(program)
                refreshProgram(true)

                return true
            }
            6 -> {
                AHelper.sendEvent("click", "ProgramList/ProgramContextMenu", "addToCalendar", 0)
                AndroidUtil.add2Calendar(activity, program)
                return true
            }
            // Recording waits for sign-in; onSignedIn finishes the operation using the stored
            // program.
            7 -> {
                mProgramToRecord = program
                (activity as SignProjectBaseActivity).signInAuto()
                return true
            }
            8 -> {
                mProgramToRecordRepeating = true
                mProgramToRecord = program
                (activity as SignProjectBaseActivity).signInAuto()
                return true
            }
            // The program is stored the same way; because it is already recording, onSignedIn
            // takes the remove branch.
            9 -> {
                mProgramToRecord = program
                (activity as SignProjectBaseActivity).signInAuto()
                return true
            }
            else -> {
                Core.getInstance().showToast(R.string.app_not_implemented_yet)
                return super.onContextItemSelected(item)
            }
        }
    }

    /**
     * Runs the pending recording change, if any. A program that is not recording is added with
     * mode 1, or 2 when repeated, and marked locally with that mode; a recording one is removed
     * and reset to mode 0. The pending fields are then cleared, so a later sign-in does nothing.
     */
    override fun onSignedIn(@Suppress("UNUSED_PARAMETER") account: GoogleSignInAccount?) {
        if (mProgramToRecord != null) {
            initRecordingSupport()
            val recOperation = mRecOperation
            val program = mProgramToRecord
            if (!program!!.isRecording) {
                recOperation!!.add(program, if (mProgramToRecordRepeating) 2 else 1)
                program.setRecordingMode(if (!mProgramToRecordRepeating) 1 else 2)
                AHelper.sendEvent("recordings", "add", "programList", 0L)
            } else {
                recOperation!!.remove(program)
                program.setRecordingMode(0)
                AHelper.sendEvent("recordings", "delete", "programList", 0L)
            }
            mProgramToRecord = null
            mProgramToRecordRepeating = false
            refreshProgram(true)
        }
    }

    /**
     * Detaches the callback from any previous helper so its late results no longer trigger
     * refreshes. It then creates a fresh helper whose cancel and end callbacks both reload the
     * list.
     */
    private fun initRecordingSupport() {
        if (mRecOperation != null) {
            mRecOperation!!.setCallBack(null)
        }
        mRecOperation = RecordingOperation(requireView())
        mRecOperation!!.setCallBack(object : AddRemoveOperationHelper.IAddRemoveCallback() {
            override fun onCancelOperation(operationType: Int) {
                refreshProgram(true)
            }

            override fun onOperationEnd(operationType: Int) {
                refreshProgram(true)
            }
        })
    }

    /**
     * The pending program is not cleared here, so a later successful sign-in still applies it.
     */
    override fun onSignedInFailed(@Suppress("UNUSED_PARAMETER") status: Status) {
        Snackbar.make(requireView(), R.string.error_operation_failed, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
