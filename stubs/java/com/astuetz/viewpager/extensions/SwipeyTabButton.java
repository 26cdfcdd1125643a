// Stand-in for astuetz android-viewpagerextensions' com.astuetz.viewpager.extensions.SwipeyTabButton
// (not served by any registry): a tab of SwipeyTabsView; the selected (centre) tab is underlined.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SwipeyTabButton extends AppCompatTextView {
	public SwipeyTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected()) {
			getPaint().setColor(getCurrentTextColor());
			float line = 3 * getResources().getDisplayMetrics().density;
			canvas.drawRect(getPaddingLeft(), getHeight() - line, getWidth() - getPaddingRight(), getHeight(), getPaint());
		}
	}
}
