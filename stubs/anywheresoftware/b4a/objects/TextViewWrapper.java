// Stand-in for the B4A runtime: the base of the wrappers of text showing views.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public abstract class TextViewWrapper<T extends TextView> extends ViewWrapper<T> {
	public String getText() {
		return getObject().getText().toString();
	}

	public void setText(CharSequence text) {
		getObject().setText(text);
	}
}
