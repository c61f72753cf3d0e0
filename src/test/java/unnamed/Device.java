package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, with the attributes of its
 * manifest and records in memory; the game's own frame loop carries the first start to the
 * language menu, then the tests drive its screen frame by frame in place of that loop.
 */
final class Device {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, BACK = -7;

	static RideScreen screen;
	private static Graphics graphics;

	static RideScreen start() throws Exception {
		if (screen == null) {
			// Runs once; every test class then shares this game and its screen.
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
					"src/main/resources/META-INF/MANIFEST.MF", "unnamed.ProgramMidlet"});
			screen = (RideScreen) Screen.getInstance();
			long end = System.currentTimeMillis() + 20000;
			while (!shows(4, 3)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the frame loop did not reach the language menu");
				}
				Thread.sleep(20);
			}
			// The game's loop is stopped through its private flag, so only the tests step frames
			// from here on.
			Field running = Screen.class.getDeclaredField("running");
			running.setAccessible(true);
			running.setBoolean(screen, false);
			// Gives the loop thread time to see the flag and end its frame.
			Thread.sleep(100);
			// An off-screen image, so paint code runs as on the phone.
			graphics = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
		}
		return screen;
	}

	/** True where the state and menu stand, their transition done. */
	static boolean shows(int state, int menu) {
		return screen.currentState == state && screen.getSelectedIndex() == menu && screen.transitionProgress >= MenuScreen.TRANSITION_ONE;
	}

	/** Runs frames, painting each, until the state and menu stand, for ten seconds at most. */
	static boolean runUntil(int state, int menu) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			frame();
			if (shows(state, menu)) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	/** Goes through the start flow where it is not done, out of a pause in the menus, then to the main menu. */
	static void mainMenu() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Gives up quietly after 20 s; callers check the state themselves.
		while (!(screen.currentState == 8 && screen.getSelectedIndex() == 6) && System.currentTimeMillis() < end) {
			frame();
			int menu = screen.getSelectedIndex();
			// States below 8 are the start flow, each left with FIRE once its transition is done.
			if (screen.currentState < 8 && menu != 0 && screen.transitionProgress >= MenuScreen.TRANSITION_ONE) {
				press(FIRE);
			} else if (screen.currentState == 13) {
				screen.handleAction(34);
			} else if (screen.currentState >= 8 && menu != 6) {
				screen.handleAction(Command.make(17, 6));
			}
			Thread.sleep(5);
		}
	}

	/** Runs frames while the state stands, for the given number of frames at most. */
	static void runWhile(int state, int frames) {
		for (int i = 0; i < frames && screen.currentState == state; i++) {
			frame();
		}
	}

	/** Opens the mission as its line in the group's menu does, and starts it from the briefing. */
	static void startMission(int mission) throws InterruptedException {
		screen.handleAction(Command.make(28, mission));
		if (!runUntil(8, 13)) {
			throw new AssertionError("briefing: state " + screen.currentState + " menu " + screen.getSelectedIndex());
		}
		startRide();
	}

	/** Presses Start in the briefing, and FIRE when the ride asks to get ready. */
	static void startRide() {
		press(FIRE);
		for (int i = 0; i < 200 && screen.currentState != 9; i++) {
			frame();
			// Menu 5 is the call to get ready.
			if (screen.getSelectedIndex() == 5 && screen.transitionProgress >= MenuScreen.TRANSITION_ONE) {
				press(FIRE);
			}
		}
		if (screen.currentState != 9) {
			throw new AssertionError("riding");
		}
	}

	static void rideHoldingUp() {
		screen.keyPressed(UP);
		// Holds UP for at most 3000 frames, then gives the result screen 40 frames to settle.
		runWhile(9, 3000);
		screen.keyReleased(UP);
		frames(40);
	}

	static void frame() {
		screen.step();
		screen.paint(graphics);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** A key pressed for one frame and released. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		frame();
		screen.keyReleased(keyCode);
		// Two more frames let the release take effect before the next key.
		frames(2);
	}
}
