package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartFlowTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Device.start();
	}

	@Test
	public void firstStartGoesThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
		assertTrue("language choice", Device.runUntil(4, 3));
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertTrue("sound choice", Device.runUntil(5, 1));
		assertEquals(1, Device.screen.getLanguage());
		Device.press(Device.FIRE);
		assertTrue("splash", Device.runUntil(6, 2));
		Device.press(Device.FIRE);
		assertTrue("title", Device.runUntil(7, 4));
		Device.press(Device.FIRE);
		assertTrue("main menu", Device.runUntil(8, 6));
	}
}
