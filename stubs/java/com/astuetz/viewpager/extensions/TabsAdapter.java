// Stand-in for astuetz android-viewpagerextensions' com.astuetz.viewpager.extensions.TabsAdapter (not
// served by any registry): makes the tab view for a ViewPager page.
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {
	View getView(int position);
}
