// Stand-in for the B4A runtime: TabHost. Robolectric replaces android.widget.TabHost with a fake
// that shows no tabs, so the host here is a plain strip of tab titles above the pages. Each AddTab
// loads a layout into a page that fills the area below the strip; <event>_tabchanged is raised
// when the person picks another tab.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.LayoutBuilder;

public class TabHostWrapper extends ViewWrapper<TabHostWrapper.B4ATabHost> {
	private static final int TABS_DIP = 48;

	public static class B4ATabHost extends LinearLayout {
		public final LinearLayout strip;
		final FrameLayout pages;
		int current = -1;
		Runnable onChanged;

		B4ATabHost(Context context) {
			super(context);
			setOrientation(VERTICAL);
			strip = new LinearLayout(context);
			addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.DipToCurrent(TABS_DIP)));
			pages = new FrameLayout(context);
			addView(pages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		void addTab(String title, View page) {
			final int index = strip.getChildCount();
			TextView t = new TextView(getContext());
			t.setText(title);
			t.setGravity(Gravity.CENTER);
			t.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			strip.addView(t, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			pages.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (current == -1)
				setCurrentTab(0);
			else
				page.setVisibility(GONE);
		}

		void setCurrentTab(int index) {
			if (index == current)
				return;
			current = index;
			for (int i = 0; i < pages.getChildCount(); i++) {
				pages.getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
				strip.getChildAt(i).setBackgroundColor(i == index ? Color.rgb(0, 90, 160) : Color.rgb(48, 56, 64));
			}
			if (onChanged != null)
				onChanged.run();
		}
	}

	protected B4ATabHost createView(Context context) {
		return new B4ATabHost(context);
	}

	@Override
	public void innerInitialize(final BA ba, final String eventName) {
		super.innerInitialize(ba, eventName);
		getObject().onChanged = new Runnable() {
			public void run() {
				ba.raiseEvent(getObject(), eventName + "_tabchanged");
			}
		};
	}

	public void AddTab(BA ba, String title, String layoutFile) throws Exception {
		BALayout page = new BALayout(getObject().getContext());
		int width = getWidth(), height = getHeight() - Common.DipToCurrent(TABS_DIP);
		LayoutBuilder.loadLayout(ba, page, layoutFile, width, height);
		getObject().addTab(title, page);
	}

	public int getCurrentTab() {
		return getObject().current;
	}
}
