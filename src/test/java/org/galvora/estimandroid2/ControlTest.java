/*
 * Exercises the unit's controls once connected. Each click, long click or key on main's widgets
 * must reach a StimUnit as the expected command, and timed features are stepped with the
 * Robolectric clock. The ramp, boost, watchdog and countdown tests all pace through seconds(). It
 * lets each simulated second's commands reach the unit before its state is asserted. The unit from
 * connectUsb(m, true) gets relative commands such as A+. The Bluetooth unit built with false gets
 * absolute levels such as A10.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StimUnit;

/** The unit's controls: levels, settings, program, power, all stop, ramps, boost, watchdog and back. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	/** Lets the clock run n seconds, one at a time, with each second's commands reaching the unit. */
	static void seconds(TestApp app, int n) throws Exception {
		// The clock moves one second at a time, not n seconds at once. That way each tick's
		// commands drain from estim._outputqueue before the next tick, and the unit's values
		// follow the ramp step by step.
		for (int i = 0; i < n; i++) {
			TestApp.idle(1000);
			app.waitFor(() -> estim._outputqueue.getSize() == 0);
		}
	}

	@Test
	public void newerFirmwareControlsSendTheirCommands() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		m._aplus.getObject().performClick();
		app.sent(unit, "A+");
		// Waiting on estim._levela makes the A- below apply to a known level of 1.
		app.waitFor(() -> estim._levela == 1);
		m._aminus.getObject().performClick();
		app.sent(unit, "A-");
		// A long click on B plus sends B5, a jump of five rather than one step.
		m._bplus.getObject().performLongClick();
		app.sent(unit, "B5");
		// DPAD right on the setting C bar moves it from 50 to 55, which is sent as C55.
		m._settingc.getObject().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		app.sent(unit, "C55");
		m._program.getObject().setSelection(5);
		app.sent(unit, "M5");
		// Power-mode entry 2 is sent as Y. The final wait checks that the unit's power became 'D'.
		m._powermode.getObject().setSelection(2);
		app.sent(unit, "Y");
		// The final wait checks the unit's own state, not just the lines it was sent.
		app.waitFor(() -> unit.mode == 5 && unit.power == 'D' && unit.b == 5 && unit.c == 55);
	}

	@Test
	public void olderFirmwareControlsSendLevels() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		TestApp.set("connectionType", "BT");
		TestApp.set("BTmac", "00:11:22:33:44:66");
		StimUnit unit = TestApp.unitOnBluetooth("00:11:22:33:44:66", false);
		unit.a = 9;
		app.connect(m);
		app.waitFor(() -> estim._levela == 9);
		// With a at 9, this unit is sent the new level, A10, rather than A+.
		m._aplus.getObject().performClick();
		app.sent(unit, "A10");
		// Clicking the power-level checkbox sends H.
		m._powerlevel.getObject().performClick();
		app.sent(unit, "H");
	}

	@Test
	public void allStopSendsKAtOnceAndDropsWhatIsQueued() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 30;
		// Two A+ clicks are queued. All stop must send K at once and drop them, so the unit never
		// sees A+ and the level ends at 0.
		m._aplus.getObject().performClick();
		m._aplus.getObject().performClick();
		m._allstop.getObject().performClick();
		app.sent(unit, "K");
		app.waitFor(() -> estim._levela == 0);
		assertFalse(unit.received.contains("A+"));
	}

	@Test
	public void allStopLongClickRampsAAndBToZeroOver30s() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 30;
		unit.b = 10;
		m._aplus.getObject().performClick();
		// Waiting for the queue to empty keeps the A+ apart from the ramp's commands, so the ramp
		// starts from 31.
		app.waitFor(() -> estim._levela == 31 && estim._outputqueue.getSize() == 0);
		m._allstop.getObject().performLongClick();
		// After 16 of the 30 seconds, a is 15 and the counter reads 51%. Fifteen more seconds, 31
		// in all, bring both a and b to 0.
		seconds(app, 16);
		assertEquals(15, unit.a);
		assertEquals("51%", m._counter.getText());
		seconds(app, 15);
		assertEquals(0, unit.a);
		assertEquals(0, unit.b);
	}

	@Test
	public void boostRampsUpCappedAt100AndHaltResumes() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 98;
		// From 98, one click gives 99. A boost that would pass 100 must stop there.
		m._aplus.getObject().performClick();
		app.waitFor(() -> estim._levela == 99);
		m._boost.getObject().performClick();
		// After six seconds of boost the counter must read 20%.
		seconds(app, 6);
		assertEquals("20%", m._counter.getText());
		// Halt pauses the boost and relabels the button Resume. Over the 12 halted seconds, b only
		// reaches 1.
		m._halt.getObject().performClick();
		assertEquals("Resume", m._halt.getText());
		seconds(app, 12);
		assertEquals(1, unit.b);
		m._halt.getObject().performClick();
		assertEquals("Halt", m._halt.getText());
		// After resuming, 24 seconds end with a held at 100 and b at 5.
		seconds(app, 24);
		assertEquals(100, unit.a);
		assertEquals(5, unit.b);
	}

	@Test
	public void boostLongClickSetsTimeAndLevels() throws Exception {
		main m = new TestApp().startMain();
		// Three dialogs follow the long click and are answered in order with the time, a and b.
		// The -1 is stored exactly as typed.
		TestApp.answer(TestApp.type("10"), TestApp.type("2"), TestApp.type("-1"));
		m._boost.getObject().performLongClick();
		assertEquals("10 2 -1", main._boosttime + " " + main._boosta + " " + main._boostb);
	}

	@Test
	public void watchdogAsksForStatusEverySecond() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		// The watchdog setting is made before connecting.
		TestApp.set("enableWatchdog", "yes");
		StimUnit unit = app.connectUsb(m, true);
		int before = unit.received.size();
		seconds(app, 3);
		// Three seconds must bring at least three more lines, so there is at least one status
		// request each second.
		assertTrue(unit.received.size() >= before + 3);
	}

	@Test
	public void backOnceWarnsTwiceStopsAndCloses() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		app.connectUsb(m, true);
		// The first back key only warns. The second must finish main, clear estim.mostCurrent and
		// disconnect.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.pump(20);
		assertEquals("Press back again to exit and shut down app", ShadowToast.getTextOfLatestToast());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.pump(20);
		assertTrue(m.isFinishing());
		assertEquals(null, estim.mostCurrent);
		assertFalse(estim._connected);
	}

	@Test
	public void countdownWarnsThenRampsDownAndCanBeCancelled() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 10;
		unit.b = 10;
		m._aplus.getObject().performClick();
		app.waitFor(() -> estim._levela == 11);
		// Menu item 5 starts a 3-minute countdown. At 60 s the toast says 2 minutes, and at 130 s
		// it says 50 seconds (180 minus 130). At 180 s the session ends, and 31 ramp seconds then
		// bring a to 0.
		TestApp.answer(TestApp.type("3"));
		TestApp.menu(m, 5);
		app.pump(20);
		TestApp.idle(60000);
		assertEquals("Session ends in 2 minutes", ShadowToast.getTextOfLatestToast());
		TestApp.idle(70000);
		assertEquals("Session ends in 50 seconds", ShadowToast.getTextOfLatestToast());
		TestApp.idle(50000);
		assertEquals("Ending session", ShadowToast.getTextOfLatestToast());
		seconds(app, 31);
		assertEquals(0, unit.a);

		// Opening the countdown again enables _durationtimer. The neutral button in the next
		// dialog must disable it.
		TestApp.answer(TestApp.type("3"));
		TestApp.menu(m, 5);
		app.pump(20);
		assertTrue(estim._durationtimer.getEnabled());
		TestApp.answer(TestApp.press(DialogInterface.BUTTON_NEUTRAL));
		TestApp.menu(m, 5);
		app.pump(20);
		assertFalse(estim._durationtimer.getEnabled());
	}

	@Test
	public void messagesNeedANetworkConnection() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		app.connectUsb(m, true);
		// Over USB, menu item 3 for remote messages is refused with a toast.
		TestApp.menu(m, 3);
		assertEquals("Remote messages are not available with this connection", ShadowToast.getTextOfLatestToast());
	}
}
