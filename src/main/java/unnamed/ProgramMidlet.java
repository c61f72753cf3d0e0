/*
 * Creates the RideScreen once, on the first startApp, and makes it current each time; pauseApp and
 * destroyApp pass on to its onPause and saveOnExit.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game screen and shows it.
 */
public final class ProgramMidlet extends MIDlet {

	private RideScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new RideScreen();
			screen.start(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
		screen.onPause();
	}

	protected void destroyApp(boolean unconditional) {
		screen.saveOnExit();
	}
}
