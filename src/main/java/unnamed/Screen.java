package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: one instance, a frame loop (update, input, repaint), the keys as bit masks,
 * timers, the sound switch and its SoundPlayer, and the hooks that the menus and the game fill in.
 * Key bits: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 to 14 the digits 0 to 9, 15 star, 16 pound,
 * 17 the left soft key, 18 the right soft key, 20 back.
 */
public abstract class Screen extends Canvas implements Conditions, Runnable {

	private static final int FRAME_MILLIS = 40;

	private static Screen instance;

	public MIDlet midlet;
	public SoundPlayer soundPlayer;
	public int fontTableId = -1;
	public int textTableId = -1;
	public int canvasWidth, canvasHeight;
	public int debugTime, debugCount;

	public int keysHeld, keysPressed, keysReleased, keysRepeated;
	private int newPressed, newReleased, newRepeated, down;

	private final long[] timers = new long[4];
	private final Object keyLock = new Object();
	private int options;
	private int controlMode;
	/**
	 * volatile, so the loop sees a stop set from another thread.
	 */
	private volatile boolean running;
	private boolean started;
	private final Painter painter = new Painter();
	private int frames;
	private long secondStart;

	protected Screen() {
		instance = this;
		setFullScreenMode(true);
	}

	public static Screen getInstance() {
		return instance;
	}

