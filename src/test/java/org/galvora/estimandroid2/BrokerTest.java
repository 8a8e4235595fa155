/*
 * Robolectric tests for the broker features. A broker server is started on port 37846 before each
 * test and closed after it, the app signs in as alice, and other users are played by Peer
 * connections over TLS. The tests drive the UI through performClick and settings from TestApp.set,
 * then wait with app.waitFor for lines the peer received, toasts or dialogs. Many checks read
 * estim's static broker state (brokerusers, brokerfriends, brokerlinked).
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import standin.StimBroker;
import standin.StimUnit;

/** StimBroker: two users linked through the relay's stand-in on this machine; the second user is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {
	StimBroker broker;

	@Before
	public void startBroker() throws Exception {
		// The port has to match the one user() connects to.
		broker = new StimBroker(37846, "target/standin.p12", "changeit");
	}

	@After
	public void stopBroker() throws Exception {
		broker.close();
	}

	/** Signs a user of the test's in, answering lines with reply. */
	static Peer user(TestApp app, String id, Function<String, String> reply) throws Exception {
		SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket("relay.example", 37846);
		Peer p = new Peer(s.getInputStream(), s.getOutputStream(), reply);
		// Registers as ";register=<id>;1;v2;<profile>" and waits for ";registered:<id>;nick=<id>";
		// for bob this is ";register=bob;1;v2;bob's profile".
		p.send(";register=" + id + ";1;v2;" + id + "'s profile");
		app.waitFor(() -> p.lines.contains(";registered:" + id + ";nick=" + id));
		return p;
	}

	/** Signs the app in as alice with the connection type given. */
	static main signIn(TestApp app, String type) throws Exception {
		main m = app.startMain();
		// Set after startMain and before the click, so the toggle reads them when it is clicked.
		TestApp.set("connectionType", type);
		TestApp.set("brokerid", "alice");
		TestApp.set("brokerpin", "1");
		m._connecttoggle.getObject().performClick();
		return m;
	}

	static String dialogMessage() {
		// Empty when no dialog is shown yet, so the endsWith and startsWith checks inside waitFor
		// can run before one appears.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static boolean got(Peer p, String start) {
		// Matches by prefix, so ";connect=alice;" also matches a connect line that carries more
		// fields.
		return p.lines.stream().anyMatch(l -> l.startsWith(start));
	}

	@Test
	public void signInNeedsAnIdThePinAndTheBroker() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		TestApp.set("connectionType", "BROKER");
		// With no id or pin set, the click only shows the toast; the toggle is clicked again
		// before the next attempt.
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		assertEquals("You have not configured StimBroker settings", ShadowToast.getTextOfLatestToast());
		m._connecttoggle.getObject().performClick();

		// alice is registered with pin 1 and then quits, so the app's sign-in with pin 2 is
		// refused.
		user(app, "alice", null).send(";quit");
		TestApp.set("brokerid", "alice");
		TestApp.set("brokerpin", "2");
		m._connecttoggle.getObject().performClick();
		app.waitFor(() -> dialogMessage().endsWith("The reason the broker gave was: Wrong PIN"));
		assertTrue(!m._connecttoggle.getChecked());

		// bob is online, so the successful sign-in lands on the chat screen listing him.
		user(app, "bob", null);
		TestApp.set("brokerpin", "1");
		m._connecttoggle.getObject().performClick();
		app.waitFor(() -> app.top() instanceof brokerchat && estim._brokerusers.IndexOf("bob") >= 0);
		app.back();
		m._connecttoggle.getObject().performClick();
		app.pump(20);
		signInAgain(app, m);
		app.back();
		m._connecttoggle.getObject().performClick();

		// The hosts file is rewritten to list only localhost, and restored in finally so later
		// tests get it back even when the assertion fails.
		File hosts = new File("target/test-classes/hosts");
		byte[] kept = Files.readAllBytes(hosts.toPath());
		Files.write(hosts.toPath(), "127.0.0.1 localhost\n".getBytes());
		try {
			m._connecttoggle.getObject().performClick();
			app.pump(20);
			assertEquals("Unable to contact StimBroker", ShadowToast.getTextOfLatestToast());
		} finally {
			Files.write(hosts.toPath(), kept);
		}
	}

	/** Turns the toggle on while the earlier session is still open: the app signs in again and lists who is online now. */
	static void signInAgain(TestApp app, main m) throws Exception {
		user(app, "carol", null);
		m._connecttoggle.getObject().performClick();
		app.waitFor(() -> app.top() instanceof brokerchat && estim._brokerusers.IndexOf("carol") >= 0 && m._connecttoggle.getChecked());
	}

	@Test
	public void brokerConnectionDrivesTheOtherUsersUnit() throws Exception {
		TestApp app = new TestApp();
		StimUnit bobsUnit = new StimUnit(true);
		// bob accepts alice's connect, answers ";connected" with a status line, ";aplus" with his
		// unit's answer and an empty line with the unit's status.
		Peer bob = user(app, "bob", line -> line.startsWith(";connect=alice") ? ";accept=alice"
				: line.equals(";connected") ? ";STATUS:type=E4A,2" : line.equals(";aplus") ? bobsUnit.answer("A+") : line.isEmpty() ? bobsUnit.status() : null);
		main m = signIn(app, "BROKER");
		app.waitFor(() -> app.top() instanceof brokerchat);
		brokerchat chat = (brokerchat) app.top();
		app.waitFor(() -> chat._userlist._panels.getSize() == 1);
		// The row text is the user and the profile split by a newline, found through the holder,
		// the row panel and then the label.
		assertEquals("bob\nbob's profile", ((android.widget.TextView) ((android.view.ViewGroup) ((anywheresoftware.b4a.objects.PanelWrapper)
				chat._userlist._panels.Get(0)).getObject().getChildAt(0)).getChildAt(0)).getText().toString());
		((anywheresoftware.b4a.objects.PanelWrapper) chat._userlist._panels.Get(0)).getObject().performClick();
		app.waitFor(() -> estim._brokerlinked && estim._e4amode);
		// The item click marks bob as "ask" because he was not in the friends map yet.
		assertEquals("ask", estim._brokerfriends.Get("bob"));
		assertEquals(m, app.top());
		m._aplus.getObject().performClick();
		// Clicking A+ sends ";aplus" to bob, and the level label reads "1" once his unit has
		// answered.
		app.waitFor(() -> bob.lines.contains(";aplus") && m._levela.getText().equals("1"));
		bob.send(";quit");
		app.waitFor(() -> "Broker connection closed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(!m._connecttoggle.getChecked());
		signInAgain(app, m);
	}

	@Test
	public void aRejectedRequestAsksWhetherToGoOffline() throws Exception {
		TestApp app = new TestApp();
		user(app, "bob", line -> line.startsWith(";connect=alice") ? ";reject=alice" : null);
		main m = signIn(app, "BROKER");
		app.waitFor(() -> app.top() instanceof brokerchat);
		// Called directly with bob's value rather than by clicking a row.
		brokerchat._userlist_itemclick(0, "bob");
		app.waitFor(() -> "Connection request rejected".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor(() -> dialogMessage().startsWith("It was not possible to connect to the requested user"));
		// The negative button goes offline, so the toggle ends unchecked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.pump(20);
		assertTrue(!main.mostCurrent._connecttoggle.getChecked());
	}

	@Test
	public void listenViaBrokerLetsARemoteUserDriveThisUnit() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		TestApp.set("enableServer", "yes");
		TestApp.set("listenVia", "BROKER");
		TestApp.set("brokerid", "alice");
		TestApp.set("brokerpin", "1");
		// With listening through the broker turned on, the app signs in once the unit is connected
		// over USB.
		StimUnit unit = app.connectUsb(m, true);
		app.waitFor(() -> "Signed in OK, waiting for connection".equals(ShadowToast.getTextOfLatestToast()));
		Peer bob = user(app, "bob", null);
		bob.send(";connect=alice");
		app.waitFor(() -> dialogMessage().startsWith("bob is requesting a connection"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> bob.lines.contains(";STATUS:type=E4A,2"));
		bob.send("A10");
		app.waitFor(() -> unit.a == 10 && bob.lines.contains(unit.status()));
		bob.send(";goto=12,0,50,50,2,0,L");
		app.waitFor(() -> estim._sequencerunning);
		ControlTest.seconds(app, 2);
		// The goto line starts a sequence; after two simulated seconds bob must have received a
		// status line reporting 100 percent.
		app.waitFor(() -> bob.lines.contains(";STATUS:percent=100"));
	}

	@Test
	public void friendsAnswerByTheirListAndAutoconnect() throws Exception {
		TestApp app = new TestApp();
		estimsettings s = app.openSettings();
		s._btnusers.getObject().performClick();
		assertEquals("No StimBroker users have been added to your list", ShadowToast.getTextOfLatestToast());
		// bob is added twice so that the second add shows the duplicate toast.
		for (String name : new String[] {"carol", "bob", "bob"}) {
			TestApp.answer(TestApp.type(name));
			s._adduser.getObject().performClick();
		}
		assertEquals("That user is already in your list", ShadowToast.getTextOfLatestToast());
		((anywheresoftware.b4a.objects.PanelWrapper) s._userlistview._panels.Get(0)).getObject().performLongClick();
		android.view.ViewGroup row = (android.view.ViewGroup) ((anywheresoftware.b4a.objects.PanelWrapper) s._userlistview._panels.Get(0)).getObject().getChildAt(0);
		((android.widget.Spinner) row.getChildAt(1)).setSelection(3);
		s._saveusers.getObject().performClick();
		// After the long click and the spinner change, the saved friends map holds only bob,
		// marked auto.
		assertEquals("{bob=auto}", estim._brokerfriends.getObject().toString());

		// A fresh app signs in and, because bob is marked auto, sends him a connect request
		// without any click.
		app = new TestApp();
		Peer bob = user(app, "bob", null);
		signIn(app, "BROKER");
		app.waitFor(() -> got(bob, ";connect=alice;"));
	}

	@Test
	public void aLinkAsksForIdAndPinThenConnectsToThatUser() throws Exception {
		TestApp app = new TestApp();
		Peer bob = user(app, "bob", null);
		// The answers are typed in order into the id and pin prompts that the link raises.
		TestApp.answer(TestApp.type("alice"), TestApp.type("1"));
		app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.broker.example/bob"), RuntimeEnvironment.getApplication(), main.class));
		assertEquals("Attempting to auto-connect to bob", ShadowToast.getTextOfLatestToast());
		app.waitFor(() -> got(bob, ";connect=alice;"));

		// The nick is set directly so the shared text carries the link that ends in alice.
		statemanager._setsetting(null, "brokernick", "alice");
		app.openSettings()._shareicon.getObject().performClick();
		app.pump(20);
		assertTrue(app.external.get(0).getStringExtra(Intent.EXTRA_TEXT).contains("\n\nhttps://connect.broker.example/alice\n"));
	}

	@Test
	public void broadcastsAndChatPopUp() throws Exception {
		TestApp app = new TestApp();
		main m = signIn(app, "BROKER");
		// No one else is signed in yet, so the sign-in reports an empty user list.
		app.waitFor(() -> "No users signed in to StimBroker".equals(ShadowToast.getTextOfLatestToast()));
		broker.broadcast("back in five");
		// A broadcast is shown through main's custom toast label, prefixed as a system message.
		app.waitFor(() -> m._myt._lbl.IsInitialized() && m._myt._lbl.getText().equals("StimBroker System Message: back in five"));
		Peer bob = user(app, "bob", null);
		bob.send(";chat=alice;hello");
		// An incoming chat line opens the chat screen and appears in its log.
		app.waitFor(() -> app.top() instanceof brokerchat && ((brokerchat) app.top())._chatlog.getText().equals("bob: hello\n"));
		brokerchat chat = (brokerchat) app.top();
		chat._chattext.setText("hi bob");
		chat._send.getObject().performClick();
		// The broker delivers the reply to bob with the sender, alice, in place of the recipient.
		app.waitFor(() -> bob.lines.contains(";chat=alice;hi bob"));
	}
}
