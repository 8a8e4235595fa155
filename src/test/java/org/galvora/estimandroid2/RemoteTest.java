/*
 * Tests the remote-control paths. On the serving side, main connects a USB unit with the server
 * enabled, and the listener service accepts controllers on TCP port 7846 or on a Bluetooth server
 * socket. Peer plays the controller. On the client side, remoteServer accepts the app's socket on
 * a local ServerSocket and answers as a remote server of a given type. The settings screen's host
 * finder is fed by UDP advertisements sent to loopback.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import standin.StimUnit;

/**
 * Remote control: serving controllers over TCP and Bluetooth, finding servers, and driving a
 * remote server. The listener's advertising timer (5 s) is never let tick: its broadcast address is
 * this machine's, not the project's.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	/**
	 * Sets enableServer and listenVia before connecting, then waits for the listener service to
	 * exist so tests can reach its fields.
	 */
	static StimUnit serveUsb(TestApp app, String listenVia) throws Exception {
		main m = app.startMain();
		TestApp.set("enableServer", "yes");
		TestApp.set("listenVia", listenVia);
		StimUnit unit = app.connectUsb(m, true);
		app.waitFor(() -> listener.mostCurrent != null);
		return unit;
	}

	@Test
	public void servesAControllerOverTcpAndWaitsForTheNext() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = serveUsb(app, "TCP");
		assertEquals("Listening for connections on 127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertTrue(listener._advertisingtimer.getEnabled());
		assertEquals(5000, listener._advertisingtimer.getInterval());
		// Slot 2 gets a favourite so that ;getfavs below has one to report.
		main._localfavs[2] = "L,2,10,20,30,40";

		Socket s = new Socket("127.0.0.1", 7846);
		Peer controller = new Peer(s.getInputStream(), s.getOutputStream(), null);
		// A new controller is first sent a STATUS line. While it is connected, the advertising
		// timer is off.
		app.waitFor(() -> controller.lines.contains(";STATUS:type=E4A,2"));
		assertFalse(listener._advertisingtimer.getEnabled());
		controller.send("A30");
		// A30 is passed on to the unit, and the unit's status must come back to the controller.
		app.waitFor(() -> unit.a == 30 && controller.lines.contains(unit.status()));
		controller.send(";bplus");
		app.waitFor(() -> unit.b == 1);
		controller.send(";getfavs");
		// The favourite L,2,10,20,30,40 is reported with mode 2 as Continuous, power L and levels
		// A10 B20.
		app.waitFor(() -> controller.lines.contains(";FAV:Continuous-L-A10-B20,60,900,60,1,Continuous,10,20,30,40,L"));
		s.close();
		// Closing the controller must free the listener and restart advertising. A second
		// controller is then served the same way.
		app.waitFor(() -> !listener._serverconnected && listener._advertisingtimer.getEnabled());

		Socket next = new Socket("127.0.0.1", 7846);
		Peer second = new Peer(next.getInputStream(), next.getOutputStream(), null);
		app.waitFor(() -> second.lines.contains(";STATUS:type=E4A,2"));
		next.close();
		app.waitFor(() -> !listener._serverconnected);

		// Disconnecting from the unit stops the listener, so the port is refused. Reconnecting
		// starts a new listener that serves again.
		main.mostCurrent._connecttoggle.getObject().performClick();
		app.waitFor(() -> listener.mostCurrent == null);
		assertFalse(listener._advertisingtimer.getEnabled());
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", 7846));
		app.connectUsb(main.mostCurrent, true);
		app.waitFor(() -> listener.mostCurrent != null);
		Socket again = new Socket("127.0.0.1", 7846);
		Peer third = new Peer(again.getInputStream(), again.getOutputStream(), null);
		app.waitFor(() -> third.lines.contains(";STATUS:type=E4A,2"));
		again.close();
	}

	@Test
	public void advertisesToTheBroadcastAddressOfTheFirstInterfaceThatHasOne() throws Exception {
		// Takes the first broadcast address on a non-loopback interface. expected is set only
		// once, so later addresses are skipped.
		String expected = "";
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress a : i.isLoopback() ? Collections.<InterfaceAddress>emptyList() : i.getInterfaceAddresses())
				if (a.getBroadcast() != null && expected.isEmpty())
					expected = a.getBroadcast().getHostAddress();
		assertEquals(expected, listener._getbroadcastaddress());
	}

	@Test
	public void linesWithoutAUnitAreIgnored() throws Exception {
		TestApp app = new TestApp();
		app.startMain();
		TestApp.set("listenVia", "TCP");
		// The listener is started with no unit connected. A command line must then be refused with
		// a toast.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), listener.class));
		app.pump(20);
		Socket s = new Socket("127.0.0.1", 7846);
		new Peer(s.getInputStream(), s.getOutputStream(), null).send("A10");
		app.waitFor(() -> "Not connected to eStim unit; remote control ignored".equals(ShadowToast.getTextOfLatestToast()));
		s.close();
	}

	@Test
	public void servesAControllerOverBluetooth() throws Exception {
		TestApp app = new TestApp();
		StimUnit unit = serveUsb(app, "BT");
		// The listener's Bluetooth server socket is read by reflection from the server field of
		// _serverbt. Polling waits until that socket exists.
		app.waitFor(() -> {
			try {
				return TestApp.field(listener._serverbt, "server") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		BluetoothServerSocket server = (BluetoothServerSocket) TestApp.field(listener._serverbt, "server");
		// deviceConnected hands the pending accept a socket. Peer reads what the app writes from
		// the output sink and writes to the app through the input feeder.
		BluetoothSocket s = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
		Peer controller = new Peer(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder(), null);
		app.waitFor(() -> listener._serverconnected);
		controller.send("A25");
		app.waitFor(() -> unit.a == 25 && controller.lines.contains(unit.status()));
	}

	@Test
	public void tappingTheHostLabelFindsAnAdvertisedServerAndScansEndWithTheScreen() throws Exception {
		TestApp app = new TestApp();
		// The first settings screen starts a scan and is closed. Two taps on the second screen
		// must still leave a scan that hears the advertisement.
		clickText(app.openSettings().getWindow().getDecorView(), "Remote host (tap to find servers)");
		app.back();
		estimsettings s = app.openSettings();
		clickText(s.getWindow().getDecorView(), "Remote host (tap to find servers)");
		clickText(s.getWindow().getDecorView(), "Remote host (tap to find servers)");
		advertise("10.1.2.3");
		// An advertisement fills the host field and closes the discovery socket. Once a host has
		// been typed in, a later advertisement leaves it alone.
		app.waitFor(() -> s._tcphostname.getText().equals("10.1.2.3"));
		assertTrue(s._discovery.getObject().isClosed());
		s._tcphostname.setText("myhost");
		advertise("10.9.9.9");
		app.pump(100);
		assertEquals("myhost", s._tcphostname.getText());
	}

	/**
	 * Sends the host name as a UTF-8 datagram to the discovery port on loopback.
	 */
	static void advertise(String host) throws Exception {
		byte[] text = host.getBytes("UTF-8");
		try (DatagramSocket d = new DatagramSocket()) {
			d.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 37846));
		}
	}

	/**
	 * Walks the view tree depth-first and clicks every TextView whose text matches, not only the
	 * first.
	 */
	static void clickText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			v.performClick();
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				clickText(((android.view.ViewGroup) v).getChildAt(i), text);
	}

	/** Plays a remote server of the given type, with its own unit. */
	static Peer remoteServer(TestApp app, main m, ServerSocket server, String type, String... extra) throws Exception {
		// The connection settings point at the test's server before the toggle is clicked. accept
		// blocks until the app's connect arrives.
		TestApp.set("connectionType", "TCP");
		TestApp.set("estimhost", "127.0.0.1");
		TestApp.set("estimport", String.valueOf(server.getLocalPort()));
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		Socket s = server.accept();
		StimUnit unit = new StimUnit(true);
		// ;getstatus is answered with the STATUS line followed by extra. Each extra starts with
		// \r\n, so type "E4A,2" with "\r\n;STATUS:percent=40" sends two lines. Other lines
		// starting with ; reach the unit as an empty line, and plain commands reach it unchanged.
		Peer peer = new Peer(s.getInputStream(), s.getOutputStream(), line -> {
			if (line.equals(";getstatus"))
				return ";STATUS:type=" + type + String.join("\r\n", extra);
			if (line.equals(";getfavs"))
				return ";FAV:Flo-H-A20-B30,60,900,60,1,Flo,20,30,40,50,H";
			return unit.answer(line.startsWith(";") ? "" : line);
		});
		// Returns once the app has read the status and entered ECS or E4A mode.
		app.waitFor(() -> estim._ecsmode || estim._e4amode);
		return peer;
	}

	@Test
	public void drivesARemoteE4AServer() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		try (ServerSocket server = new ServerSocket(0)) {
			Peer remote = remoteServer(app, m, server, "E4A,2", "\r\n;STATUS:percent=40");
			// The single FAV line fills the favourite list, and the percent line sets the counter
			// to 40%.
			app.waitFor(() -> m._favelist.getSize() == 1 && m._counter.getText().equals("40%"));
			m._aplus.getObject().performClick();
			app.waitFor(() -> remote.lines.contains(";aplus"));
			TestApp.answer(TestApp.press(DialogInterface.BUTTON_POSITIVE));
			m._favelist.getObject().setSelection(0);
			// Choosing the favourite and confirming sends it as one GOTO line. The countdown from
			// menu item 5 goes out as countdown=3.
			app.waitFor(() -> remote.lines.contains(";GOTO=20,30,40,50,60,3,H"));
			TestApp.answer(TestApp.type("3"));
			TestApp.menu(m, 5);
			app.waitFor(() -> remote.lines.contains(";countdown=3"));
		}
	}

	@Test
	public void drivesARemoteEcsServerWithRelaysSaveAndMessages() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		try (ServerSocket server = new ServerSocket(0)) {
			Peer remote = remoteServer(app, m, server, "ECS", "\r\n;STATUS:relays=true");
			// A relays=true status makes the app send relay=connect. Picking entry 1 in the Relays
			// dialog sends relay=allon, and confirming menu item 4 sends save.
			app.waitFor(() -> remote.lines.contains(";relay=connect"));
			TestApp.answer(TestApp.pick(1));
			clickText(m.getWindow().getDecorView(), "Relays");
			app.waitFor(() -> remote.lines.contains(";relay=allon"));
			TestApp.answer(TestApp.press(DialogInterface.BUTTON_POSITIVE));
			TestApp.menu(m, 4);
			app.waitFor(() -> remote.lines.contains(";save"));
			// A MSG line from the server must appear in the label of _myt.
			remote.send(";MSG=hello from the server");
			app.waitFor(() -> m._myt._lbl.IsInitialized() && m._myt._lbl.getText().equals("hello from the server"));
		}
	}
}
