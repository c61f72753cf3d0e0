package unnamed;

/**
 * The game screen itself: it opens the menu of each start state, builds the track and the rider
 * of a mission, draws the world under the HUD and the menus, and brings the player back to the
 * missions of the group when a ride is left.
 */
public final class RideScreen extends GameScreen {

	/** The menu that each state up to 8 opens: loading, language, sound, splash, title, main. */
	private static final int[] STATE_MENUS = {-1, -1, 0, 0, 3, 1, 2, 4, 6};

	/** The menu of the missions of group 0; the other groups follow it. */
	private static final int GROUP_MENU = 19;

	/**
	 * ARGB, all fully opaque, so fillRect uses the plain fill for them.
	 */
	private static final int SKY = 0xFF5080B0, EARTH = 0xFF6B4A2A, GRASS = 0xFF3A9A3A, FINISH = 0xFFFFFFFF;

	private int shownState;
	private int mission;
	private int cameraX, cameraY;
	private final Vertex[] corners = {new Vertex(), new Vertex(), new Vertex(), new Vertex()};

	/**
	 * The camera keeps the rider a third into the screen and a little below its middle.
	 */
	protected void advanceSimulation(int step) {
		if (currentBike != null) {
			// The camera is the world point at the screen's top-left corner.
			cameraX = currentBike.getX() - getWidth() / 3;
			cameraY = currentBike.getY() - getHeight() * 3 / 5;
		}
	}

	public void configureMission(int mission, int playMode, int bike, int track) {
		super.configureMission(mission, playMode, bike, track);
		this.mission = mission;
		// Column 1 of the mission's row in table 122 picks a row of table 114; column 7 of that
		// row is the track.
		currentTrack = new Track(Resources.getCell(114, Resources.getCell(122, mission, 1), 7));
		int unlocked = 0;
		for (int i = 0; i < 12; i++) {
			if (isTrickUnlocked(i)) {
				// Bit i is set for each unlocked trick, 12 in all.
				unlocked |= 1 << i;
			}
		}
		currentBike = new Rider(currentTrack, trackStartX, bike, unlocked);
		activeBikes[0] = currentBike;
		if (playMode != 0) {
			// Any play mode but 0 rides on recorded input.
			currentBike.setAutoInput(loadMissionAsset(mission));
		}
		// Puts the camera on the rider before the first frame is drawn.
		advanceSimulation(1024);
	}

	/**
	 * A state up to 7 opens its menu; state 8 opens the main menu when the title ends. The empty
	 * ride overlay, once it stands outside a ride, gives way to the menu that started a demo when
	 * the demo ends (state 10), else to the missions of the group.
	 */
	public void onTick() {
		// Acts only on a change of state. States from 8 on open their menu only when they come
		// from state 7.
		if (currentState != shownState && currentState < STATE_MENUS.length
				&& (currentState < 8 || shownState == 7)) {
			int menu = STATE_MENUS[currentState];
			// A menu that is already open is not selected again.
			if (menu >= 0 && getSelectedIndex() != menu) {
				selectItem(menu, 0);
			}
		}
		// The state before this tick is kept for the demo check, since shownState is updated now.
		int before = shownState;
		shownState = currentState;
		// Waits until the transition into the overlay has finished.
		if ((currentState == 8 || currentState == 11) && getSelectedIndex() == 25 && transitionProgress >= TRANSITION_ONE) {
			if (before == 10) {
				clearSelection();
			} else {
				handleAction(39);
				selectItem(GROUP_MENU + Resources.getCell(122, mission, 2), -1);
			}
		}
		// The base tick runs after, so a menu selected here already takes part in this tick.
		super.onTick();
	}

	protected void paintWorld(Painter g) {
		g.setColor(SKY);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (currentTrack == null || currentBike == null) {
			return;
		}
		// The camera translation is undone by the restore at the end.
		g.save();
		g.translate(-cameraX, -cameraY);
		int bottom = cameraY + getHeight();
		for (int i = 0; i + 1 < currentTrack.getPointCount(); i++) {
			int x1 = currentTrack.getPointX(i), y1 = currentTrack.getPointY(i);
			int x2 = currentTrack.getPointX(i + 1), y2 = currentTrack.getPointY(i + 1);
			// Segments wholly left or right of the screen are skipped.
			if (x2 < cameraX || x1 > cameraX + getWidth()) {
				continue;
			}
			g.setColor(EARTH);
			// Corners are in 1/1024 pixels. Two triangles fill the ground from the segment down to
			// the screen's bottom edge.
			corners[0].x = x1 << 10;
			corners[0].y = y1 << 10;
			corners[1].x = x2 << 10;
			corners[1].y = y2 << 10;
			corners[2].x = x1 << 10;
			corners[2].y = bottom << 10;
			corners[3].x = x2 << 10;
			corners[3].y = bottom << 10;
			fillTriangle(g, corners[0], corners[1], corners[2]);
			fillTriangle(g, corners[1], corners[3], corners[2]);
			g.setColor(GRASS);
			g.drawLine(x1, y1, x2, y2);
		}
		if (checkpointIndex >= 0) {
			int x = currentTrack.getPointX(checkpointIndex);
			// A pole 40 pixels tall stands on the checkpoint's track point.
			int y = currentTrack.getPointY(checkpointIndex) - 40;
			g.setColor(FINISH);
			g.drawLine(x, y + 40, x, y);
			corners[0].x = corners[2].x = x << 10;
			// + binds before <<, so this is (x + 16) << 10.
			corners[1].x = x + 16 << 10;
			corners[0].y = y << 10;
			corners[1].y = y + 6 << 10;
			corners[2].y = y + 12 << 10;
			drawTriangleOutline(g, corners[0], corners[1], corners[2]);
		}
		// Drawn after the ground, so the rider is on top.
		currentBike.sprite.paintFrames(g, null, 0, currentBike.sprite.frameCount);
		g.restore();
	}
}
