/*
 * Keeps at most one Player: each play closes the current one before it opens the next, and stop
 * closes it and clears it. The loop count and volume are set before a play and are read only by
 * the next play. pause and resumeAll stop and restart the same player, and the paused flag keeps
 * them paired.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sound of an event, /res/sEVENT.wav, through javax.microedition.media; one sound at a
 * time. Volume runs from 0 to 255.
 */
public final class MediaSoundPlayer implements SoundPlayer {

	private Player player;
	private boolean mute;
	private boolean paused;
	private int loops = 1;
	private int volume = 255;

	public void setMute(boolean mute) {
		this.mute = mute;
		if (mute) {
			stop();
		}
	}

	public void resumeAll() {
		if (paused && !mute) {
			paused = false;
			try {
				player.start();
			} catch (Exception e) {
				Log.logError(e);
			}
		}
	}

	public void play(int event) {
		stop();
		// While muted, no stream is opened, so play only stops what was playing.
		InputStream in = mute ? null : getClass().getResourceAsStream("/res/s" + event + ".wav");
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			// setLoopCount refuses 0, so a count of 0 plays the sound once.
			player.setLoopCount(loops == 0 ? 1 : loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Maps 0..255 onto the control's 0..100; for example, 128 * 100 / 255 gives 50.
				control.setLevel(volume * 100 / 255);
			}
			player.start();
		} catch (Exception e) {
			Log.logError(e);
			player = null;
		}
	}

	public void pause() {
		if (player != null && !paused) {
			paused = true;
			try {
				player.stop();
			} catch (Exception e) {
				Log.logError(e);
			}
		}
	}

	public void stop() {
		// Cleared here so that resumeAll never restarts a player that has been closed.
		paused = false;
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void close() {
		stop();
	}

	public void release() {
		stop();
	}

	/**
	 * Stops after the given milliseconds.
	 */
	public void stop(final int delay) {
		// When the delay ends, the thread stops whichever sound is playing then, even one started
		// after this call; an interrupt only ends the wait early.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				MediaSoundPlayer.this.stop();
			}
		}.start();
	}

	public void loop(int count) {
		loops = count;
	}

	public void setVolume(int volume) {
		this.volume = MathUtil.clamp(volume, 0, 255);
	}

	/**
	 * MIDP's media has no pan control: the sound stays in the middle.
	 */
	public void setPan(int pan) {
	}
}
