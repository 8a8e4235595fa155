// Stand-in for the B4A runtime: CheckBox, RadioButton and ToggleButton, raising
// <event>_checkedchange(checked) whenever the state changes.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import anywheresoftware.b4a.BA;

public abstract class CompoundButtonWrapper<T extends CompoundButton> extends TextViewWrapper<T> {
	@Override
	public void innerInitialize(final BA ba, final String eventName) {
		super.innerInitialize(ba, eventName);
		getObject().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// radio buttons in one panel exclude each other
				if (checked && button instanceof RadioButton && button.getParent() instanceof android.view.ViewGroup) {
					android.view.ViewGroup parent = (android.view.ViewGroup) button.getParent();
					for (int i = 0; i < parent.getChildCount(); i++)
						if (parent.getChildAt(i) instanceof RadioButton && parent.getChildAt(i) != button)
							((RadioButton) parent.getChildAt(i)).setChecked(false);
				}
				ba.raiseEvent(button, eventName + "_checkedchange", checked);
			}
		});
	}

	public boolean getChecked() {
		return getObject().isChecked();
	}

	public void setChecked(boolean checked) {
		getObject().setChecked(checked);
	}

	public static class CheckBoxWrapper extends CompoundButtonWrapper<CheckBox> {
		protected CheckBox createView(Context context) {
			return new CheckBox(context);
		}
	}

	public static class RadioButtonWrapper extends CompoundButtonWrapper<RadioButton> {
		protected RadioButton createView(Context context) {
			return new RadioButton(context);
		}
	}

	public static class ToggleButtonWrapper extends CompoundButtonWrapper<ToggleButton> {
		protected ToggleButton createView(Context context) {
			return new ToggleButton(context);
		}
	}
}
