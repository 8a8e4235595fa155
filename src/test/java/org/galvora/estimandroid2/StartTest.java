/*
 * Starts main through TestApp and checks what its first layout builds: the tab strip, the list
 * sizes, the favourite buttons, the settings menu and the settings screen. Two tests also fail on
 * any log entry that carries a throwable, so an exception the app catches and logs still shows.
 * The favourite test saves with one TestApp and reads the value back in a new one, whose
 * constructor clears the modules' statics.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The app starts as a phone starts it: main with its tabs, lists and favourites, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainOpensWithTabsListsAndFavourites() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		StringBuilder titles = new StringBuilder();
		// Each title is followed by a space, which is why the expected text ends with one.
		for (int i = 0; i < m._stimtabs.getObject().strip.getChildCount(); i++)
			titles.append(((TextView) m._stimtabs.getObject().strip.getChildAt(i)).getText()).append(' ');
		assertEquals("main fave quick move pwr ", titles.toString());
		assertEquals(9, m._launchmode.getSize());
		assertEquals(3, m._powermode.getSize());
		assertEquals("Hold to store", m._button1.getText());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.throwable != null));
	}

	@Test
	public void storedFavouriteLabelsItsButtonAfterARestart() throws Exception {
		TestApp first = new TestApp();
		first.startMain();
		// Slot 2 is stored, yet _button3 shows it and _button4 stays empty, so each favourite slot
		// sits on the button numbered one higher.
		statemanager._setsetting(null, "fave2", "H,2,10,20,30,40");
		// Only settings saved here reach the next TestApp, because its constructor clears the
		// modules' statics.
		statemanager._savesettings(null);
		main m = new TestApp().startMain();
		// From this line the button shows Continuous (Hi) with A10 B20, and the last two numbers
		// do not appear on it.
		assertEquals("Continuous (Hi)\nA10 B20", m._button3.getText());
		assertEquals("Hold to store", m._button4.getText());
	}

	@Test
	public void settingsIconOpensItsSixItems() throws Exception {
		main m = new TestApp().startMain();
		// TestApp.click idles the looper afterwards, so the popup exists before it is read.
		TestApp.click(m._settingsicon.getObject());
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(6, menu.getMenu().size());
		assertEquals("Check for updates", menu.getMenu().getItem(5).getTitle());
	}

	@Test
	public void settingsScreenOpensWithItsLists() throws Exception {
		TestApp app = new TestApp();
		main m = app.startMain();
		// A long click, not a click, opens the settings screen. pump then launches the activity
		// intent it sends.
		m._settingsicon.getObject().performLongClick();
		app.pump(200);
		estimsettings s = (estimsettings) app.top();
		assertEquals(4, s._connection.getSize());
		assertEquals(4, s._listenvia.getSize());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.throwable != null));
	}
}
