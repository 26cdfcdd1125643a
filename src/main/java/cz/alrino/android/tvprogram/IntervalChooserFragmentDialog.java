/*
 * Dialog for choosing a daily time interval with an on/off checkbox. show replaces any dialog that
 * has the same request-code tag and passes the arguments "enabled", "from" and "to", where times
 * are minutes since midnight. onCreateDialog inflates the layout and loads those values into a
 * checkbox and two time pickers. On OK, the picked times are converted back to minutes. They are
 * sent, with the checkbox state and the request code, to the target fragment and the activity,
 * whichever implement the callback interface.
 */
package cz.alrino.android.tvprogram;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.alrino.android.fw.DebugLog;

public class IntervalChooserFragmentDialog extends DialogFragment {

	/////  UI
	private TimePicker vTimeFrom, vTimeTo;
	private CheckBox vEnable;

	public static Fragment show(FragmentManager fm, Bundle extras, Fragment targetFragment, int requestCode) {


		try {
			FragmentTransaction ft = fm.beginTransaction();

			// The tag includes the request code, so dialogs with different codes can coexist,
			// while a second show with the same code replaces the first.
			IntervalChooserFragmentDialog fragment = (IntervalChooserFragmentDialog) fm.findFragmentByTag("intervalChooser" + requestCode);
			if (fragment != null) {
				DebugLog.v("IntervalChooserFragmentDialog.show() - found and close existing message dialog");

				ft.remove(fragment);
			}
			fragment = new IntervalChooserFragmentDialog();
			// An empty bundle keeps getArguments non-null, so onCreateDialog falls back to
			// defaults of false and 0.
			fragment.setArguments(extras == null ? new Bundle() : extras);

			if (targetFragment != null) {
				fragment.setTargetFragment(targetFragment, requestCode);
			}

			fragment.show(ft, "intervalChooser" + requestCode);

			DebugLog.v("IntervalChooserFragmentDialog.show() - show dialog was called");
			return fragment;
		} catch (Exception e) {
			DebugLog.wtf("IntervalChooserFragmentDialog.show() - failed", e);
			return null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		final FragmentActivity context = getActivity();


		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_interval_chooser, null, false);
		alert.setView(v);

		vEnable = (CheckBox) v.findViewById(R.id.checkbox_checked);
		vTimeFrom = (TimePicker) v.findViewById(R.id.time_from);
		vTimeTo = (TimePicker) v.findViewById(R.id.time_to);


		vEnable.setChecked(getArguments().getBoolean("enabled", false));
		// Attached after setChecked, so it reacts only to the user's toggles; the pickers start in
		// their layout's enabled state.
		vEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vTimeFrom.setEnabled(isChecked);
				vTimeTo.setEnabled(isChecked);
			}
		});

		// times are stored as minutes since midnight
		int minutesFrom = getArguments().getInt("from", 0);
		vTimeFrom.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		// Example: 450 minutes gives hour 7 and minute 30.
		vTimeFrom.setCurrentHour(minutesFrom / 60);
		vTimeFrom.setCurrentMinute(minutesFrom % 60);


		int minutesTo = getArguments().getInt("to", 0);
		vTimeTo.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		vTimeTo.setCurrentHour(minutesTo / 60);
		vTimeTo.setCurrentMinute(minutesTo % 60);

		// onInputEnter runs before dismiss, while the picker views still hold the chosen values.
		alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
			onInputEnter(dialog);
			dialog.dismiss();
		});
		alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
			dialog.cancel();
		});


		AlertDialog dialog = alert.create();

		dialog.setCancelable(true);
		setCancelable(true);

		return dialog;
	}


	/**
	 * Both checks run, so when the target fragment and the activity each implement the callback,
	 * both are notified.
	 */
	public void onInputEnter(DialogInterface di) {
		if (getTargetFragment() != null) {
			if (getTargetFragment() instanceof IntervalChooserDialogCallback) {
				callCallback((IntervalChooserDialogCallback) getTargetFragment());
			}
		}

		if (getActivity() != null) {
			if (getActivity() instanceof IntervalChooserDialogCallback) {
				callCallback((IntervalChooserDialogCallback) getActivity());
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}


	private void callCallback(IntervalChooserDialogCallback c) {
		// Example: 22:15 becomes 22 * 60 + 15 = 1335.
		int from = vTimeFrom.getCurrentHour() * 60 + vTimeFrom.getCurrentMinute();
		int to = vTimeTo.getCurrentHour() * 60 + vTimeTo.getCurrentMinute();

		// The request code is the one passed to show when a target fragment was set; otherwise
		// getTargetRequestCode returns 0.
		c.onIntervalChooserDialogSave(getTargetRequestCode(), vEnable.isChecked(), from, to);
	}


	public interface IntervalChooserDialogCallback {

		void onIntervalChooserDialogSave(int requestCode, boolean enabled, int from, int to);
	}

}
