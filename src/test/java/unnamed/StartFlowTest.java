/*
 * Walks the first start of the shared game: it picks the second language, then goes through the
 * sound choice, splash and title to the main menu. It then checks that BACK restores the focus of
 * the menu left and that settings are saved. It runs first in the suite, in name order, since the
 * later tests expect the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartFlowTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Device.start();
	}

	@Test
	public void a_firstStartGoesThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
		assertTrue("language choice", Device.runUntil(4, 3));
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue("sound choice", Device.runUntil(5, 1));
		assertEquals(1, Device.screen.getLanguage());
		// One DOWN picks language 1, the second entry; the text read through table 142 must then
		// be its German form.
		assertEquals("Wählen", Texts.get(Resources.getCell(142, 1, 2)));
		Device.press(Device.FIRE);
		assertTrue("splash", Device.runUntil(6, 2));
		Device.press(Device.FIRE);
		assertTrue("title", Device.runUntil(7, 4));
		Device.press(Device.FIRE);
		assertTrue("main menu", Device.runUntil(8, 6));
	}

	@Test
	public void b_backReturnsToTheMenuBeforeWithItsFocus() throws Exception {
		for (int i = 0; i < 4; i++) {
			Device.press(Device.DOWN);
		}
		int options = Device.screen.getFocusedIndex();
		Device.press(Device.FIRE);
		assertTrue("options", Device.runUntil(8, 9));
		Device.press(Device.BACK);
		assertTrue("back in the main menu", Device.runUntil(8, 6));
		assertEquals(options, Device.screen.getFocusedIndex());
		Device.press(Device.UP);
		assertEquals(options - 1, Device.screen.getFocusedIndex());
	}

	@Test
	public void c_settingsAreSavedAndTheChosenLanguageIsNotAskedAgain() throws Exception {
		RideScreen screen = Device.screen;
		int sound = screen.getSetting(MenuScreen.SETTING_UI_SOUNDS);
		// Command 24 toggles UI sounds and action 22 saves; the stored ints hold each setting at
		// its index, and action 6 must be disabled, as the language is not asked again.
		screen.handleAction(Command.make(24, MenuScreen.SETTING_UI_SOUNDS));
		assertEquals(1 - sound, screen.getSetting(MenuScreen.SETTING_UI_SOUNDS));
		screen.handleAction(22);
		int[] saved = Resources.loadInts(screen.storeId);
		assertEquals(1 - sound, saved[MenuScreen.SETTING_UI_SOUNDS]);
		assertEquals(1, saved[MenuScreen.SETTING_LANGUAGE]);
		assertFalse(screen.isActionEnabled(6));
	}
}
