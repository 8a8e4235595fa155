// Stand-in for the TabHostExtras library: sets the text size of every tab's title.
package uk.co.martinpearman.b4a.tabhostextras;

import android.widget.TextView;

import anywheresoftware.b4a.objects.TabHostWrapper;

public class TabHostExtras {
	public static void setTabTextSize(TabHostWrapper.B4ATabHost tabHost, float size) {
		for (int i = 0; i < tabHost.strip.getChildCount(); i++)
			((TextView) tabHost.strip.getChildAt(i)).setTextSize(size);
	}
}
