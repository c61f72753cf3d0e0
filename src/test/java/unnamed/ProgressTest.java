/*
 * Tests the statistics, achievements and settings kept across rides, run in name order on the one
 * game the suite shares, starting from the main menu. The first test rides a mission and checks
 * the counters and the statistics list; later tests check achievement details, saving and
 * resetting, the sound option, pausing when hidden, saving on close and exit, and the web link and
 * sharing actions. Each test leaves the game where the next one expects it, so reordering or
 * dropping one can break those after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	private static RideScreen screen;

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		screen = Device.start();
		Device.mainMenu();
	}

	/**
	 * Column 4 of table 109 holds each statistic's value, one statistic a row.
	 */
	private static int stat(int row) {
		return Resources.getCell(109, row, 4);
	}

	@Test
	public void a_ridesCountInTheStatisticsAndReachAchievements() throws Exception {
		int rides = stat(7);
		// Seeds the highest-jump statistic (row 19) well above what this ride reaches, so the
		// assertion below shows a lower jump does not replace it.
		Resources.setCell(109, 19, 4, 100000);
		Device.startMission(5);
		Device.rideHoldingUp();
		assertEquals(rides + 1, stat(7));
		assertTrue(stat(20) > 0);
		assertEquals("the highest jump keeps the highest", 100000, stat(19));
		assertTrue("first ride reached", Resources.getCell(125, 0, 5) != 0);
		screen.handleAction(Command.make(17, 10));
		Device.frames(5);
		assertEquals(Texts.formatCount(stat(7)), Texts.get(Resources.getCell(109, 7, 3)));
		// The statistics list shows the 28 statistics less those with bit 0 of column 5 set, which
		// it hides.
		int shown = screen.getCurrentMenu().findByResourceId(35).getChildCount();
		int hidden = 0;
		for (int i = 0; i < 28; i++) {
			hidden += Resources.getCell(109, i, 5) & 1;
		}
		assertEquals(28 - hidden, shown);
	}

	@Test
	public void b_anAchievementShowsItsDetailWhileFocused() throws Exception {
		// In the achievements menu only the focused row carries the detail element (resource 20);
		// DOWN moves it from the first row to the second.
		screen.handleAction(Command.make(17, 11));
		Device.frames(5);
		assertEquals(Texts.get(148), Texts.get(Resources.getCell(125, 0, 2)));
		GuiElement rows = screen.getCurrentMenu().findByResourceId(35);
		assertNotNull(rows.findByMenuId(0).findByResourceId(20));
		Device.press(Device.DOWN);
		assertNull(rows.findByMenuId(0).findByResourceId(20));
		assertNotNull(rows.findByMenuId(1).findByResourceId(20));
	}

	@Test
	public void c_progressSurvivesARestartAndResetClearsIt() throws Exception {
		int rides = stat(7);
		assertTrue(rides > 0);
		// Zeroes the statistics in memory; startSession then reloads them from the store, so the
		// saved counts come back.
		for (int i = 0; i < 28; i++) {
			Resources.setCell(109, i, 4, 0);
		}
		screen.startSession();
		assertEquals(rides, stat(7));
		assertTrue(Resources.getCell(125, 0, 5) != 0);
		// Command 18 with 14, then action 50, reset the progress: menu 11 stands, and statistics,
		// the first achievement and record 1 are all cleared.
		screen.handleAction(Command.make(18, 14));
		screen.handleAction(50);
		assertEquals(11, screen.getSelectedIndex());
		assertEquals(0, stat(7));
		assertEquals(0, Resources.getCell(125, 0, 5));
		assertNull(Resources.openRecord(1));
	}

	@Test
	public void d_soundFollowsItsOption() throws Exception {
		// Action 39 starts one sound while UI sounds are on, counted by Speaker.started; once
		// command 24 turns the setting off, the same action starts none.
		screen.handleAction(Command.make(15, 1));
		int started = Speaker.started;
		screen.handleAction(39);
		assertEquals(started + 1, Speaker.started);
		screen.handleAction(Command.make(24, MenuScreen.SETTING_UI_SOUNDS));
		assertEquals(0, screen.getSetting(MenuScreen.SETTING_UI_SOUNDS));
		assertEquals(Texts.get(Resources.getCell(132, 0, 4)), Texts.get(Resources.getCell(132, 0, 1)));
		screen.handleAction(39);
		assertEquals(started + 1, Speaker.started);
	}

	@Test
	public void f_hidingTheGameDuringARidePausesIt() throws Exception {
		Device.startMission(5);
		// hideNotify during a ride goes to the pause (state 11, menu 17), and showNotify alone
		// does not resume it; action 34 leaves to the group's missions.
		screen.hideNotify();
		assertEquals(11, screen.currentState);
		assertEquals(17, screen.getSelectedIndex());
		screen.showNotify();
		Device.frames(5);
		assertEquals(11, screen.currentState);
		screen.handleAction(34);
		assertTrue(Device.runUntil(8, 20));
	}

	@Test
	public void g_closingTheGameAndExitSaveTheProgress() throws Exception {
		// Deleting record 1 first makes each assertNotNull prove a fresh save: once by destroyApp,
		// as when the phone closes the MIDlet, and once by action 14.
		Resources.deleteRecord(1);
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertNotNull("closed by the phone", Resources.openRecord(1));
		Resources.deleteRecord(1);
		screen.handleAction(14);
		assertNotNull(Resources.openRecord(1));
		assertFalse(Resources.loadInts(screen.storeId) == null);
	}

	@Test
	public void h_theWebLinkOpensOnThePhoneAndSharing() throws Exception {
		// With the link set, action 58 shows menu 7 and action 59 must raise a platform message
		// naming it within about two seconds (100 waits of 20 ms); with it set to none, action 58
		// shows menu 8 and sharing counts once with an empty first entry.
		assertEquals("http://localhost:8080/", WebLink.url);
		screen.handleAction(58);
		assertEquals(7, screen.getSelectedIndex());
		final Vector asked = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				asked.addElement(title + text);
			}
		});
		screen.handleAction(59);
		for (int i = 0; i < 100 && asked.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(asked.toString().indexOf("http://localhost:8080/") >= 0);
		WebLink.url = "none";
		screen.handleAction(58);
		assertEquals(8, screen.getSelectedIndex());
		int shared = Sharing.count;
		screen.handleAction(57);
		assertEquals(shared + 1, Sharing.count);
		assertEquals("", Sharing.lastShared[0]);
	}
}
