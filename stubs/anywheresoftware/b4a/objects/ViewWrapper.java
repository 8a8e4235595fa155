// Stand-in for the B4A runtime: the base of the view wrappers. Position and size live in the
// view's BALayout.LayoutParams; click and long click are raised as <event>_click/_longclick when
// the module has those subs.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public abstract class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	public static int lastId;

	/** Creates the wrapped view. */
	protected abstract T createView(Context context);

	public void Initialize(BA ba, String eventName) {
		setObject(createView(ba.activityBA().context));
		innerInitialize(ba.activityBA(), eventName.toLowerCase(BA.cul));
	}

	/** Wires the view's events to the module's subs. */
	public void innerInitialize(final BA ba, final String eventName) {
		final View v = getObject();
		v.setId(++lastId);
		if (ba.subExists(eventName + "_click")) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ba.raiseEvent(view, eventName + "_click");
				}
			});
		}
		if (ba.subExists(eventName + "_longclick")) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					ba.raiseEvent(view, eventName + "_longclick");
					return true;
				}
			});
		}
	}

	private BALayout.LayoutParams lp() {
		ViewGroup.LayoutParams p = getObject().getLayoutParams();
		if (p instanceof BALayout.LayoutParams)
			return (BALayout.LayoutParams) p;
		BALayout.LayoutParams n = new BALayout.LayoutParams(0, 0, p == null ? 0 : p.width, p == null ? 0 : p.height);
		getObject().setLayoutParams(n);
		return n;
	}

	private void update() {
		getObject().requestLayout();
	}

	public int getLeft() {
		return lp().left;
	}

	public void setLeft(int left) {
		lp().left = left;
		update();
	}

	public int getTop() {
		return lp().top;
	}

	public void setTop(int top) {
		lp().top = top;
		update();
	}

	public int getWidth() {
		return getObject().getLayoutParams().width;
	}

	public void setWidth(int width) {
		lp().width = width;
		update();
	}

	public int getHeight() {
		return getObject().getLayoutParams().height;
	}

	public void setHeight(int height) {
		lp().height = height;
		update();
	}

	public boolean getVisible() {
		return getObject().getVisibility() == View.VISIBLE;
	}

	public void setVisible(boolean visible) {
		getObject().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean getEnabled() {
		return getObject().isEnabled();
	}

	public void setEnabled(boolean enabled) {
		getObject().setEnabled(enabled);
	}

	public Object getTag() {
		return getObject().getTag();
	}

	public void setTag(Object tag) {
		getObject().setTag(tag);
	}

	public void setBackground(Drawable d) {
		getObject().setBackground(d);
	}

	public void setColor(int color) {
		getObject().setBackgroundColor(color);
	}
}
