/*
 * Plays a Pebble watch against the app through Robolectric. A content provider answers where the
 * Pebble app's state provider would. Button presses arrive as RECEIVE broadcasts, and what the app
 * shows on the watch is read from its SEND broadcasts. watching() sets up the provider, a
 * favourite in slot 0, the server settings and a USB unit; the tests then press buttons and check
 * the unit or the broadcasts. The last test checks PebbleDictionaryWrapper on its own.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.pritelio.pebble.PebbleDictionaryWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.StimUnit;

/** The Pebble watch, played through Robolectric: PebbleKit's content provider and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PebbleTest {
	/**
	 * The uuid that every RECEIVE carries and that the START and STOP broadcasts are checked
	 * against.
	 */
	static final UUID APP = UUID.fromString("00000000-0000-0000-0000-000000000000");

	/** The Pebble app's state provider: whether a watch is connected. */
	public static class WatchState extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates reads what the test sets.
		 * watching() sets it back to true.
		 */
		static boolean connected = true;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row with a single column, 1 or 0, whatever the uri or selection.
			MatrixCursor c = new MatrixCursor(new String[] {"connected"});
			c.addRow(new Object[] {connected ? 1 : 0});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The provider is registered and the server settings made before connectUsb, so they are in
	 * place when the connection starts.
	 */
	static StimUnit watching(TestApp app) throws Exception {
		WatchState.connected = true;
		Robolectric.setupContentProvider(WatchState.class, "com.getpebble.android.provider");
		main m = app.restartWithFavourites("0", "H,2,40,50,60,70");
		TestApp.set("enableServer", "yes");
		TestApp.set("listenVia", "PEBBLE");
		return app.connectUsb(m, true);
	}

	/**
	 * Scans every broadcast sent so far and keeps the last with this action, or null if there is
	 * none.
	 */
	static Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	/**
	 * Builds a dictionary with the button name at key 1, or an empty one for null, and sends it as
	 * JSON. It returns only when the latest ACK carries this transaction id. Each press therefore
	 * needs an id not used before in the test, which is why the ids count up.
	 */
	static void press(TestApp app, String button, int transaction) throws Exception {
		PebbleDictionary d = new PebbleDictionary();
		if (button != null)
			d.addString(1, button);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", APP)
				.putExtra("transaction_id", transaction).putExtra("msg_data", d.toJsonString()));
		app.waitFor(() -> lastBroadcast("com.getpebble.action.app.ACK") != null
				&& lastBroadcast("com.getpebble.action.app.ACK").getIntExtra("transaction_id", -1) == transaction);
	}

	/**
	 * Parses msg_data from the latest SEND. A JSONException is rethrown unchecked so the waitFor
	 * lambdas can call this.
	 */
	static PebbleDictionary display() {
		try {
			return PebbleDictionary.fromJson(lastBroadcast("com.getpebble.action.app.SEND").getStringExtra("msg_data"));
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void watchAppStartsAndShowsEachStatus() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = watching(app);
		assertEquals(APP, lastBroadcast("com.getpebble.action.app.START").getSerializableExtra("uuid"));
		unit.a = 33;
		unit.mode = 4;
		// An empty press asks for status. The display then shows 33 from a and the strings for
		// mode 4.
		press(app, null, 1);
		app.waitFor(() -> display().getInteger(1) == 33);
		assertEquals("A Split", display().getString(5));
		assertEquals("Speed", display().getString(9));
	}

	@Test
	public void watchButtonsDriveTheUnit() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = watching(app);
		// Up sends A1. After Toggle, Fast Up sends B5. Mode, Up, Mode sends M1, and Stop sends K.
		press(app, "Up", 2);
		app.sent(unit, "A1");
		press(app, "Toggle", 3);
		press(app, "Fast Up", 4);
		app.sent(unit, "B5");
		press(app, "Mode", 5);
		press(app, "Up", 6);
		press(app, "Mode", 7);
		app.sent(unit, "M1");
		press(app, "Stop", 8);
		app.sent(unit, "K");
	}

	@Test
	public void zapOffRestoresTheEarlierSettingWhenAsked() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = watching(app);
		// With pebbleRestore on, Zap On applies favourite slot 0 (40, 50, H) and Zap Off sends K.
		// Two seconds later, a is back at the earlier 1.
		TestApp.set("pebbleRestore", "yes");
		press(app, "Up", 9);
		app.waitFor(() -> estim._levela == 1 && estim._outputqueue.getSize() == 0);
		press(app, "Zap On", 10);
		app.waitFor(() -> unit.a == 40 && unit.b == 50 && unit.power == 'H');
		press(app, "Zap Off", 11);
		app.sent(unit, "K");
		ControlTest.seconds(app, 2);
		assertEquals(1, unit.a);
	}

	@Test
	public void losingATetheredWatchAppliesFavouriteOneThenStops() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = watching(app);
		TestApp.set("pebbleTether", "yes");
		// With pebbleTether on, losing the watch applies the favourite. Within five seconds, a
		// plus b must reach 0.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.getpebble.action.PEBBLE_CONNECTED"));
		app.pump(20);
		assertEquals("Watch connected", ShadowToast.getTextOfLatestToast());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.getpebble.action.PEBBLE_DISCONNECTED"));
		app.waitFor(() -> unit.a == 40 && unit.b == 50);
		assertEquals("Watch connection lost", ShadowToast.getTextOfLatestToast());
		ControlTest.seconds(app, 5);
		assertEquals(0, unit.a + unit.b);
	}

	@Test
	public void disconnectingClosesTheWatchAppAndConnectingAgainHearsEachPressOnce() throws Exception {
		TestApp app = new TestApp();
		watching(app);
		// Disconnecting must broadcast STOP with the app's uuid. After reconnecting, one Up press
		// must produce a single A1, so the level is still 1 after more pumping.
		main.mostCurrent._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals(APP, lastBroadcast("com.getpebble.action.app.STOP").getSerializableExtra("uuid"));
		StimUnit unit = app.connectUsb(main.mostCurrent, true);
		press(app, "Up", 12);
		app.sent(unit, "A1");
		app.pump(50);
		assertEquals(1, estim._levela);
	}

	@Test
	public void dictionaryReadsGiveNullAndBadJsonKeepsTheOldOne() {
		PebbleDictionaryWrapper d = new PebbleDictionaryWrapper();
		// Reads before Initialize give null, and getInteger on a string entry gives null too. Bad
		// JSON returns false and keeps the existing entry.
		assertNull(d.getString(1));
		d.Initialize(null);
		d.addString(1, "Up");
		assertNull(d.getInteger(1));
		assertTrue(!d.fromJson("not json"));
		assertEquals("Up", d.getString(1));
	}
}
