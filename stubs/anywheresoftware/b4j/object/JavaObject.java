// Stand-in for the JavaObject library: calls methods by name through reflection.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaObject extends AbsObjectWrapper<Object> {
	private Class<?> staticClass;

	public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
		staticClass = Class.forName(className);
		setObject(null);
		return this;
	}

	/** Runs the public method of that name and argument count, through a public class or interface. */
	public Object RunMethod(String name, Object[] args) throws Exception {
		Object target = getObject();
		int n = args == null ? 0 : args.length;
		Method m = find(target == null ? staticClass : target.getClass(), name, n);
		if (m == null)
			throw new NoSuchMethodException(name);
		return m.invoke(target, args);
	}

	private static Method find(Class<?> c, String name, int n) {
		if (c == null)
			return null;
		// Takes the first public method with that name and count, unlike JavaObject, which also
		// matches the argument types among overloads.
		if (Modifier.isPublic(c.getModifiers()))
			for (Method m : c.getMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == n)
					return m;
		Method m = find(c.getSuperclass(), name, n);
		for (Class<?> i : c.getInterfaces())
			m = m != null ? m : find(i, name, n);
		return m;
	}
}