	/**
	 * Starts the frame loop for the MIDlet; the app property Options holds the debug options as a
	 * bit mask.
	 */
	public void start(MIDlet midlet) {
		this.midlet = midlet;
		String value = midlet.getAppProperty("Options");
		// A value that is not a decimal integer makes parseInt throw out of start.
		options = value == null ? 0 : Integer.parseInt(value.trim());
		if (soundPlayer == null) {
			soundPlayer = new MediaSoundPlayer();
		}
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			debugTime = (int) (System.currentTimeMillis() - begin);
			try {
				// At least 1 ms, even when a frame ran over 40 ms.
				Thread.sleep(Math.max(1, FRAME_MILLIS - debugTime));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the first also prepares the screen.
	 */
	public synchronized void step() {
		// started is set before prepare so that sizeChanged reaches setSize; earlier size changes
		// only record the size.
		if (!started) {
			started = true;
			prepare();
		}
		update();
		// A frame with repeat events handles them instead of processInput, so onTick is not called
		// in it.
		if (keysRepeated != 0) {
			processInputRepeat();
		} else {
			processInput();
		}
		frames++;
		long now = System.currentTimeMillis();
		if (now - secondStart >= 1000) {
			debugCount = frames;
			frames = 0;
			secondStart = now;
		}
	}

	protected void prepare() {
		loadAppInfo();
		initialize();
		sizeChanged(getWidth(), getHeight());
	}

	public abstract void loadAppInfo();

	public void initialize() {
	}

	public void setSize(int width, int height) {
	}

	protected void sizeChanged(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
		if (started) {
			setSize(width, height);
		}
	}

	protected void update() {
	}

	protected void processInput() {
		onTick();
	}

	/**
	 * Outside a ride, keys held down come again as presses in the next frame.
	 */
	protected void processInputRepeat() {
		synchronized (keyLock) {
			// In ride controls (1) repeats are dropped; otherwise they come back as presses at the
			// next updateKeys.
			if (controlMode != 1) {
				newPressed |= keysRepeated;
			}
			keysRepeated = 0;
		}
	}

	public void onTick() {
	}

	protected final void paint(Graphics g) {
		// Nothing is painted before the first frame.
		if (started) {
			synchronized (this) {
				painter.bind(g);
				paintWorld(painter);
				render(painter);
				paint(painter);
			}
		}
	}

	/**
	 * What lies under the HUD and the menus.
	 */
	protected abstract void paintWorld(Painter g);

	public abstract void render(Painter g);

	public abstract void paint(Painter g);

	// Conditions and actions.

	public final boolean test(int condition) {
		return isActionEnabled(condition);
	}

	/**
	 * The condition that needs no game: 2 always.
	 */
	public boolean isActionEnabled(int condition) {
		return Command.getId(condition) == 2;
	}

	public void handleAction(int action) {
		if (Command.getId(action) != 0) {
			Log.debug("Unhandled action " + Command.getId(action));
		}
	}

	public boolean hasOption(int option) {
		return (options & 1 << option) != 0;
	}

	// Keys.

	private static int keyBit(Screen screen, int keyCode) {
		// KEY_NUM0 to KEY_NUM9 are consecutive, so digits take bits 5 to 14.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (5 + keyCode - KEY_NUM0);
		}
		switch (keyCode) {
			case KEY_STAR:
				return 1 << 15;
			case KEY_POUND:
				return 1 << 16;
			case -6:
				return 1 << 17;
			case -7:
				return 1 << 18;
			case -8:
			case -11:
				return 1 << 20;
		}
		int action = 0;
		// getGameAction throws IllegalArgumentException for a code that is no key; such a key
		// gives no bit.
		try {
			action = screen.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case UP:
				return 1;
			case RIGHT:
				return 2;
			case DOWN:
				return 4;
			case LEFT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(this, keyCode);
		synchronized (keyLock) {
			newPressed |= bit;
			down |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(this, keyCode);
		synchronized (keyLock) {
			newReleased |= bit;
			down &= ~bit;
		}
	}

	protected void keyRepeated(int keyCode) {
		synchronized (keyLock) {
			newRepeated |= keyBit(this, keyCode);
		}
	}

	/**
	 * Takes the key events that came since the last call; returns the keys pressed.
	 */
	public int updateKeys() {
		// Key callbacks may come on another thread; the events are taken and cleared under
		// keyLock.
		synchronized (keyLock) {
			keysPressed = newPressed;
			keysReleased = newReleased;
			keysRepeated = newRepeated;
			// A key pressed and released between two calls still counts as held for one frame.
			keysHeld = down | keysPressed;
			newPressed = newReleased = newRepeated = 0;
		}
		return keysPressed;
	}

	public void resetInput() {
		synchronized (keyLock) {
			newPressed = newReleased = newRepeated = down = 0;
			keysPressed = keysReleased = keysRepeated = keysHeld = 0;
		}
	}

	public final boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public final boolean isKeyDown(int mask) {
		return (keysHeld & mask) != 0;
	}

	/**
	 * True where a key of the mask was pressed; the press is used up.
	 */
	public final boolean consumeKey(int mask) {
		boolean pressed = isKeyPressed(mask);
		// Clears only this frame's copy; the next updateKeys replaces it.
		keysPressed &= ~mask;
		return pressed;
	}

	public final boolean isUpPressed() {
		return isKeyPressed(1);
	}

	public final boolean isRightPressed() {
		return isKeyPressed(2);
	}

	public final boolean isDownPressed() {
		return isKeyPressed(4);
	}

	public final boolean isLeftPressed() {
		return isKeyPressed(8);
	}

	public final boolean isFirePressed() {
		return isKeyPressed(16);
	}

	public final boolean isUpHeld() {
		return isKeyDown(1);
	}

	public final boolean isRightHeld() {
		return isKeyDown(2);
	}

	public final boolean isDownHeld() {
		return isKeyDown(4);
	}

	public final boolean isLeftHeld() {
		return isKeyDown(8);
	}

	// Timers and modes.

	public final void startTimer(int timer, int millis) {
		// A deadline per timer 0..3; one never started counts as done.
		timers[timer] = System.currentTimeMillis() + millis;
	}

	public final boolean isTimerDone(int timer) {
		return System.currentTimeMillis() >= timers[timer];
	}

	/**
	 * Controls of the ride (1) or of the menus (2).
	 */
	public final void setControlMode(int mode) {
		controlMode = mode;
	}

	/**
	 * Hooks for the game's next state and the mode to return to; the screen itself keeps neither.
	 */
	public void setNextState(int state) {
	}

	public final void setReturnMode(int mode) {
	}

	// Sound.

	public final void setSoundEnabled(boolean enabled) {
		soundPlayer.setMute(!enabled);
	}

	/**
	 * Plays a music loops times (-1 for ever).
	 */
	public final void playMusic(int music, int loops) {
		// Stopping first lets the new music replace the old.
		soundPlayer.stop();
		soundPlayer.loop(loops);
		soundPlayer.play(music);
	}

	public final void playSound(int sound, int volume) {
		// The volume stays set for later sounds and music.
		soundPlayer.setVolume(volume);
		soundPlayer.loop(1);
		soundPlayer.play(sound);
	}

	public final void stopSounds() {
		soundPlayer.stop();
	}

	// Visibility and the end.

	protected void hideNotify() {
		// Pauses before the visibility hook; sound resumes only when shown again.
		onPause();
		onVisibilityChanged(false);
	}

	protected void showNotify() {
		onVisibilityChanged(true);
	}

	public void onPause() {
	}

	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			soundPlayer.resumeAll();
		}
	}

	public void saveOnExit() {
	}

	public void cleanup() {
		soundPlayer.close();
	}

	public void stop() {
		shutdown();
	}

	public void shutdown(int mode) {
		shutdown();
	}

	/**
	 * Saves, ends the frame loop and leaves the MIDlet.
	 */
	public void shutdown() {
		// Saves first; the loop stops at its next check of running.
		saveOnExit();
		running = false;
		midlet.notifyDestroyed();
	}
}
