/*
 * Reserves room for a divider drawable around the rows of a list in getItemOffsets and paints it
 * into that room in onDraw. Both methods use the same position rule, so the drawn bounds match the
 * gaps that were reserved. The drawable's intrinsic height is the divider's thickness. Every row
 * except the last gets a divider below it. The first row gets one above only when asked, and the
 * last row gets one below only when asked.
 */
package eu.inmite.android.fw.view.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a drawable between the rows of a vertical list; optionally also above the first row and
 * below the last one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Loaded once from the resource; its intrinsic height sizes both the reserved offsets and the
	 * drawn bounds.
	 */
	private final Drawable mDivider;
	private final boolean mShowFirstDivider;
	private final boolean mShowLastDivider;

	public DividerItemDecoration(Context context, @DrawableRes int divider, boolean showFirstDivider, boolean showLastDivider) {
		mDivider = ContextCompat.getDrawable(context, divider);
		mShowFirstDivider = showFirstDivider;
		mShowLastDivider = showLastDivider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		final int position = parent.getChildAdapterPosition(view);
		// Rows with no adapter position, such as ones being removed, return before any offset is
		// set here.
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		final int height = mDivider.getIntrinsicHeight();
		outRect.top = position == 0 && mShowFirstDivider ? height : 0;
		// With 5 items, positions 0 to 3 always get a bottom gap, while position 4 gets one only
		// when mShowLastDivider is set.
		outRect.bottom = position < state.getItemCount() - 1 || mShowLastDivider ? height : 0;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();
		final int height = mDivider.getIntrinsicHeight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			final int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION) {
				continue;
			}
			// Margins widen the row's edges, so the divider sits outside the margin in the gap
			// that getItemOffsets reserved.
			final int top = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
			final int bottom = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
			if (position == 0 && mShowFirstDivider) {
				// The first divider is drawn above the row's top edge, inside the top offset.
				mDivider.setBounds(left, top - height, right, top);
				mDivider.draw(c);
			}
			if (position < state.getItemCount() - 1 || mShowLastDivider) {
				mDivider.setBounds(left, bottom, right, bottom + height);
				mDivider.draw(c);
			}
		}
	}
}
