// Stand-in for the B4A runtime: List, a wrapper of java.util.List.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class List extends AbsObjectWrapper<java.util.List<Object>> implements BA.IterableList {
	public void Initialize() {
		setObject(new ArrayList<Object>());
	}

	public void Initialize2(List items) {
		// Copies the items, while in B4A the new list shares the given list.
		setObject(new ArrayList<Object>(items.getObject()));
	}

	public void Add(Object item) {
		getObject().add(item);
	}

	public void AddAll(List items) {
		getObject().addAll(items.getObject());
	}

	public Object Get(int index) {
		return getObject().get(index);
	}

	public int getSize() {
		return getObject().size();
	}

	public void Clear() {
		getObject().clear();
	}

	public void RemoveAt(int index) {
		getObject().remove(index);
	}

	public int IndexOf(Object item) {
		return getObject().indexOf(item);
	}
}
