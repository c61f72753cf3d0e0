package unnamed;

/**
 * The game screen itself: it opens the menu of each start state, builds the track and the riders
 * of a mission and draws the world under the HUD and the menus.
 */
public final class RideScreen extends GameScreen {

	/** The menu that each state up to 8 opens: loading, language, sound, splash, title, main. */
	private static final int[] STATE_MENUS = {-1, -1, 0, 0, 3, 1, 2, 4, 6};

	private int shownState;

	protected void advanceSimulation(int step) {
	}

	public void configureMission(int mission, int category, int bike, int track) {
		super.configureMission(mission, category, bike, track);
		renderContext = new Track();
		currentBike = new Rider();
		activeBikes[0] = currentBike;
	}

	/**
	 * A state up to 7 opens its menu; state 8 opens the main menu when the title ends.
	 */
	public void onTick() {
		if (currentState != shownState && currentState < STATE_MENUS.length
				&& (currentState < 8 || shownState == 7)) {
			int menu = STATE_MENUS[currentState];
			if (menu >= 0 && getSelectedIndex() != menu) {
				selectItem(menu, 0);
			}
		}
		shownState = currentState;
		super.onTick();
	}

	protected void paintWorld(Painter g) {
		g.setColor(0xFF000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
