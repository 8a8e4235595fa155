// Stand-in for the B4A runtime: the base of every wrapper, holding the wrapped Android object.
package anywheresoftware.b4a;

public abstract class AbsObjectWrapper<T> {
	private T object;

	public T getObject() {
		return object;
	}

	@SuppressWarnings("unchecked")
	public void setObject(Object o) {
		object = (T) o;
	}

	public boolean IsInitialized() {
		return object != null;
	}

	public static <W extends AbsObjectWrapper<?>> W ConvertToWrapper(W wrapper, Object o) {
		wrapper.setObject(o);
		return wrapper;
	}
}
