/*
 * Renders main and the settings screen into PNG files so their layout can be looked at off the
 * device. Native graphics mode is what makes View.draw produce real pixels. The xhdpi qualifier,
 * at two pixels per dp, makes each picture 720 by 1280.
 */
package org.galvora.estimandroid2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app on a phone-sized screen and writes pictures of main and the settings screen to target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		picture(m, "main");
		// A long click on the settings icon opens the settings activity, and app.top() then
		// returns it.
		m._settingsicon.getObject().performLongClick();
		app.pump(200);
		picture(app.top(), "settings");
	}

	/**
	 * Measures the window's decor view at exactly the display size, lays it out and draws it into
	 * a bitmap. Without the measure and layout steps the views would have no size to draw into.
	 */
	static void picture(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			// PNG is lossless, so the quality of 100 does not change the output.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screens/" + name + ".png");
	}
}
