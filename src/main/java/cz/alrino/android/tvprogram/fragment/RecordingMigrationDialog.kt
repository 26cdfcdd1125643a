/*
 * Shows a dialog built from the dialog_recording_migration layout with two buttons. Both buttons
 * record the dialog's display in Config. The positive button then opens the LOGIN destination
 * through LepsiTVPlayerSupport.openActivityByType.
 */
package cz.alrino.android.tvprogram.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport

import eu.inmite.android.fw.SL

class RecordingMigrationDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): RecordingMigrationDialog {
            return RecordingMigrationDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_recording_migration, container)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        builder.setView(R.layout.dialog_recording_migration)
        // The click dismisses the dialog first, then marks it as shown, and only then starts
        // navigation. requireActivity therefore runs inside the click, not when the dialog is
        // built.
        builder.setPositiveButton(getString(R.string.register_or_login)) { di, _ ->
            di.dismiss()

            SL.get(Config::class.java).setLepsiTVMigrationDialogDisplaied()
            LepsiTVPlayerSupport.openActivityByType(requireActivity(), LepsiTVPlayerSupport.Type.LOGIN)
        }
        // The label depends on the stored value. While lastLepsiTVMigrationDialogDisplayed is
        // below 1 (for example 0) it reads later; otherwise it reads cancel. Either way the click
        // records the display and closes the dialog.
        builder.setNegativeButton(getString(if (SL.get(Config::class.java).lastLepsiTVMigrationDialogDisplayed < 1L) R.string.later else android.R.string.cancel)) { di, _ ->
            SL.get(Config::class.java).setLepsiTVMigrationDialogDisplaied()

            di.dismiss()
        }

        return builder.create()
    }
}
