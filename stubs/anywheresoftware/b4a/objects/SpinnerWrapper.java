// Stand-in for the B4A runtime: Spinner. <event>_itemclick(position, value) is raised each time the
// person picks an item (the popup calls setSelection); changes made by code raise nothing.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

public class SpinnerWrapper extends ViewWrapper<SpinnerWrapper.B4ASpinner> {
	public static class B4ASpinner extends Spinner {
		final ArrayAdapter<String> adapter;
		BA ba;
		String eventName;
		boolean byCode;

		public B4ASpinner(Context context) {
			super(context, MODE_DIALOG);
			adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			setAdapter(adapter);
		}

		@Override
		public void setSelection(int position) {
			super.setSelection(position);
			if (!byCode && ba != null && ba.subExists(eventName + "_itemclick"))
				ba.raiseEvent(this, eventName + "_itemclick", position, adapter.getItem(position));
		}
	}

	protected B4ASpinner createView(Context context) {
		return new B4ASpinner(context);
	}

	@Override
	public void innerInitialize(BA ba, String eventName) {
		super.innerInitialize(ba, eventName);
		getObject().ba = ba;
		getObject().eventName = eventName;
	}

	public void Add(String item) {
		getObject().adapter.add(item);
	}

	public void AddAll(List items) {
		for (int i = 0; i < items.getSize(); i++)
			Add(BA.ObjectToString(items.Get(i)));
	}

	public void Clear() {
		getObject().adapter.clear();
	}

	public int getSize() {
		return getObject().adapter.getCount();
	}

	public String GetItem(int index) {
		return getObject().adapter.getItem(index);
	}

	public int getSelectedIndex() {
		return getObject().getSelectedItemPosition();
	}

	public void setSelectedIndex(int index) {
		getObject().byCode = true;
		try {
			getObject().setSelection(index);
		} finally {
			getObject().byCode = false;
		}
	}

	public String getSelectedItem() {
		int i = getSelectedIndex();
		return i < 0 ? "" : GetItem(i);
	}
}
