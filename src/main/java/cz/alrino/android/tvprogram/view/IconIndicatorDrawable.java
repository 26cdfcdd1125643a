/*
 * Draws a horizontal row of small status icons for a program, one for favorites and one for
 * recordings, each in a plain or repeating variant. The constructor loads all four icons once and
 * sizes each to its intrinsic bounds. setProgram rebuilds the list of icons to show. draw and the
 * intrinsic size getters read that list, so setProgram must be called before the drawable reports
 * any size or draws anything.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.model.Program;

import java.util.LinkedList;
import java.util.List;

/**
 * Program icon indicator
 */
public class IconIndicatorDrawable extends Drawable {
    private final Drawable mFavoriteR;
    private final Drawable mRecordedR;
    private final Drawable mRecorded;
    private final Drawable mFavorite;
    private final Context mContext;
    /**
     * The icons currently shown, in drawing order; setProgram rebuilds this list and the getters
     * and draw read it.
     */
    private final List<Drawable> mDrawables = new LinkedList<>();

    public IconIndicatorDrawable(Context context) {
        mContext = context;
        mFavorite = mContext.getResources().getDrawable(R.drawable.ic_favorite);
        // The bounds stay at the origin because draw moves the canvas instead of the icon.
        mFavorite.setBounds(0, 0, mFavorite.getIntrinsicWidth(), mFavorite.getIntrinsicHeight());
        mFavoriteR = mContext.getResources().getDrawable(R.drawable.ic_favorite_repeat);
        mFavoriteR.setBounds(0, 0, mFavoriteR.getIntrinsicWidth(), mFavoriteR.getIntrinsicHeight());
        mRecorded = mContext.getResources().getDrawable(R.drawable.ic_recorded);
        mRecorded.setBounds(0, 0, mRecorded.getIntrinsicWidth(), mRecorded.getIntrinsicHeight());
        mRecordedR = mContext.getResources().getDrawable(R.drawable.ic_recorded_repeat);
        mRecordedR.setBounds(0, 0, mRecordedR.getIntrinsicWidth(), mRecordedR.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        for (Drawable drawable : mDrawables) {
            drawable.draw(canvas);
            // Shifting the canvas by each icon's width places the next icon to its right.
            canvas.translate(drawable.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The width is the sum of the icon widths; for example, two icons 24 px wide give 48.
        int sum = 0;
        for (Drawable drawable : mDrawables) {
            sum += drawable.getIntrinsicWidth();
        }
        return sum;
    }

    @Override
    public int getIntrinsicHeight() {
        // The height comes from the first icon alone, and an empty list gives a 0×0 drawable.
        return mDrawables.size() == 0 ? 0 : mDrawables.get(0).getIntrinsicHeight();
    }

    public void setProgram(Program program) {
        mDrawables.clear();

        // A program adds at most one favorite icon and one recording icon, the favorite first, and
        // uses the repeat variant when the program repeats.
        if (program.isFavorite()) {
            if (program.isFavoriteRepeatable()) {
                mDrawables.add(mFavoriteR);
            } else {
                mDrawables.add(mFavorite);
            }
        }

        if (program.isRecording()) {
            if (program.isRecordingAsRepeatable()) {
                mDrawables.add(mRecordedR);
            } else {
                mDrawables.add(mRecorded);
            }
        }
    }
}
