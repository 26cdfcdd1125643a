/*
 * Renders one cell of a program grid: start time, a colored type strip, the name and an optional
 * favorite/recording icon. onFinishInflate binds the child views and caches the typeface and the
 * inactive time color, so it must run before setProgram. setProgram fills the views and switches
 * between playing and normal styling. setContentOffset shrinks, shifts and fades the children as
 * the cell's content is pushed right by an offset. Clicks open the detail screen for the current
 * program, and long-press context menus receive that program through
 * ProgramAdapterContextMenuInfo.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramTypeEnum;
import cz.alrino.android.util.AndroidExtensionsKt;

public class ProgramGridView extends LinearLayout {

    @BindView(R.id.program_type)
    LinearLayout vProgramType;
    @BindView(R.id.program_time)
    TextView vProgramTime;
    @BindView(R.id.program_name)
    TextView vProgramName;

    private Program mProgram;
    /**
     * Starts at 0, so setContentOffset(0) on a fresh cell returns at once and leaves the children
     * at their default transforms.
     */
    private int mCurrentOffset;

    private IconIndicatorDrawable mIconIndicator;

    private int inactiveTitleColor;
    private float inactiveTitleAlpha;

    private Typeface mTypeFace;

    public ProgramGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this, this);
        // The lambda reads mProgram when the click happens, so it always opens the program from
        // the latest setProgram call.
        setOnClickListener(v -> ProgramDetailActivity.callProgramDetailActivity(getContext(), mProgram));
        // Caching the layout's typeface gives the bold/normal switch in setProgram a fixed base,
        // so a rebound cell does not derive its style from a previously bolded face.
        mTypeFace = vProgramName.getTypeface();
        inactiveTitleColor = AndroidExtensionsKt.getResourceFromAttr(getContext(), R.attr.colorOnBackground, new TypedValue(), true);
        inactiveTitleAlpha = AndroidExtensionsKt.floatValueFromAttribute(getContext(), R.attr.alphaEmphasisMedium);
    }

    public void setProgram(Program program) {
        this.mProgram = program;

        setStartTime(program.getStart());
        setType(program.getType());
        vProgramName.setText(program.getName());
        if (program.isFavorite() || program.isRecording()) {
            // One indicator drawable is created lazily and reused on every later bind of this
            // cell.
            if (mIconIndicator == null) {
                mIconIndicator = new IconIndicatorDrawable(getContext());
            }
            mIconIndicator.setProgram(program);
			vProgramTime.setCompoundDrawablesWithIntrinsicBounds(mIconIndicator, null, null, null);
        } else {
			// Passing zero resource ids removes the icon, so a reused cell does not keep a
			// previous program's indicator.
			vProgramTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Both branches set the background, the time color and the name style, so no playing
        // styling survives a rebind to a non-playing program.
        if (program.isPlaying()) {
            setBackgroundResource(R.drawable.grid_cell_backgroud_playing);
            vProgramTime.setTextColor(getResources().getColor(R.color.brand));
            vProgramName.setTypeface(mTypeFace, Typeface.BOLD);
        } else {
            setBackgroundResource(R.drawable.grid_cell_backgroud);
            vProgramTime.setTextColor(inactiveTitleColor);
            vProgramName.setTypeface(mTypeFace, Typeface.NORMAL);
        }

    }

    private void setStartTime(Time time) {
        // A null start leaves whatever time text the view already shows.
        if (time != null) {
            vProgramTime.setText(DateTimeUtil.formatTime(time));
        }
    }

    private void setType(ProgramTypeEnum type) {
        // Each call allocates a new PaintDrawable filled with the type's color.
        PaintDrawable pd = new PaintDrawable(type.getColor());
        vProgramType.setBackground(pd);
    }

    public void setContentOffset(int offset) {
        // Skipping an unchanged offset avoids re-applying the same transforms on every scroll
        // step.
        if (offset == mCurrentOffset) {
            return;
        }
        this.mCurrentOffset = offset;

        // The ratio is the share of the width still visible. Example: width 400 and offset 100
        // give 0.75, so scale = max(0.75, 0.85) = 0.85 and alpha = max(0.4 + 0.45, 0.6) = 0.85.
        // Offset 300 gives ratio 0.25, scale 0.85 and alpha 0.6.
        float ratio = 1 - (float) offset / getWidth();

        float scale = Math.max(ratio, 0.85f);
        float alpha = Math.max(0.4f + 0.6f * ratio, 0.6f);

        // Scaling happens around the default centered pivot, so subtracting half the lost width
        // keeps the left edge at the offset. For example, width 200 at scale 0.85 shifts it back
        // 15 px. The type strip uses its own X scale for this.
        vProgramType.setTranslationX(offset - vProgramType.getWidth() * (1.0f - Math.max(ratio, 0.4f)) / 2);
        vProgramType.setAlpha(alpha);
        // The strip's Y scale follows the raw ratio, while its X scale is floored at 0.4 rather
        // than at 0.85 like the text.
        vProgramType.setScaleY(ratio);
        vProgramType.setScaleX(Math.max(ratio, 0.4f));

        vProgramName.setTranslationX(offset - vProgramName.getWidth() * (1.0f - scale) / 2);
        // Scaling around the center raises the bottom edge by half the lost height; shifting down
        // by the same amount keeps the bottom edge in place.
        vProgramName.setTranslationY(vProgramName.getHeight() * (1.0f - scale) / 2);
        vProgramName.setAlpha(alpha);
        vProgramName.setScaleX(scale);
        vProgramName.setScaleY(scale);

        vProgramTime.setTranslationX(offset - vProgramTime.getWidth() * (1.0f - scale) / 2);
        vProgramTime.setTranslationY(vProgramTime.getHeight() * (1.0f - scale) / 2);
        vProgramTime.setAlpha(alpha);
        vProgramTime.setScaleX(scale);
        vProgramTime.setScaleY(scale);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Position -1 marks that no adapter position is known; the program's id and the program
        // itself are taken from the last setProgram call.
        return new ProgramAdapterContextMenuInfo(this, -1, mProgram.getId(), mProgram);
    }

    /**
     * A context menu info that also carries the Program, so menu handlers can read it with
     * getProgram.
     */
    public static class ProgramAdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {

        private final Program program;

        public ProgramAdapterContextMenuInfo(View targetView, int position, long id, Program program) {
            super(targetView, position, id);
            this.program = program;
        }

        public Program getProgram() {
            return program;
        }
    }
}
