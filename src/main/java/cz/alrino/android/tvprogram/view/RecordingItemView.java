/*
 * Shows one Recording as a list row with an image, the name, a date and length line, a status text
 * and a play/pause button. onFinishInflate binds the views, wires the click listeners and resolves
 * the normal and error text colors once. setData fills every view from the model. Taps on the row
 * box and on the play button go to the listener set by setEventListener. The overflow button and a
 * long press on the box build a popup menu that the listener fills and whose selection goes back
 * to the listener. Both paths use the recording from the latest setData call.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.imageloader.ImageLoader;
import cz.alrino.android.tvprogram.model.ProgramTypeEnum;
import cz.alrino.android.tvprogram.model.Recording;
import cz.alrino.android.util.AndroidExtensionsKt;
import cz.alrino.android.util.DateTimeUtils;

import eu.inmite.android.fw.adapters.RecylerViewAdapter;
import eu.inmite.android.fw.adapters.interfaces.ISettableView;

import java.text.NumberFormat;
import java.util.Date;

public class RecordingItemView extends LinearLayout implements ISettableView<Recording> {

	@BindView(R.id.program_logo)
	ImageView vRecordingImage;
	@BindView(R.id.program_name)
	TextView vProgramName;
	@BindView(R.id.program_description)
	TextView vProgramDescription;
	@BindView(R.id.program_type)
	LinearLayout vProgramType;
	@BindView(R.id.program_box)
	LinearLayout vProgramBox;
	@BindView(R.id.program_status)
	TextView vProgramStatus;
	@BindView(R.id.play_icon)
	ImageView vPlayIcon;
	@BindView(R.id.play_button)
	FrameLayout vPlayButton;
	@BindView(R.id.btn_overflow)
	ImageView vBtnOverflow;

	/**
	 * The overflow menu path checks this for null, but the box and play-button clicks call it
	 * directly, so it must be set before the user can tap.
	 */
	private RecylerViewAdapter.ViewItemEventListener<Recording> mEventListener;

	private Recording mRecording;

	private int defaultColor;
	private int errorColor;

	public RecordingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ButterKnife.bind(this);
		setupEvents();

		// Both colors are resolved from theme attributes once per view, not on every bind.
		defaultColor = AndroidExtensionsKt.getResourceFromAttr(getContext(), R.attr.colorOnBackground, new TypedValue(), true);
		errorColor = AndroidExtensionsKt.getResourceFromAttr(getContext(), R.attr.colorError, new TypedValue(), true);
	}

	private void setupEvents() {
		final View.OnClickListener listener = createOverflowButtonClickListener();

		vBtnOverflow.setOnClickListener(listener);
		vProgramBox
				.	setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						listener.onClick(view);
						return true;
					}
				});

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing the clicked view's id lets the listener tell a tap on the box from a tap
				// on the play button.
				mEventListener.onClick(mRecording, view.getId());
			}
		};

		vProgramBox
				.setOnClickListener(clickListener);
		vPlayButton
				.setOnClickListener(clickListener);
	}

	public void setEventListener(RecylerViewAdapter.ViewItemEventListener<Recording> listener) {
		this.mEventListener = listener;
	}

	@Override
	public void setData(Recording model) {
		mRecording = model;
		vProgramName.setText(model.getName());
		// A repeated recording gets an end icon; the zero id removes it, so a reused row does not
		// keep the icon.
		vProgramName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				(model.isRepeated()) ? R.drawable.ic_recorded_repeat : 0, 0);
		vProgramDescription.setText(getRecordingInfo(model));
		// The color is reset on every bind so that an error color from a previous recording does
		// not stick.
		vProgramStatus.setTextColor(defaultColor);
		// The checks run in priority order, and failure wins over everything else. A recording
		// that becomes playable six days from now fails the four-day test, is not yet playable
		// and, unless it is expired, ends with empty status text.
		if (model.isFailed()) {
			vProgramStatus.setText(R.string.recording_header_failed);
			vProgramStatus.setTextColor(errorColor);
		} else if (model.isBeforePlayable() && isLessThanFourDays(model)) {
			vProgramStatus.setText(getContext().getString(R.string.recording_valid_from, getTimeDiff(model.getPlayableFrom())));
		} else if (model.isPlayable()) {
			vProgramStatus.setText(getContext().getString(R.string.recording_valid_to, getTimeDiff(model.getPlayableTo())));
		} else if (model.isExpired()) {
			vProgramStatus.setText(getContext().getString(R.string.recording_expired));
			vProgramStatus.setTextColor(errorColor);
		} else {
			vProgramStatus.setText("");
		}

		setType(model.getType());
		ImageLoader imageLoader = Core.getInstance().getImageLoader();
		// A null or empty URL clears the image, so a reused row does not show a previous
		// recording's picture.
		if (!TextUtils.isEmpty(model.getImageUrl())) {
			imageLoader.displayImage(model.getImageUrl(), vRecordingImage);
		} else {
			imageLoader.clearImage(vRecordingImage);
		}

		// When the recording cannot be played, the icon is made INVISIBLE so it keeps its space,
		// and the button stops taking clicks and focus.
		if (model.isPlayable()) {
			vPlayIcon.setVisibility(View.VISIBLE);
			vPlayButton.setClickable(true);
			vPlayButton.setFocusable(true);
			if (model.isCurrentlyPlayed()) {
				vPlayIcon.setImageResource(R.drawable.ic_pause_circle_filled_big);
			} else {
				vPlayIcon.setImageResource(R.drawable.ic_play_circle_filled_big);
			}
		} else {
			vPlayIcon.setVisibility(View.INVISIBLE);
			vPlayButton.setClickable(false);
			vPlayButton.setFocusable(false);
		}
	}

	private boolean isLessThanFourDays(Recording model) {
		// 96 hours is 345,600,000 ms, which fits in an int, so the product does not overflow. A
		// start time that has already passed gives a negative difference and also counts as less
		// than four days.
		long fourDays = 96 * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		long diff = model.getPlayableFrom().getTime() - now;
		return diff < fourDays;
	}

	private CharSequence getTimeDiff(Date date) {
		// The span is relative to now, uses minutes as the smallest unit and abbreviates units,
		// for both future and past dates.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	private String getRecordingInfo(Recording model) {
		// Builds the text "day name, date time, N" followed by the minutes label. The length is
		// given in seconds, divided by 60 and printed as a whole number in the locale's format.
		return DateTimeUtil.getDayInWeekName(model.getStart()) + ", " + DateTimeUtils.formatDate(model.getStart())
				+ " " + DateTimeUtil.formatTime(model.getStart()) + ", "
				+ NumberFormat.getIntegerInstance().format(model.getLengthInS() / 60) +
				" " + getContext().getString(R.string.program_minutes);
	}

	public void setType(ProgramTypeEnum type) {
		PaintDrawable pd = new PaintDrawable(type.getColor());
		vProgramType.setBackgroundDrawable(pd);
	}

	private View.OnClickListener createOverflowButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new popup is built on each click and anchored to the clicked view, which is
				// either the overflow button or the box.
				PopupMenu popupMenu = new PopupMenu(getContext(), view);
				MenuInflater inflater = popupMenu.getMenuInflater();

				if (mEventListener != null) {
					// The listener adds the menu items for the current recording; without a
					// listener the popup is shown with no items.
					mEventListener.onCreateOverflowMenu(inflater, popupMenu.getMenu(), mRecording);
				}
				bindPopupMenuItemClickListener(popupMenu);
				// and finally display
				popupMenu.show();
			}

			private void bindPopupMenuItemClickListener(PopupMenu menu) {
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// The selection is reported with the recording bound at that moment.
						// Without a listener it returns false, which leaves the item unhandled.
						if (mEventListener != null) {
							return mEventListener.onOverflowMenuItemSelected(menuItem, mRecording);
						}
						return false;
					}
				});
			}
		};
	}


}
