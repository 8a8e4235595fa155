/*
 * Drives the connect toggle over each transport and checks what the screen shows afterwards. Each
 * test builds a fresh TestApp and starts main. It then connects a StimUnit in one of three ways:
 * over USB, as a registered Bluetooth device, or by accepting the app's socket on a local
 * ServerSocket and serving the unit over it. Failed tries are checked through the latest toast.
 * Successful ones are checked through labels, spinners, the notification and the status dialog.
 * Replies from the unit arrive off the main thread, so results are waited on with app.waitFor or
 * app.pump.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StimUnit;

/** Connecting to the unit by USB, Bluetooth and the network, and the display that follows it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Test
	public void usbUnitIsShownOnEveryTab() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StimUnit unit = app.connectUsb(m, true);
		unit.a = 40;
		unit.b = 100;
		unit.mode = 3;
		unit.power = 'D';
		// The unit starts at 40 and one A+ click must bring the label to 41. The copies on the
		// other tabs are read only after that wait, so all four must show 41 next to the 100 set
		// in b.
		m._aplus.getObject().performClick();
		app.waitFor(() -> m._levela.getText().equals("41"));
		assertEquals("41 41 100 100", m._levelap2.getText() + " " + m._levelap3.getText() + " " + m._levelbp2.getText() + " " + m._levelbp3.getText());
		// This unit lists 17 programs, against 14 for the unit in bluetoothUnitWithOlderFirmware.
		// Mode 3 must show as Flo.
		assertEquals(17, m._program.getSize());
		assertEquals("Flo", m._proginfo.getText());
		// Power 'D' selects Dyn in the power-mode spinner. In that case the spinner and the max-b
		// control are shown and the power-level checkbox is hidden.
		assertEquals("Dyn", m._powermode.getSelectedItem());
		assertTrue(m._powermode.getVisible() && !m._powerlevel.getVisible() && m._maxb.getVisible());
		assertEquals(50, m._settingc.getValue());
		// The graph height is the level's share of 100 times _graphsize, cut to int. With a
		// _graphsize of 200, level 41 would give 82.
		assertEquals((int) (0.41 * main._graphsize), m._grapha.getHeight());
		assertNotNull(m._progimage.getObject().getDrawable());
		// Once connected, the estim service must have posted a foreground notification.
		assertNotNull(shadowOf(estim.mostCurrent).getLastForegroundNotification());
		// Menu item 2 opens a dialog whose message carries the connection state, the firmware and
		// the battery level.
		TestApp.menu(m, 2);
		assertEquals("Device is connected, running firmware 2.106, battery 90%", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void usbWithoutDeviceOrPermission() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		// With USB chosen but no device attached, the click fails with a toast. The click that
		// follows comes before the next try.
		TestApp.set("connectionType", "USB");
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals("No USB device found. Please check connection", ShadowToast.getTextOfLatestToast());
		m._connecttoggle.getObject().performClick();
		android.hardware.usb.UsbDevice unit = TestApp.usbDevice();
		// The device is added with permission denied. This must end in the same toast and leave
		// estim._connected false.
		shadowOf(TestApp.usbManager()).addOrUpdateUsbDevice(unit, false);
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals(false, estim._connected);
		assertEquals("No USB device found. Please check connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothUnitWithOlderFirmware() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		// Bluetooth with no BTmac set fails and reports that no device is selected.
		TestApp.set("connectionType", "BT");
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals("No Bluetooth device selected. Please check the settings", ShadowToast.getTextOfLatestToast());
		m._connecttoggle.getObject().performClick();
		app.pump(20);

		TestApp.set("BTmac", "00:11:22:33:44:66");
		// This unit is built with false, so the program list has 14 entries. Power 'H' then checks
		// the power-level box.
		StimUnit unit = TestApp.unitOnBluetooth("00:11:22:33:44:66", false);
		unit.b = 7;
		unit.power = 'H';
		app.connect(m);
		app.waitFor(() -> m._levelb.getText().equals("7"));
		assertEquals(14, m._program.getSize());
		assertTrue(m._powerlevel.getVisible() && m._powerlevel.getObject().isChecked());
		// Index 1 is the second line the unit received, and it must be S.
		assertEquals("S", unit.received.get(1));
	}

	@Test
	public void networkServerHostMissingOrRefused() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		// With no connection type set, the first click reports that nothing is configured.
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals("Check your settings; eStim connection has not been configured", ShadowToast.getTextOfLatestToast());
		m._connecttoggle.getObject().performClick();
		TestApp.set("connectionType", "TCP");
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals("No remote host specified. Please check the settings", ShadowToast.getTextOfLatestToast());
		m._connecttoggle.getObject().performClick();
		TestApp.set("estimhost", "127.0.0.1");
		// Binding port 0 asks the OS for a free port. Closing the socket at once leaves that port
		// with no listener, so the connect below is refused.
		int free;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			free = s.getLocalPort();
		}
		TestApp.set("estimport", String.valueOf(free));
		m._connecttoggle.getObject().performClick();
		// The refusal is reported asynchronously, so the toast is polled rather than read after a
		// fixed pump.
		app.waitFor(() -> "Connection error. Check settings, and ensure remote server is running".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void networkServerIsControlled() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
			TestApp.set("connectionType", "TCP");
			TestApp.set("estimhost", "127.0.0.1");
			TestApp.set("estimport", String.valueOf(server.getLocalPort()));
			m._connecttoggle.getObject().performClick();
			app.pump(20);
			// accept blocks until the app's connect arrives. The pump above gives the toggle's
			// click time to start it.
			java.net.Socket s = server.accept();
			StimUnit unit = new StimUnit(true);
			unit.a = 12;
			// serve makes the unit answer the app on this socket, using the socket's two streams.
			unit.serve(s.getInputStream(), s.getOutputStream());
			app.waitFor(() -> m._levela.getText().equals("12"));
			// Over the network, the second line the app sends is ;getstatus.
			assertEquals(";getstatus", unit.received.get(1));
			// answer queues a handler for the next dialog: it types hello into _messagetext and
			// presses the positive button. Menu item 3 must then send the text to the server as
			// #hello.
			TestApp.answer(d -> {
				m._messagetext.setText("hello");
				d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			});
			TestApp.menu(m, 3);
			app.sent(unit, "#hello");
		}
	}
}
