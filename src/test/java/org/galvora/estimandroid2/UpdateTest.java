/*
 * Runs Check for updates from main's menu against a local UpdateServer, which the JVM reaches as
 * its HTTPS proxy. It checks the dialog title and message for a newer build, the same build, an
 * error and an unreachable server. @Before starts the server and sets the proxy properties, and
 * @After closes it and clears them so later tests connect directly. The newer-build test also
 * follows the download to the installer intent.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.UpdateServer;

/** Check for updates, against the update server's stand-in on this machine (reached as the JVM's HTTPS proxy). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	UpdateServer server;

	@Before
	public void start() throws Exception {
		server = new UpdateServer(48443, "target/standin.p12", "changeit");
		System.setProperty("https.proxyHost", "127.0.0.1");
		// This port must match the one the server was started on.
		System.setProperty("https.proxyPort", "48443");
	}

	@After
	public void stop() throws Exception {
		server.close();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	static String checkForUpdates(TestApp app, String title) throws Exception {
		// The check passes 6 to performIdentifierAction. waitFor then polls until the latest
		// dialog carries the expected title, so a wrong outcome shows as a timeout.
		TestApp.menu(app.startMain(), 6);
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aNewerBuildIsDownloadedAndHandedToTheInstaller() throws Exception {
		// These bytes only need to arrive unchanged, and assertArrayEquals compares them with the
		// file handed to the installer.
		byte[] pkg = {'P', 'K', 3, 4, 42};
		// Build 261 counts as newer and 260 as current, so for both tests to pass the app's build
		// must be 260.
		server.release("2", "api.updates.example", 261, "2.61", "Faster ramps", "e4a-261.apk", pkg);
		TestApp app = new TestApp();
		assertEquals("Version 2.61 (build 261)\n\nFaster ramps", checkForUpdates(app, "Update available"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> !app.external.isEmpty());
		Intent install = app.external.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(pkg, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The saved file name is built from the build number, not taken from the server's
		// e4a-261.apk.
		assertEquals("estim4android-261.apk", new File(install.getData().getPath()).getName());
	}

	@Test
	public void theSameBuildIsUpToDate() throws Exception {
		server.release("2", "api.updates.example", 260, "2.60", "", "e4a-260.apk", new byte[1]);
		assertEquals("Your app is up to date", checkForUpdates(new TestApp(), "No update available"));
	}

	@Test
	public void anErrorStatusIsAnInvalidResponse() throws Exception {
		// No release is set before this check, and the invalid-response message is expected.
		assertEquals("Invalid response received from update server", checkForUpdates(new TestApp(), "Sorry, there was an error"));
	}

	@Test
	public void anUnreachableServerSaysSo() throws Exception {
		// Closing the server first leaves nothing listening on the proxy port. @After then closes
		// it a second time.
		server.close();
		assertEquals("Sorry. Please try later", checkForUpdates(new TestApp(), "Unable to contact server"));
	}
}
