/*
 * Drives the settings screen through TestApp and checks each control against the value
 * statemanager holds for its key. Every test builds a new TestApp, whose constructor clears the
 * modules' statics. Most checks read a setting right after a click or text change, with no pump,
 * so those handlers must run straight away on the main thread. Dialogs, broadcasts, Save and link
 * intents take effect only after pump or idle, because their work is posted.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/** The settings screen: each control keeps its setting, Save keeps them, Bluetooth scan picks the unit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Every stored-value assertion goes through this helper. The text-field test reads values that
	 * were never saved, so it returns the value held now, not a saved copy.
	 */
	static String setting(String key) throws Exception {
		return statemanager._getsetting(null, key);
	}

	@Test
	public void connectionListSetsTypePanelAndServerMode() throws Exception {
		estimsettings s = new TestApp().openSettings();
		// The two arrays follow the list's order. Item 0 is TCP with the TCP panel, 1 is USB with
		// the server panel, 2 is BT and 3 is BROKER.
		String[] types = {"TCP", "USB", "BT", "BROKER"};
		anywheresoftware.b4a.objects.PanelWrapper[] panels = {s._tcppanel, s._serverpanel, s._btpanel, s._brokerpanel};
		for (int i = 0; i < 4; i++) {
			s._connection.getObject().setSelection(i);
			assertEquals(types[i], setting("connectionType"));
			assertTrue(panels[i].getVisible());
			// Server mode is enabled only for item 1. For example, i = 0 expects false and i = 1
			// expects true.
			assertEquals(i == 1, s._servermode.getEnabled());
		}
	}

	@Test
	public void listenViaCheckBoxesAndTextFieldsKeepTheirSettings() throws Exception {
		estimsettings s = new TestApp().openSettings();
		// Item 3 of the listen-via list is stored as PEBBLE.
		s._listenvia.getObject().setSelection(3);
		assertEquals("PEBBLE", setting("listenVia"));
		String[] keys = {"enableServer", "enableWatchdog", "correctErrors", "pebbleTether", "pebbleRestore"};
		anywheresoftware.b4a.objects.CompoundButtonWrapper<?>[] boxes = {s._servermode, s._watchdog, s._correcterrors, s._pebbletether, s._pebblerestore};
		for (int i = 0; i < keys.length; i++) {
			// The first click must give yes, so every box starts unchecked. The second click
			// proves that unchecking is stored too, and it leaves each box as it was found.
			boxes[i].getObject().performClick();
			assertEquals(keys[i], "yes", setting(keys[i]));
			boxes[i].getObject().performClick();
			assertEquals(keys[i], "no", setting(keys[i]));
		}
		// Text fields store their value on change, without Save. The five values are joined with
		// spaces so one assertion shows which one differs.
		s._tcphostname.setText("10.0.0.9");
		s._tcpport.setText("7000");
		s._brokerid.setText("alice");
		s._brokerpin.setText("1234");
		s._brokerprofile.setText("hello");
		assertEquals("10.0.0.9 7000 alice 1234 hello", setting("estimhost") + " " + setting("estimport") + " "
				+ setting("brokerid") + " " + setting("brokerpin") + " " + setting("brokerprofile"));
	}

	@Test
	public void panelLabelsSwitchPanelsAndSayWhatTheyAre() throws Exception {
		estimsettings s = new TestApp().openSettings();
		// A click on a panel button shows its panel and hides the one shown before. A long click
		// only explains the button in a toast.
		s._btnpebble.getObject().performClick();
		assertTrue(s._pebblepanel.getVisible());
		s._btnusers.getObject().performClick();
		assertTrue(s._userlistpanel.getVisible());
		assertFalse(s._pebblepanel.getVisible());
		s._btnbluetooth.getObject().performLongClick();
		assertEquals("Bluetooth settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingSavedSaysSo() throws Exception {
		// With nothing stored yet, opening settings raises an alert, and only its title is
		// checked.
		new TestApp().openSettings();
		assertEquals("No settings found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void savedSettingsSurviveARestartAndEstimReadsThem() throws Exception {
		// Port 0 lets the system pick a free port. The socket plays the unit, so estim connecting
		// to the saved host and port can be seen with accept.
		try (ServerSocket unit = new ServerSocket(0)) {
			TestApp app = new TestApp();
			estimsettings s = app.openSettings();
			s._connection.getObject().setSelection(0);
			s._tcphostname.setText("127.0.0.1");
			s._tcpport.setText(String.valueOf(unit.getLocalPort()));
			s._save.getObject().performClick();
			// Save finishes the screen, and pump pops it, which is why isFinishing is already
			// true.
			app.pump(100);
			assertTrue(s.isFinishing());
			// The TestApp constructor does not clear statemanager, so its process globals are
			// reset here before the restart reads the saved values.
			statemanager._process_globals();

			TestApp restarted = new TestApp();
			s = restarted.openSettings();
			// Selection 0, stored as TCP, is shown in the list as Network.
			assertEquals("Network", s._connection.getSelectedItem());
			assertEquals("127.0.0.1", s._tcphostname.getText());
			// The service is started directly, and pump turns that start into a running service.
			RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), estim.class));
			restarted.pump(50);
			// accept blocks for up to 5 seconds and throws if estim never connected, which is what
			// fails the test.
			unit.setSoTimeout(5000);
			unit.accept().close();
		}
	}

	@Test
	public void statusLineShowsTheWifiAddress() throws Exception {
		// Each check opens a new TestApp, so the screen reads the wifi state as it is when the
		// screen is created.
		assertEquals("No wifi connection at present", new TestApp().openSettings()._serverstat.getText());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		// The shadow WifiManager now reports this address, and the status line must show it.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("Ready for connections on 192.168.1.20 port 7846", new TestApp().openSettings()._serverstat.getText());
	}

	@Test
	public void bluetoothScanListsTheDevicesFoundAndSavesTheChoice() throws Exception {
		TestApp app = new TestApp();
		// The screen is opened, left with back, and opened again, so the scan runs on a screen
		// that was reopened.
		app.openSettings();
		app.back();
		estimsettings s = app.openSettings();
		s._btscan.getObject().performClick();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Two devices are broadcast as found, told apart only by name, and the list dialog must
		// offer both.
		for (String mac : new String[] {"00:11:22:33:44:55", "00:11:22:33:44:66"}) {
			BluetoothDevice d = adapter.getRemoteDevice(mac);
			shadowOf(d).setName(mac.endsWith("55") ? "Headset" : "2B unit");
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		TestApp.idle(10);
		// The end of discovery is what makes the app show its list of found devices.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The pick is posted, not done now, because the list dialog waits modally on the main
		// thread, and only posted work runs while it waits.
		TestApp.later(() -> {
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(2, list.getListView().getCount());
			// Item 1 is the second device broadcast, the 2B unit, so its name and address are what
			// must be stored.
			shadowOf(list).clickOnItem(1);
		});
		TestApp.idle(10);
		assertEquals("2B unit 00:11:22:33:44:66", setting("BTname") + " " + setting("BTmac"));
		assertEquals("Current selected device: 2B unit", s._devicename.getText());
	}

	@Test
	public void emptyOrRefusedDiscoverySaysSo() throws Exception {
		// A scan that ends with no device found shows the empty-list toast.
		new TestApp().openSettings()._btscan.getObject().performClick();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		TestApp.idle(10);
		assertEquals("No devices found", ShadowToast.getTextOfLatestToast());
		// With Bluetooth reported as unsupported, discovery fails at once, so the toast is read
		// without any idle.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		new TestApp().openSettings()._btscan.getObject().performClick();
		assertEquals("Error discovering devices", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksShareAndPebbleSideload() throws Exception {
		TestApp app = new TestApp();
		estimsettings s = app.openSettings();
		// The two info links each send an intent. The first share click has no broker nick and
		// only toasts, so external gets 0 and 1 from the links, 2 from the second share and 3 from
		// the Pebble long click.
		s._brokerinfo.getObject().performClick();
		s._estimad.getObject().performClick();
		s._shareicon.getObject().performClick();
		assertEquals("Set up your broker id and connect at least once before sharing a link", ShadowToast.getTextOfLatestToast());
		statemanager._setsetting(null, "brokernick", "alice");
		s._shareicon.getObject().performClick();
		s._pebbleinfo.getObject().performLongClick();
		// The intents reach external only when pump drains them.
		app.pump(20);
		assertEquals(Intent.ACTION_VIEW, app.external.get(0).getAction());
		assertEquals(Intent.ACTION_VIEW, app.external.get(1).getAction());
		assertTrue(app.external.get(2).getStringExtra(Intent.EXTRA_TEXT).contains("alice"));
		Intent pebble = app.external.get(3);
		assertEquals("com.getpebble.android", pebble.getPackage());
		// The Pebble intent must point at a file that the app actually wrote to disk.
		assertTrue(new File(pebble.getData().getPath()).exists());
	}
}
