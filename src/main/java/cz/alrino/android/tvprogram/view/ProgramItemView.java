/*
 * Shows one Program as a list row and implements ISettableView, whose setData delegates to
 * setProgram. setProgram fills the name, the description, the start and end times, the type strip
 * and the progress, copies the channel id, and sets a favorite background and an indicator icon.
 * The channel logo starts hidden, and showChannelImage loads it by the stored channelId, so that
 * id must be set first. showDate switches the row between a date label and a progress bar. The
 * date text is written only in setStartTime and only when the label is visible, so showDate(true)
 * has to come before setProgram.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramTypeEnum;

import eu.inmite.android.fw.adapters.RecylerViewAdapter;
import eu.inmite.android.fw.adapters.interfaces.ISettableView;

import java.util.Date;

public class ProgramItemView extends LinearLayout implements ISettableView<Program> {

	/**
	 * getId and setId below read and write this field instead of passing the value to the base
	 * View.
	 */
	private int id;
	private TextView name;
	private TextView description;
	private TextView vTimeEnd;
	private TextView vTimeStart;
	private Date      mDate;
	private TextView vDate;
	private Time         timeInternal;
	private ProgressBar  progress;
	private int          channelId;
	public  ChannelLogoView vProgramChannel;
	public  LinearLayout    programBox;
	public  LinearLayout    timeBox;
	private View        programType;

	private IconIndicatorDrawable mIconIndicator;

	public ProgramItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vProgramChannel = (ChannelLogoView) findViewById(R.id.program_channel);
		programBox =      (LinearLayout) findViewById(R.id.program_box);
		timeBox =         (LinearLayout) findViewById(R.id.program_time_box);
		name =            (TextView) findViewById(R.id.program_name);
		description =     (TextView) findViewById(R.id.program_description);
		vTimeStart =      (TextView) findViewById(R.id.program_time);
		vTimeEnd =        (TextView) findViewById(R.id.program_time_end);
		progress =        (ProgressBar) findViewById(R.id.program_progress);
		// The logo stays hidden until showChannelImage(true) is called.
		vProgramChannel.setVisibility(GONE);
		vDate =  (TextView) findViewById(R.id.date);
		// In the layout editor preview the date label keeps its designed look; at runtime it
		// starts hidden and empty until showDate(true).
		if (!isInEditMode()) {
			vDate.setVisibility(GONE);
			vDate.setText("");
		}
		programType = findViewById(R.id.program_type);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name.getText().toString();
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public String getDescription() {
		return description.getText().toString();
	}

	public void setDescription(String description) {
		// Null, empty and one-character descriptions such as "-" are all shown as empty text.
		if (TextUtils.isEmpty(description) || description.length() < 2) {
			description = "";
		}
		this.description.setText(description);
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getChannelId() {
		return channelId;
	}

	/**
	 * Show channel image
	 *
	 * @param show if true show image otherwise hide it
	 */
	public void showChannelImage(boolean show) {
		if (show) {
			vProgramChannel.setVisibility(VISIBLE);
			// The image is loaded by channelId, which is 0 until setChannelId or setProgram stores
			// a positive id.
			Core.getInstance().getChannelImageLoader().displayImageByChannelId(channelId, vProgramChannel);
		} else {
			vProgramChannel.setVisibility(GONE);
			vProgramChannel.setContentDescription("");
		}
	}

	public void showDate(boolean isAnnounce) {
		// The date label and the progress bar are shown one at a time here, but a later
		// setProgress call sets the bar's visibility again from the progress value.
		if (isAnnounce) {
			vDate.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
		} else {
			vDate.setVisibility(GONE);
			progress.setVisibility(VISIBLE);
		}
	}

	public Time getTime() {
		return timeInternal;
	}

	public void setStartTime(Time time) {
		if (time != null) {
			// Only non-null times are stored, so getTime returns the last non-null start that was
			// set.
			timeInternal = time;
			String sTime = DateTimeUtil.formatTime(time);
			vTimeStart.setText(sTime);
			vTimeStart.setContentDescription(getContext().getString(R.string.program_time_start_desc, sTime));
			// A hidden date label is left untouched, so its text can lag behind the start time
			// until the row is rebound while it is visible.
			if (vDate.getVisibility() == VISIBLE) {
				// show day name and date in two lines
				vDate.setText(DateTimeUtil.getDayInWeekName(time) + "\n" + DateTimeUtil.toDateWithoutYear(time));
			}
		}
	}

	public void setEndTime(Time time) {
		if (time != null) {
			String sTime = DateTimeUtil.formatTime(time);
			vTimeEnd.setText(sTime);
			vTimeEnd.setContentDescription(getContext().getString(R.string.program_time_end_desc, sTime));
		}
	}

	public int getProgress() {
		return progress.getProgress();
	}

	public void setProgress(float progress) {
		// The float is rounded, so 42.6 becomes 43. A progress of 0 or less makes the bar
		// INVISIBLE, which keeps its layout space.
		this.progress.setProgress(Math.round(progress));
		this.progress.setVisibility(progress > 0 ? VISIBLE : INVISIBLE);
	}

	public void setType(ProgramTypeEnum type) {
		PaintDrawable pd = new PaintDrawable(type.getColor());
		programType.setBackgroundDrawable(pd);
	}

	public void setProgram(Program program) {
		setId(program.getId());
		setDate(program.getDate());
		setName(program.getName());
		setDescription(program.getDesc());
		setStartTime(program.getStart());
		setEndTime(program.getEnd());
		setType(program.getType());
		setProgress(program.getProgress());
		// The channel id is copied only when it is positive; otherwise the logo is hidden and
		// channelId keeps whatever value it had before.
		if (program.getChannelId() > 0) {
			setChannelId(program.getChannelId());
		} else {
			showChannelImage(false);
		}
		if (program.isFavorite()) {
			// A non-favorite row has its background cleared, so a reused row does not keep the
			// favorite color.
			setBackgroundColor(getResources().getColor(R.color.programlist_favorite_bg));
		} else {
			setBackground(null);
		}
		if (program.isFavorite() || program.isRecording()) {
			// The indicator drawable is created once per row and reused on every later bind.
			if (mIconIndicator == null) {
				mIconIndicator = new IconIndicatorDrawable(getContext());
			}

			mIconIndicator.setProgram(program);
			name.setCompoundDrawablesWithIntrinsicBounds(mIconIndicator, null, null, null);
		} else {
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

	}

	public void setEventListener(RecylerViewAdapter.ViewItemEventListener<Program> listener) {

	}

	@Override
	public void setData(Program model) {
		setProgram(model);
	}

	/**
	 * The date is only stored for getDate; no view in this row shows it.
	 */
	public void setDate(Date date) {
		this.mDate = date;
	}

	public Date getDate() {
		return mDate;
	}
}
