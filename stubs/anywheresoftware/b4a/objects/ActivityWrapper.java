// Stand-in for the B4A runtime: the Activity object of an activity module (its root BALayout).
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.LayoutBuilder;

public class ActivityWrapper extends ViewWrapper<BALayout> {
	private BA ba;

	public ActivityWrapper(BA ba, String name) {
		this.ba = ba;
		setObject(ba.vg);
	}

	protected BALayout createView(Context context) {
		return ba.vg;
	}

	public void reinitializeForShell(BA ba, String name) {
		this.ba = ba;
	}

	public void LoadLayout(String layoutFile, BA ba) throws Exception {
		LayoutBuilder.loadLayout(ba, getObject(), layoutFile, getWidth(), getHeight());
	}

	public IntentWrapper GetStartingIntent() {
		IntentWrapper i = new IntentWrapper();
		Intent in = ba.activity.getIntent();
		i.setObject(in);
		return i;
	}

	public void Finish() {
		ba.activity.finish();
	}
}
