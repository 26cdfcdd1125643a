package cz.alrino.android.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Finds the title views of the action bar (AppCompat's Toolbar) under the window's decor view.
 */
public class ActionbarUtils {

	public static View findActionBarTitle(View decor) {
		final Toolbar toolbar = findToolbar(decor);
		return toolbar == null ? null : findText(toolbar, toolbar.getTitle());
	}

	public static View findActionBarSubTitle(View decor) {
		final Toolbar toolbar = findToolbar(decor);
		return toolbar == null ? null : findText(toolbar, toolbar.getSubtitle());
	}

	private static Toolbar findToolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar) view;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				final Toolbar found = findToolbar(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// the toolbar's own TextView showing the text, null when the text isn't shown
	private static View findText(Toolbar toolbar, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), text)) {
				return child;
			}
		}
		return null;
	}
}
