/*
 * Playback interface covering play, pause, stop (with an optional delay), looping, mute, volume,
 * pan, and closing and releasing.
 */
package unnamed;

public interface SoundPlayer {
	
	public void setMute(boolean mute);
	public void resumeAll();
	public void play(int event);
	public void pause();
	public void stop();
	public void close();
	public void release();
	
	public void stop(int delay);
	
	public void loop(int count);
	public void setVolume(int volume);
	public void setPan(int pan);
	
}
