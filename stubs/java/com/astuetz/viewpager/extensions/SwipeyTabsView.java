// Stand-in for astuetz android-viewpagerextensions' com.astuetz.viewpager.extensions.SwipeyTabsView
// (not served by any registry), on androidx ViewPager: one tab per page, the current page's tab in
// the middle and its neighbours at the edges, sliding with the pager as it scrolls. A click on a
// side tab switches the pager to it; a click on the centre tab goes to OnCenterItemClickListener.
// The pager's page change events are passed on to the listener set by setOnPageChangeListener.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class SwipeyTabsView extends ViewGroup implements ViewPager.OnPageChangeListener {

	public interface OnCenterItemClickListener {
		void onCenterItemClick(int position);
	}

	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mListener;
	private OnCenterItemClickListener mCenterListener;
	private float mPosition; // the pager's page, with the fraction it is scrolled by
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public SwipeyTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(this);
		mPosition = pager.getCurrentItem();
	}

	public void setAdapter(TabsAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = adapter.getView(i);
			tab.setOnClickListener(v -> {
				if (position != mPager.getCurrentItem()) {
					mPager.setCurrentItem(position);
				} else if (mCenterListener != null) {
					mCenterListener.onCenterItemClick(position);
				}
			});
			addView(tab);
		}
		selectTab(mPager.getCurrentItem());
	}

	public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
		mCenterListener = listener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
			getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, tab.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutTabs();
	}

	private void layoutTabs() {
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			int w = tab.getMeasuredWidth();
			// distance 0: centred; -1 / 1: against the left / right edge; further ones beyond the edges
			int left = Math.round((getWidth() - w) / 2f * (1 + i - mPosition));
			tab.layout(left, getPaddingTop(), left + w, getPaddingTop() + tab.getMeasuredHeight());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mPosition = position + positionOffset;
		layoutTabs();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) { // set without scrolling
			mPosition = position;
			layoutTabs();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
