package unnamed;

/**
 * Angles in 1024ths of a turn.
 */
public final class Trig {

	private Trig() {
	}

	/**
	 * The angle of the vector (x, y), from 0 to 1023.
	 */
	public static int angle(int x, int y) {
		return (int) Math.floor(Math.atan2(y, x) * 512 / Math.PI + 0.5) & 0x3ff;
	}
}
