/*
 * Covers the favourite buttons. A long click stores the current setting or clears a stored one. A
 * click launches the favourite as the launch-mode spinner says, and the previous and next buttons
 * step through stored slots. Most tests start from restartWithFavourites, whose first argument is
 * the slot: slot 1 is the one button2 launches. Each favourite string lists power, mode and four
 * values. The waits check them against the unit's power, mode, a, b, c and d.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StimUnit;

/** Favourites: store, clear, launch in each launch mode, previous and next. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	@Test
	public void holdStoresTheSettingOrClearsItAndStoredOnesSurviveARestart() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 20;
		unit.b = 30;
		unit.mode = 2;
		m._aplus.getObject().performClick();
		app.waitFor(() -> estim._levela == 21);
		// The positive answer confirms the store. The label then shows mode 2 as Continuous (Lo),
		// followed by the two levels.
		TestApp.answer(TestApp.press(DialogInterface.BUTTON_POSITIVE));
		m._button1.getObject().performLongClick();
		assertEquals("Continuous (Lo)\nA21 B30", m._button1.getText());
		// The first activity is paused before a new TestApp starts main again. The stored label
		// must still be there after the restart.
		app.activities.get(0).pause();

		app = new TestApp();
		m = app.startMain();
		assertEquals("Continuous (Lo)\nA21 B30", m._button1.getText());
		app.connectUsb(m, true);
		// The same confirmed long click on a stored slot clears it back to Hold to store.
		TestApp.answer(TestApp.press(DialogInterface.BUTTON_POSITIVE));
		m._button1.getObject().performLongClick();
		assertEquals("Hold to store", m._button1.getText());
	}

	@Test
	public void clickGoesToTheFavouriteOrJoltsIt() throws Exception {
		TestApp app = new TestApp();
		main m = app.restartWithFavourites("1", "H,2,20,30,40,45");
		StimUnit unit = app.connectUsb(m, true);
		TestApp.tab(m, 1);
		// Launch mode 1 goes straight to all six of the favourite's values.
		m._launchmode.getObject().setSelection(1);
		m._button2.getObject().performClick();
		app.waitFor(() -> unit.a == 20 && unit.b == 30 && unit.c == 40 && unit.d == 45 && unit.mode == 2 && unit.power == 'H');
		// Launch mode 2 jolts: the values still hold at 3.4 s, and K has been sent by 3.5 s.
		m._launchmode.getObject().setSelection(2);
		m._button2.getObject().performClick();
		app.waitFor(() -> estim._outputqueue.getSize() == 0);
		TestApp.idle(3400);
		assertEquals(20, unit.a);
		TestApp.idle(100);
		app.sent(unit, "K");
	}

	@Test
	public void alwaysAskOffersTheModesCancelSendsNothingAndARiseStartsFromZero() throws Exception {
		TestApp app = new TestApp();
		main m = app.restartWithFavourites("1", "H,2,20,30,40,45");
		StimUnit unit = app.connectUsb(m, true);
		TestApp.tab(m, 1);
		int before = unit.received.size();
		// Cancelling the launch-mode list must send nothing at all.
		TestApp.answer(AlertDialog::cancel);
		m._button2.getObject().performClick();
		app.pump(100);
		assertEquals(before, unit.received.size());
		TestApp.answer(d -> {
			// The list offers eight entries. Entry 3 rises from zero: after 15 seconds a is 10 of
			// its 20, and after 31 seconds a and b reach the full 20 and 30.
			assertEquals(8, d.getListView().getCount());
			TestApp.pick(3).accept(d);
		});
		m._button2.getObject().performClick();
		ControlTest.seconds(app, 15);
		assertEquals(10, unit.a);
		ControlTest.seconds(app, 16);
		assertEquals(20, unit.a);
		assertEquals(30, unit.b);
	}

	@Test
	public void previousAndNextSkipEmptySlots() throws Exception {
		TestApp app = new TestApp();
		main m = app.restartWithFavourites("1", "L,2,1,1,1,1", "3", "L,4,1,1,1,1");
		StimUnit unit = app.connectUsb(m, true);
		TestApp.tab(m, 1);
		m._launchmode.getObject().setSelection(1);
		TestApp.tab(m, 2);
		// Slots 1 and 3 hold modes 2 and 4. Next skips the empty slots and wraps, giving 2, 4, 2.
		// Previous from slot 1 then goes back to 4.
		int[] expected = {2, 4, 2};
		for (int mode : expected) {
			m._nextprog.getObject().performClick();
			app.waitFor(() -> unit.mode == mode && estim._outputqueue.getSize() == 0);
		}
		m._lastprog.getObject().performClick();
		app.waitFor(() -> unit.mode == 4);
	}

	@Test
	public void nextWithNothingStoredDoesNothing() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		// With no favourites stored, next and previous must send nothing.
		int before = unit.received.size();
		m._nextprog.getObject().performClick();
		m._lastprog.getObject().performClick();
		app.pump(100);
		assertEquals(before, unit.received.size());
	}

	@Test
	public void notConnectedSaysConnectFirst() throws Exception {
		// With no connection, clicking a stored favourite only shows a dialog and leaves the app
		// disconnected.
		main m = new TestApp().restartWithFavourites("0", "L,2,1,1,1,1");
		m._button1.getObject().performClick();
		assertEquals("You must connect to the eStim unit first", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!estim._connected);
	}
}
