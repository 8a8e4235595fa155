// Stand-in for the ActionBarHelper library's popup menu, on android.widget.PopupMenu. Choosing an
// item raises <event>_itemclicked(MenuItemWrapper).
package de.amberhome.actionbarhelper;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class PopupMenuWrapper extends AbsObjectWrapper<PopupMenu> {
	public void Initialize(final BA ba, String eventName, View anchor) {
		final String event = eventName.toLowerCase(BA.cul) + "_itemclicked";
		setObject(new PopupMenu(anchor.getContext(), anchor));
		getObject().setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				ba.raiseEvent(getObject(), event, AbsObjectWrapper.ConvertToWrapper(new MenuItemWrapper(), item));
				return true;
			}
		});
	}

	public void AddMenuItem(int id, CharSequence title, Drawable icon) {
		getObject().getMenu().add(0, id, id, title).setIcon(icon);
	}

	public void Show() {
		getObject().show();
	}
}
