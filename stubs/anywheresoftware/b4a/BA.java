// Stand-in for the B4A runtime's core class (B4A's own runtime is not served by any registry):
// finds a module's subs, raises events on the main thread, keeps the paused state and the
// Wait For registrations, and converts values the way the generated code expects.
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BA {
	public static Context applicationContext;
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static final Locale cul = Locale.US;
	/** The object that raised the event being handled; read by Common.Sender. */
	public static Object sender;

	public final Context context;
	public final Activity activity;
	public final BALayout vg;
	public final BA processBA;
	public final SharedProcessBA sharedProcessBA;
	public HashMap<String, Method> htSubs = new HashMap<String, Method>();
	public Service service;
	/** The class instance whose subs this BA raises, or null for a module's static subs. */
	public final Object instance;
	private boolean paused = true;
	private Exception lastException;

	public static class SharedProcessBA {
		public WeakReference<BA> activityBA;
		final HashMap<String, ArrayList<ResumableSub>> waitFor = new HashMap<String, ArrayList<ResumableSub>>();
	}

	public BA(Context context, BALayout vg, BA processBA, String pkg, String className) {
		this.context = context;
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.vg = vg;
		this.processBA = processBA;
		this.instance = null;
		applicationContext = context.getApplicationContext();
		if (processBA == null) {
			sharedProcessBA = new SharedProcessBA();
		} else {
			sharedProcessBA = processBA.sharedProcessBA;
			htSubs = processBA.htSubs;
		}
	}

	/** The BA of an instance of a class module, living in the parent's module. */
	public BA(BA parent, Object instance, String className) {
		this.context = parent.context;
		this.activity = parent.activity;
		this.vg = parent.vg;
		this.processBA = parent.processBA();
		this.sharedProcessBA = parent.sharedProcessBA;
		this.instance = instance;
		loadHtSubs(instance.getClass());
	}

	/** The BA that holds the module's state (itself for a process BA). */
	public BA processBA() {
		return processBA == null ? this : processBA;
	}

	/** The module's visible activity, if it has one. */
	public Activity currentActivity() {
		return activityBA().activity;
	}

	/** The BA that views and dialogs of this module are created with. */
	public BA activityBA() {
		BA a = sharedProcessBA.activityBA == null ? null : sharedProcessBA.activityBA.get();
		return activity != null || a == null ? this : a;
	}

	public void loadHtSubs(Class<?> cls) {
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().startsWith("_")) {
				m.setAccessible(true);
				htSubs.put(m.getName().substring(1).toLowerCase(cul), m);
			}
		}
	}

	public boolean subExists(String sub) {
		return htSubs.containsKey(sub.toLowerCase(cul));
	}

	public void setActivityPaused(boolean value) {
		processBA().paused = value;
	}

	public boolean isActivityPaused() {
		return processBA().paused;
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing, Object... params) {
		event = event.toLowerCase(cul);
		ArrayList<ResumableSub> waiting = sharedProcessBA.waitFor.get(event);
		if (waiting != null && !waiting.isEmpty()) {
			ResumableSub rs = waiting.remove(0);
			rs.resume(this, params, sender);
			return null;
		}
		if (isActivityPaused() && !allowDuringPause) {
			LogInfo("ignoring event: " + event);
			return null;
		}
		Method m = htSubs.get(event);
		if (m == null) {
			if (throwErrorIfMissing)
				throw new RuntimeException("Sub " + event + " was not found.");
			return null;
		}
		Object previous = BA.sender;
		BA.sender = sender;
		try {
			return m.invoke(instance, params);
		} catch (InvocationTargetException e) {
			throw toRuntime(event, e.getCause());
		} catch (IllegalAccessException e) {
			throw toRuntime(event, e);
		} finally {
			BA.sender = previous;
		}
	}

	static RuntimeException toRuntime(String sub, Throwable t) {
		Log.e("B4A", "Error occurred in sub " + sub, t);
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		handler.post(new Runnable() {
			public void run() {
				raiseEvent(sender, event, params);
			}
		});
	}

	public void raiseEventFromDifferentThread(final Object sender, Object container, int taskId, final String event, final boolean allowDuringPause, final Object[] params) {
		handler.post(new Runnable() {
			public void run() {
				raiseEvent2(sender, allowDuringPause, event, false, params);
			}
		});
	}

	/** Registers a resumable sub to be resumed by the next raise of the event. */
	public void waitFor(String event, ResumableSub rs) {
		event = event.toLowerCase(cul);
		ArrayList<ResumableSub> list = sharedProcessBA.waitFor.get(event);
		if (list == null)
			sharedProcessBA.waitFor.put(event, list = new ArrayList<ResumableSub>());
		list.add(rs);
	}

	public boolean runHook(String hook, Object target, Object[] args) {
		return false;
	}

	/**
	 * Empty in this stub, so activity results reach nothing, unlike B4A, which passes them to the
	 * listener that started the activity for a result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public void setLastException(Exception e) {
		processBA().lastException = e;
		Log.w("B4A", "caught: " + e);
	}

	public Exception getLastException() {
		return processBA().lastException;
	}

	public static void LogInfo(String msg) {
		Log.i("B4A", msg);
	}

	public static abstract class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;

		void resume(BA ba, Object[] result, Object sender) {
			Object previous = BA.sender;
			BA.sender = sender;
			try {
				resume(ba, result);
			} catch (Exception e) {
				throw toRuntime(getClass().getSimpleName(), e);
			} finally {
				BA.sender = previous;
			}
		}
	}

	public interface IterableList {
		int getSize();

		Object Get(int index);
	}

	public interface CheckForReinitialize {
		boolean IsInitialized();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface ShortName {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Author {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Version {
		float value();
	}

	// ---- conversions used by the generated code ----

	public static String ObjectToString(Object o) {
		if (o instanceof Number)
			return NumberToString(((Number) o).doubleValue());
		return String.valueOf(o);
	}

	public static CharSequence ObjectToCharSequence(Object o) {
		return o instanceof CharSequence ? (CharSequence) o : ObjectToString(o);
	}

	public static double ObjectToNumber(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Character)
			return (Character) o;
		return Double.parseDouble(String.valueOf(o));
	}

	public static boolean ObjectToBoolean(Object o) {
		return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
	}

	public static char ObjectToChar(Object o) {
		if (o instanceof Character)
			return (Character) o;
		String s = String.valueOf(o);
		return s.length() == 0 ? '\0' : s.charAt(0);
	}

	public static String NumberToString(double d) {
		if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
			return Long.toString((long) d);
		return Double.toString(d);
	}

	public static String NumberToString(int i) {
		return Integer.toString(i);
	}

	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++) {
			if (test instanceof Number && values[i] instanceof Number) {
				if (((Number) test).doubleValue() == ((Number) values[i]).doubleValue())
					return i;
			} else if (test != null && test.equals(values[i])) {
				return i;
			}
		}
		return -1;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object getEnumFromString(Class cls, String name) {
		return Enum.valueOf(cls, name);
	}

	public static String TypeToString(Object o, boolean clazz) {
		StringBuilder sb = new StringBuilder("[");
		for (Field f : o.getClass().getFields()) {
			if (sb.length() > 1)
				sb.append(", ");
			try {
				sb.append(f.getName()).append('=').append(f.get(o));
			} catch (IllegalAccessException e) {
				sb.append(f.getName());
			}
		}
		return sb.append(']').toString();
	}
}
