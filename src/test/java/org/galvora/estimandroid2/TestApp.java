package org.galvora.estimandroid2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Plays the Android system for the app under Robolectric: starts and stops its activities and services. */
public class TestApp {
	final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
	final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Intents for activities outside the app (browser, mail, installer...). */
	final ArrayList<Intent> external = new ArrayList<>();

	/** Forgets the state that an earlier test left in the modules' statics. */
	public TestApp() throws Exception {
		for (Class<?> c : new Class<?>[] {main.class, estimsettings.class, brokerchat.class, estim.class, listener.class}) {
			for (String f : new String[] {"processBA", "mostCurrent", "previousOne", "afterFirstLayout", "isFirst", "processGlobalsRun"}) {
				try {
					Field field = c.getDeclaredField(f);
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? f.equals("isFirst") : null);
				} catch (NoSuchFieldException e) {
					// not every module has every field
				}
			}
		}
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs r on the main thread at its next turn, e.g. to answer a modal dialog. */
	public static void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public main startMain() {
		return (main) launch(new Intent(RuntimeEnvironment.getApplication(), main.class));
	}

	/** Opens the settings screen the way a person does: a long click on main's settings icon. */
	public estimsettings openSettings() throws Exception {
		(main.mostCurrent == null ? startMain() : main.mostCurrent)._settingsicon.getObject().performLongClick();
		pump(100);
		return (estimsettings) top();
	}

	Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	Activity launch(Intent i) {
		if (!activities.isEmpty())
			activities.get(activities.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(i), i).setup();
		activities.add(c);
		idle(50);
		return c.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent i) throws Exception {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null)
			services.put(cls, c = Robolectric.buildService(cls, i).create());
		c.withIntent(i).startCommand(0, 1);
	}

	/** Lets the app run for a while, doing what Android would do with the intents it sends. */
	public void pump(long ms) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (long t = 0; t < ms; t += 20) {
			idle(20);
			Intent i;
			while ((i = app.getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(Class.forName(i.getComponent().getClassName()));
				if (c != null)
					c.destroy();
			}
			while ((i = app.getNextStartedService()) != null)
				startService(i);
			ArrayList<Intent> started = new ArrayList<>();
			while ((i = app.getNextStartedActivity()) != null)
				started.add(0, i);
			for (Intent s : started) {
				i = s;
				if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
					launch(i);
				else
					external.add(i);
			}
			Activity top = top();
			if (top != null && top.isFinishing()) {
				activities.remove(activities.size() - 1).pause().stop().destroy();
				if (!activities.isEmpty())
					activities.get(activities.size() - 1).resume();
			}
		}
	}

	/** Pumps until the condition holds, giving other threads real time too. */
	public void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			pump(20);
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static void click(View v) {
		v.performClick();
		idle(10);
	}
}
