// Stand-in for the JavaObject library: calls methods by name through reflection.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;

import java.lang.reflect.Method;

public class JavaObject extends AbsObjectWrapper<Object> {
	private Class<?> staticClass;

	public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
		staticClass = Class.forName(className);
		setObject(null);
		return this;
	}

	/** Runs the public method of that name and argument count. */
	public Object RunMethod(String name, Object[] args) throws Exception {
		Object target = getObject();
		Class<?> c = target == null ? staticClass : target.getClass();
		int n = args == null ? 0 : args.length;
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == n) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
