/*
 * Renders one row of the current-program grid: the channel logo, the program on air with its
 * progress, and the next program. onFinishInflate binds the views and attaches click listeners
 * that read mData, the item last passed to setData, so setData must run before any click. Clicking
 * the logo opens the channel's program list at the first program's start, and clicking a program
 * box opens that program's detail. setData fills in up to two programs and hides the boxes that
 * have none.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.fragment.CurrentProgramFragment;
import cz.alrino.android.tvprogram.model.Program;

import eu.inmite.android.fw.adapters.RecylerViewAdapter;
import eu.inmite.android.fw.adapters.interfaces.ISettableView;

/**
 * Class CurrentProgramView: container for one line of current program grid
 *
 */
public class CurrentProgramView extends LinearLayout implements ISettableView<CurrentProgramFragment.CurrentProgram>
{

    /**
     * The channel logo is also the click target that opens the channel's program list.
     */
    @BindView(R.id.vChannelLogo)
    ChannelLogoView vProgramChannel;
    @BindView(R.id.vProgramBox1)
    LinearLayout vProgramBox1;
    @BindView(R.id.vProgramBox2)
    LinearLayout vProgramBox2;
    @BindView(R.id.vNoProgramLabel)
    TextView vNoProgramLabel;
    @BindView(R.id.vProgramTime)
    TextView vProgramTime;
    @BindView(R.id.vProgramName)
    TextView vProgramName;
    @BindView(R.id.vProgramType)
    LinearLayout vProgramType;
    @BindView(R.id.vProgramProgressBar)
    ProgressBar vProgramProgressBar;
    @BindView(R.id.vNextProgramTime)
    TextView vNextProgramTime;
    @BindView(R.id.vNextProgramName)
    TextView vNextProgramName;
    @BindView(R.id.vNextProgramType)
    LinearLayout vNextProgramType;

    private OnClickListener mChannelClickListener;
    private OnClickListener mProgramClickListener;

    /**
     * The click listeners read this item at click time, so they always act on the latest data.
     */
    private CurrentProgramFragment.CurrentProgram mData;

    private IconIndicatorDrawable mIconIndicator1;
    private IconIndicatorDrawable mIconIndicator2;

    /**
     * Create CurrentProgramView instance
     *
     *
     * @param context
     * @param attrs
     */
    public CurrentProgramView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Binds with this view as both the target and the view searched for the ids.
        ButterKnife.bind(this, this);

        this.mChannelClickListener = new OnClickListener()
        {

            /**
             * @param v
             */
            @Override
            public void onClick(final View v)
            {
                // start channel timeline with first program start time set
                final long now = System.currentTimeMillis();
                // With no programs, the list opens at the current time.
                long start = now;
                if (CurrentProgramView.this.mData.getPrograms().length > 0)
                {
                    // If the first program started at 20:00, the list opens at 20:00 rather than
                    // at the moment of the click.
                    start = CurrentProgramView.this.mData.getPrograms()[0].getStartInMillis();
                }
                ProgramListActivity.callProgramListActivity(getContext(),
                        CurrentProgramView.this.mData.getChannel().getId(), 0, start);
            }
        };
        this.mProgramClickListener = new OnClickListener()
        {

            /**
             * @param v
             */
            @Override
            public void onClick(final View v)
            {
                // One listener serves both boxes and tells them apart by the clicked view: box 1
                // maps to index 0 and box 2 to index 1. setData shows a box only when its program
                // exists.
                if (v.equals(CurrentProgramView.this.vProgramBox1))
                {
                    ProgramDetailActivity.callProgramDetailActivity(getContext(),
                            CurrentProgramView.this.mData.getPrograms()[0]);
                }
                if (v.equals(CurrentProgramView.this.vProgramBox2))
                {
                    ProgramDetailActivity.callProgramDetailActivity(getContext(),
                            CurrentProgramView.this.mData.getPrograms()[1]);
                }
            }
        };
        this.vProgramChannel.setOnClickListener(this.mChannelClickListener);
        this.vProgramBox1.setOnClickListener(this.mProgramClickListener);
        this.vProgramBox2.setOnClickListener(this.mProgramClickListener);
    }

    /**
     * Set data
     *
     *
     * @param data
     * @see
     * eu.inmite.android.fw.adapters.interfaces.ISettableView#setData(java.lang.Object)
     */
    @Override
    public void setData(final CurrentProgramFragment.CurrentProgram data)
    {
        // Stored first, so any click after this call uses the new item.
        this.mData = data;
        // channel
        Core.getInstance(getContext()).getChannelImageLoader()
                .displayImageByChannelId(data.getChannel().getId(), this.vProgramChannel);
        final Program[] programs = data.getPrograms();

        // program 1
        if (programs.length > 0)
        {
            this.vProgramName.setText(programs[0].getName());
            this.vProgramTime.setText(DateTimeUtil.formatTime(programs[0].getStart()));
            this.vProgramProgressBar.setProgress((int) programs[0].getProgress());
            this.vProgramType.setBackgroundColor(programs[0].getType().getColor());
            setIndicatorIcon(this.vProgramName, programs[0], this.mIconIndicator1);
            this.vProgramBox1.setVisibility(VISIBLE);
            // The no-program label and box 1 always swap visibility together.
            this.vNoProgramLabel.setVisibility(INVISIBLE);
            this.vProgramProgressBar.setVisibility(VISIBLE);
        }
        else
        {
            // Both branches set every view they touch, because setData may run again on the same
            // row with different data and must undo the previous state.
            this.vProgramBox1.setVisibility(INVISIBLE);
            this.vProgramProgressBar.setVisibility(INVISIBLE);
            this.vNoProgramLabel.setVisibility(VISIBLE);
        }

        // program 2
        if (programs.length > 1)
        {
            this.vNextProgramName.setText(programs[1].getName());
            this.vNextProgramTime.setText(DateTimeUtil.formatTime(programs[1].getStart()));
            this.vNextProgramType.setBackgroundColor(programs[1].getType().getColor());
            setIndicatorIcon(this.vNextProgramName, programs[1], this.mIconIndicator2);
            this.vProgramBox2.setVisibility(VISIBLE);
        }
        else
        {
            // With a single program, only box 2 is hidden; box 1 stays visible.
            this.vProgramBox2.setVisibility(INVISIBLE);
        }
    }

    /**
     * Set indicator icon so it fits program state (fav, rec)
     *
     *
     * @param tv
     * @param item
     * @param icon
     */
    private void setIndicatorIcon(final TextView tv, final Program item,
            IconIndicatorDrawable icon)
    {
        // The drawable is shown only for favorite or recording programs. Otherwise it is removed,
        // which matters when the row showed one for earlier data.
        if (item.isFavorite() || item.isRecording())
        {
            // icon is a parameter, so a drawable created here is not stored back into the caller's
            // field. While that field is null, each such call creates a new drawable.
            if (icon == null)
            {
                icon = new IconIndicatorDrawable(getContext());
            }
            icon.setProgram(item);
            // Placed as the left compound drawable, before the program name.
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        else
        {
            // Zero resource ids clear all four compound drawables.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Set event listener
     *
     *
     * @param listener
     */
    public void setEventListener(final RecylerViewAdapter.ViewItemEventListener<CurrentProgramFragment.CurrentProgram> listener)
    {
        // we're not handling this
    }
}
