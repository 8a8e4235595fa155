/*
 * Acts as Android's activity and service management for the app. Activities sit on a stack of
 * ActivityControllers and services in a map keyed by class. pump turns the intents the app sends
 * into launches, service starts and stops, or entries in external. Each test creates a TestApp
 * first: the constructor destroys the previous instance's services, removes pending dialog answers
 * and resets the modules' static fields. Helpers for user actions such as opening settings, menus
 * and tabs, or connecting over USB or Bluetooth, are built on launch, pump and waitFor.
 */
package org.galvora.estimandroid2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import anywheresoftware.b4a.objects.UsbSerial;
import standin.StimUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Plays the Android system for the app under Robolectric: starts and stops its activities and services. */
public class TestApp {
	/**
	 * This is the back stack, bottom first. Its last element is the top screen used by top, back
	 * and pump.
	 */
	final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * One controller is kept per service class, so a second start of the same service reaches the
	 * existing instance through onStartCommand.
	 */
	final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Intents for activities outside the app (browser, mail, installer...). */
	final ArrayList<Intent> external = new ArrayList<>();

	/**
	 * Holds the most recent instance, whose services the next constructor destroys.
	 */
	static TestApp current;

	/** Ends the earlier test's app and forgets the state it left in the modules' statics. */
	public TestApp() throws Exception {
		if (current != null) {
			for (ServiceController<? extends Service> c : current.services.values()) {
				try {
					c.destroy();
				} catch (RuntimeException e) {
					// it may be half gone already
				}
			}
		}
		current = this;
		// Idle handlers left by answer in an earlier test would otherwise answer this test's
		// dialogs.
		for (android.os.MessageQueue.IdleHandler h : answering)
			Looper.getMainLooper().getQueue().removeIdleHandler(h);
		answering.clear();
		// Boolean fields get false except isFirst, which gets true, and object fields get null.
		// For example, mostCurrent becomes null and isFirst becomes true.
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
		// Advances the main looper's clock by ms and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs r on the main thread at its next turn, e.g. to answer a modal dialog. */
	public static void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public main startMain() {
		// Goes through launch, so main is pushed on the stack like any other screen.
		return (main) launch(new Intent(RuntimeEnvironment.getApplication(), main.class));
	}

	/** Picks an item of main's settings menu, as a person does from its icon. */
	static void menu(main m, int id) {
		m._settingsicon.getObject().performClick();
		// id is a menu item identifier, passed straight to performIdentifierAction.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
	}

	/** Stores favourites (slot, line) and starts the app again, so that main shows them. */
	main restartWithFavourites(String... slotsAndLines) throws Exception {
		// main is started once so the settings can be set and saved. The new TestApp then starts
		// from cleared statics and reads them back.
		startMain();
		// Arguments come in pairs. For example, ("2", line) sets fave2, and an odd count throws
		// ArrayIndexOutOfBoundsException on its last slot.
		for (int i = 0; i < slotsAndLines.length; i += 2)
			set("fave" + slotsAndLines[i], slotsAndLines[i + 1]);
		statemanager._savesettings(null);
		return new TestApp().startMain();
	}

	/** Opens the settings screen the way a person does: a long click on main's settings icon. */
	public estimsettings openSettings() throws Exception {
		(main.mostCurrent == null ? startMain() : main.mostCurrent)._settingsicon.getObject().performLongClick();
		// 100 ms of pumping lets the activity intent from the long click be launched, so top is
		// the settings screen.
		pump(100);
		return (estimsettings) top();
	}

	Activity top() {
		// Returns null when no activity has been launched.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Presses back on the top screen, then pumps until the screen under it has run its Resume, which B4A posts. */
	void back() throws Exception {
		top().onBackPressed();
		pump(40);
	}

	Activity launch(Intent i) {
		// The screen underneath is paused first, even when the intent only brings an open screen
		// forward.
		if (!activities.isEmpty())
			activities.get(activities.size() - 1).pause();
		for (ActivityController<? extends Activity> open : activities) {
			// With REORDER_TO_FRONT, an open screen of the same class moves to the top and gets
			// the intent through onNewIntent. The method returns right after changing the list, so
			// the loop never goes on over the changed list.
			if ((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && open.get().getClass() == activityClass(i)) {
				activities.remove(open);
				activities.add(open);
				open.newIntent(i).resume();
				idle(50);
				return open.get();
			}
		}
		// setup takes the screen through create, start, postCreate and resume, and the idle then
		// runs whatever the screen posted.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(i), i).setup();
		activities.add(c);
		idle(50);
		return c.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent i) {
		try {
			// Only intents with an explicit component can be resolved here. A missing class is
			// rethrown as an unchecked exception.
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
		// Work runs in 20 ms slices. After each slice, stops are drained, then starts, then
		// activity intents, and finally a finishing top screen is popped.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (long t = 0; t < ms; t += 20) {
			// The min covers pumps shorter than a slice: pump(1) idles 1 ms once, while pump(50)
			// runs three slices of 20 ms, 60 ms in all.
			idle(Math.min(20, ms));
			Intent i;
			// Stops are handled before starts, so a stop followed by a start in the same slice
			// leaves a new service controller.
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
				// Intents naming a component in the app's own package are launched. Implicit
				// intents and intents for other packages are recorded in external.
				if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
					launch(i);
				else
					external.add(i);
			}
			Activity top = top();
			// Only the top screen is checked, once per slice, so at most one finished screen is
			// removed per slice and the screen under it is resumed.
			if (top != null && top.isFinishing()) {
				activities.remove(activities.size() - 1).pause().stop().destroy();
				if (!activities.isEmpty())
					activities.get(activities.size() - 1).resume();
			}
		}
	}

	/** Pumps until the condition holds, giving other threads real time too. */
	public void waitFor(BooleanSupplier condition) throws Exception {
		// The loop runs up to 500 rounds of a 1 ms pump and 10 ms of real sleep, so background
		// threads such as socket readers can progress between checks.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			pump(1);
			Thread.sleep(10);
		}
		// The condition is checked once more. On failure, the message includes estim's output
		// queue.
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out; queue " + estim._outputqueue.getObject());
	}

	/**
	 * Answers the next dialogs, one step for each new dialog that shows. The steps run when the main
	 * thread has nothing else to do, which is also when a modal dialog waits for its answer.
	 */
	@SafeVarargs
	public static void answer(java.util.function.Consumer<AlertDialog>... steps) {
		// The dialog already showing when answer is called counts as last, so it is never
		// answered.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		android.os.MessageQueue.IdleHandler h = new android.os.MessageQueue.IdleHandler() {
			int next;
			AlertDialog last = before;

			public boolean queueIdle() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Returning true keeps the handler installed. No dialog, the same dialog, a hidden
				// one or a ProgressDialog are all passed over.
				if (d == null || d == last || !d.isShowing() || d instanceof android.app.ProgressDialog)
					return true;
				last = d;
				steps[next++].accept(d);
				// Returning false after the last step removes the handler. For example, two steps
				// answer the next two new dialogs and then stop.
				return next < steps.length;
			}
		};
		answering.add(h);
		Looper.getMainLooper().getQueue().addIdleHandler(h);
	}

	/**
	 * Handlers installed by answer are kept here so the next TestApp can remove any still waiting.
	 */
	static final ArrayList<android.os.MessageQueue.IdleHandler> answering = new ArrayList<>();

	/** A step that presses a dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
	public static java.util.function.Consumer<AlertDialog> press(int button) {
		return d -> d.getButton(button).performClick();
	}

	/** A step that types into a dialog's input and presses OK. */
	public static java.util.function.Consumer<AlertDialog> type(String text) {
		return d -> {
			((android.widget.EditText) shadowOf(d).getView()).setText(text);
			d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		};
	}

	/** A step that picks an item of a list dialog. */
	public static java.util.function.Consumer<AlertDialog> pick(int item) {
		return d -> shadowOf(d).clickOnItem(item);
	}

	public static void set(String key, String value) throws Exception {
		statemanager._setsetting(null, key, value);
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** A USB serial adapter with one bulk IN and one bulk OUT endpoint. */
	static UsbDevice usbDevice() throws Exception {
		// The interface has class 255. Endpoint 0x81 has the USB direction bit set, so it is IN,
		// and 0x01 is OUT. Both are bulk endpoints with 64-byte packets.
		UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 0, 0);
		serial.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new Parcelable[] {serial});
		// The constructor is looked up by its exact parameter list and made accessible. Another
		// signature fails with NoSuchMethodException.
		Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class, int.class, int.class,
				String.class, String.class, String.class, UsbConfiguration[].class, IUsbSerialReader.class, boolean.class, boolean.class,
				boolean.class, boolean.class, boolean.class);
		c.setAccessible(true);
		// The serial reader is a proxy that answers every call with null.
		return c.newInstance("/dev/bus/usb/001/002", 1027, 24577, 255, 0, 0, "maker", "adapter", "1.0", new UsbConfiguration[] {config},
				(IUsbSerialReader) java.lang.reflect.Proxy.newProxyInstance(TestApp.class.getClassLoader(), new Class<?>[] {IUsbSerialReader.class}, (o, m, a) -> null),
				false, false, false, false, false);
	}

	/** Turns main's connect toggle on and waits for the unit's first status line. */
	void connect(main m) throws Exception {
		m._connecttoggle.getObject().performClick();
		// A non-empty firmware string is the sign that the first status line arrived.
		waitFor(() -> estim._firmware.length() > 0);
	}

	/** Attaches the unit by USB and connects to it. */
	StimUnit connectUsb(main m, boolean modern) throws Exception {
		set("connectionType", "USB");
		// true adds the device with permission already granted.
		shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice(), true);
		final StimUnit unit = new StimUnit(modern);
		m._connecttoggle.getObject().performClick();
		// Pumping lets the app open the device, so estim._estimusb has a connection field to read.
		pump(20);
		// Robolectric's USB pipes wake their reader only on flush, or after a second: write to the
		// app's pipe directly and flush, and poll what the app writes.
		ShadowUsbDeviceConnection c = shadowOf((UsbDeviceConnection) field(estim._estimusb, "connection"));
		// The wrapping read only returns once a byte is available, yielding while none is, so the
		// unit's reader waits instead of seeing end of stream.
		final InputStream fromApp = c.getOutgoingDataStream();
		// The unit's replies are written into the pipe that the app's reader drains. That pipe is
		// reached through private fields of the shadow connection, looked up by name.
		unit.serve(new InputStream() {
			public int read() throws IOException {
				while (fromApp.available() == 0)
					Thread.yield();
				return fromApp.read();
			}
		}, (OutputStream) field(field(field(c, "dataListener"), "this$0"), "incomingDataPipedOutputStream"));
		waitFor(() -> estim._firmware.length() > 0);
		return unit;
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared on the object's own class are found. An inherited field throws
		// NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Plays the unit on the Bluetooth socket the app connects to. */
	static StimUnit unitOnBluetooth(String mac, boolean modern) throws Exception {
		// BLUETOOTH_CONNECT is granted before the socket is made.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		StimUnit unit = new StimUnit(modern);
		// The unit reads what is written to this socket's output and feeds the socket's input.
		unit.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return unit;
	}

	/** Waits until the unit has received the command. */
	void sent(StimUnit unit, String command) throws Exception {
		waitFor(() -> unit.received.contains(command));
	}

	/** Shows one of main's tabs, as a tap on its title does. */
	static void tab(main m, int index) {
		// The strip's children are the tab titles in order, and the idle lets the switch run.
		m._stimtabs.getObject().strip.getChildAt(index).performClick();
		idle(50);
	}

	public static void click(View v) {
		v.performClick();
		// The 10 ms idle runs the work the click posted.
		idle(10);
	}
}
