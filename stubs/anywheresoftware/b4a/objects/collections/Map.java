// Stand-in for the B4A runtime: Map, keeping the insertion order.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper<Map.MyMap> {
	public static class MyMap extends LinkedHashMap<Object, Object> {
	}

	public void Initialize() {
		setObject(new MyMap());
	}

	public void Put(Object key, Object value) {
		getObject().put(key, value);
	}

	public Object Get(Object key) {
		return getObject().get(key);
	}

	public boolean ContainsKey(Object key) {
		return getObject().containsKey(key);
	}

	public void Remove(Object key) {
		getObject().remove(key);
	}

	public int getSize() {
		return getObject().size();
	}

	public Object GetKeyAt(int index) {
		return new ArrayList<Object>(getObject().keySet()).get(index);
	}

	public Object GetValueAt(int index) {
		return new ArrayList<Object>(getObject().values()).get(index);
	}

	public BA.IterableList Keys() {
		List keys = new List();
		keys.setObject(new ArrayList<Object>(getObject().keySet()));
		return keys;
	}
}
