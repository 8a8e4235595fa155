// Stand-in for the B4A runtime's layout loader. B4A's designer files can't be had, so layouts are
// this stand-in's own plain text format, one asset "<name>.lay" per layout:
//
//   # comment
//   <Type> <name> <parent> <left> <top> <width> <height> [key=value ...]
//
// Type is a view wrapper (Label, Button, EditText, ImageView, Panel, Spinner, SeekBar, CheckBox,
// RadioButton, ToggleButton, TabHost) or CustomView (a B4A class named by class=...). Parent is "-"
// for the root or the name of a Panel above. Geometry is in dip, or "N%x" / "N%y" of the parent
// with an optional "+D" / "-D" dip offset. Keys: event (event name, default the view's name), text,
// textSize, textColor, color (background), tag, items (a|b|c), hint, image (an asset),
// visible, enabled, checked, class.
// Each view is assigned to the module's field _<name> when there is one, its events are wired to
// <event>_..., and then designerscripts.LS_<name>.LS_general runs for the root's size.
package anywheresoftware.b4a.keywords;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ImageViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.SpinnerWrapper;
import anywheresoftware.b4a.objects.TextViewWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutBuilder {
	private static double scaleRate = 0.3;
	private static int rootWidth, rootHeight;
	private static final Pattern TOKEN = Pattern.compile("(\\S+=\"[^\"]*\"|\\S+)");
	private static final Pattern GEOMETRY = Pattern.compile("(-?[\\d.]+)(%[xy])?([+-][\\d.]+)?");

	public static class ViewWrapperAndAnchor {
		public final ViewWrapper<?> vw;
		final ViewWrapper<?> parent;
		final String[] geometry;
		final float textSize;

		ViewWrapperAndAnchor(ViewWrapper<?> vw, ViewWrapper<?> parent, String[] geometry) {
			this.vw = vw;
			this.parent = parent;
			this.geometry = geometry;
			this.textSize = vw.getObject() instanceof TextView ? ((TextView) vw.getObject()).getTextSize() : 0;
		}
	}

	public static void setScaleRate(double rate) {
		scaleRate = rate;
	}

	/** Scales every view by B4A's auto scale factor for the root's size. */
	public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
		double delta = (rootWidth + rootHeight) / Common.Density / (320 + 430) - 1;
		double scale = 1 + scaleRate * delta;
		for (ViewWrapperAndAnchor v : views.values()) {
			place(v, scale);
			if (v.textSize > 0)
				((TextView) v.vw.getObject()).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) (v.textSize * scale));
		}
	}

	private static int value(String spec, int parentSize, double scale) {
		Matcher m = GEOMETRY.matcher(spec);
		if (!m.matches())
			throw new IllegalArgumentException("bad geometry: " + spec);
		double n = Double.parseDouble(m.group(1));
		if (m.group(2) == null)
			return (int) Math.round(n * Common.Density * scale);
		double offset = m.group(3) == null ? 0 : Double.parseDouble(m.group(3)) * Common.Density * scale;
		return (int) Math.round(n / 100 * parentSize + offset);
	}

	private static void place(ViewWrapperAndAnchor v, double scale) {
		int pw = v.parent == null ? rootWidth : v.parent.getWidth();
		int ph = v.parent == null ? rootHeight : v.parent.getHeight();
		String[] g = v.geometry;
		v.vw.setLeft(value(g[0], g[0].endsWith("y") ? ph : pw, scale));
		v.vw.setTop(value(g[1], g[1].endsWith("x") ? pw : ph, scale));
		v.vw.setWidth(value(g[2], g[2].endsWith("y") ? ph : pw, scale));
		v.vw.setHeight(value(g[3], g[3].endsWith("x") ? pw : ph, scale));
	}

	public static LinkedHashMap<String, ViewWrapperAndAnchor> loadLayout(BA ba, BALayout root, String name, int width, int height) throws Exception {
		LinkedHashMap<String, ViewWrapperAndAnchor> views = new LinkedHashMap<String, ViewWrapperAndAnchor>();
		BufferedReader r = new BufferedReader(new InputStreamReader(ba.context.getAssets().open(name.toLowerCase(BA.cul) + ".lay"), "UTF-8"));
		rootWidth = width;
		rootHeight = height;
		try {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				ArrayList<String> t = new ArrayList<String>();
				Matcher m = TOKEN.matcher(line);
				while (m.find())
					t.add(m.group(1));
				LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
				for (String p : t.subList(7, t.size())) {
					int eq = p.indexOf('=');
					props.put(p.substring(0, eq), p.substring(eq + 1).replaceAll("^\"|\"$", ""));
				}
				String viewName = t.get(1).toLowerCase(BA.cul);
				ViewWrapperAndAnchor parent = views.get(t.get(2).toLowerCase(BA.cul));
				ViewWrapper<?> vw = create(ba, t.get(0), viewName, props, parent == null ? (View) root : parent.vw.getObject());
				ViewWrapperAndAnchor v = new ViewWrapperAndAnchor(vw, parent == null ? null : parent.vw, t.subList(3, 7).toArray(new String[4]));
				place(v, 1);
				views.put(viewName, v);
			}
		} finally {
			r.close();
		}
		Class.forName(ba.context.getPackageName() + ".designerscripts.LS_" + name.toLowerCase(BA.cul))
				.getMethod("LS_general", LinkedHashMap.class, int.class, int.class, float.class)
				.invoke(null, views, width, height, Common.Density);
		return views;
	}

	private static ViewWrapper<?> create(BA ba, String type, String name, LinkedHashMap<String, String> props, View parent) throws Exception {
		String event = props.containsKey("event") ? props.get("event") : name;
		Object module = ba.activity;
		Field field = null;
		try {
			field = module.getClass().getField("_" + name);
		} catch (NoSuchFieldException e) {
			// a view the module doesn't bind
		}
		if (type.equals("CustomView")) {
			PanelWrapper base = new PanelWrapper();
			base.Initialize(ba, "");
			((BALayout) parent).addView(base.getObject(), new BALayout.LayoutParams(0, 0, 0, 0));
			Object custom = field != null && field.get(module) != null ? field.get(module)
					: Class.forName(ba.context.getPackageName() + "." + props.get("class")).newInstance();
			custom.getClass().getMethod("_initialize", BA.class, Object.class, String.class).invoke(custom, ba, module.getClass(), event);
			anywheresoftware.b4a.objects.LabelWrapper label = new anywheresoftware.b4a.objects.LabelWrapper();
			label.Initialize(ba, "");
			anywheresoftware.b4a.objects.collections.Map map = new anywheresoftware.b4a.objects.collections.Map();
			map.Initialize();
			custom.getClass().getMethod("_designercreateview", PanelWrapper.class, anywheresoftware.b4a.objects.LabelWrapper.class,
					anywheresoftware.b4a.objects.collections.Map.class).invoke(custom, base, label, map);
			if (field != null)
				field.set(module, custom);
			return base;
		}
		String cls = "anywheresoftware.b4a.objects." + (type.matches("CheckBox|RadioButton|ToggleButton") ? "CompoundButtonWrapper$" : "") + type + "Wrapper";
		ViewWrapper<?> vw = field != null && field.get(module) != null ? (ViewWrapper<?>) field.get(module) : (ViewWrapper<?>) Class.forName(cls).newInstance();
		vw.Initialize(ba, event);
		if (field != null)
			field.set(module, vw);
		View v = vw.getObject();
		((BALayout) parent).addView(v, new BALayout.LayoutParams(0, 0, 0, 0));
		for (java.util.Map.Entry<String, String> p : props.entrySet()) {
			String k = p.getKey(), val = p.getValue();
			if (k.equals("text") && vw instanceof TextViewWrapper)
				((TextViewWrapper<?>) vw).setText(val.replace("\\n", "\n"));
			else if (k.equals("textSize"))
				((TextView) v).setTextSize(Float.parseFloat(val));
			else if (k.equals("textColor"))
				((TextView) v).setTextColor(Color.parseColor(val));
			else if (k.equals("color"))
				v.setBackgroundColor(Color.parseColor(val));
			else if (k.equals("tag"))
				v.setTag(val);
			else if (k.equals("items"))
				((SpinnerWrapper) vw).AddAll(Common.ArrayToList(val.split("\\|")));
			else if (k.equals("hint"))
				((TextView) v).setHint(val);
			else if (k.equals("visible"))
				vw.setVisible(Boolean.parseBoolean(val));
			else if (k.equals("enabled"))
				vw.setEnabled(Boolean.parseBoolean(val));
			else if (k.equals("checked"))
				((android.widget.CompoundButton) v).setChecked(Boolean.parseBoolean(val));
			else if (k.equals("image"))
				((ImageViewWrapper) vw).setBitmap(Common.LoadBitmap(anywheresoftware.b4a.objects.streams.File.getDirAssets(), val).getObject());
			else if (k.equals("word"))
				((android.widget.ImageView) v).setImageDrawable(new Word(val));
		}
		if (v instanceof TextView && !props.containsKey("textSize") && !(v instanceof android.widget.EditText))
			((TextView) v).setGravity(Gravity.CENTER_VERTICAL);
		return vw;
	}

	/** A placeholder image: a word on a solid rounded background. */
	static class Word extends Drawable {
		private final String word;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Word(String word) {
			this.word = word;
		}

		@Override
		public void draw(Canvas c) {
			android.graphics.Rect b = getBounds();
			paint.setColor(Color.rgb(0, 90, 160));
			c.drawRoundRect(new android.graphics.RectF(b), 8, 8, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(b.height() / 3f);
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText(word, b.exactCenterX(), b.exactCenterY() + paint.getTextSize() / 3, paint);
		}

		public void setAlpha(int alpha) {
		}

		public void setColorFilter(ColorFilter cf) {
		}

		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
