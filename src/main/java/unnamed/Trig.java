package unnamed;

/**
 * Angles in 1024ths of a turn.
 */
public final class Trig {

	private Trig() {
	}

	/**
	 * The angle of the vector (x, y), from 0 to 1023 (y grows downward, so 256 points down).
	 */
	public static int angle(int x, int y) {
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		if (ax == 0 && ay == 0) {
			return 0;
		}
		// Past 45 degrees the ratio is taken the other way round and measured from 256.
		int a = ax >= ay ? octant(ay, ax) : 256 - octant(ax, ay);
		if (x < 0) {
			a = 512 - a;
		}
		if (y < 0) {
			a = 1024 - a;
		}
		// Maps 1024, which a vector pointing straight right just above the axis gives, back to 0.
		return a & 0x3ff;
	}

	/**
	 * The angle whose tangent is small / large (at most 1), from 0 to 128: atan(t) is taken as
	 * t * pi / 4 + 0.273 * t * (1 - t), within a unit.
	 */
	private static int octant(int small, int large) {
		// t is the ratio in 1/65536; equal sides give t = 65536 and 128.
		long t = ((long) small << 16) / large;
		// 128 units are an eighth of a turn, 44 is 0.273 rad in 1024ths of a turn, and 32768
		// rounds.
		return (int) ((128 * t + 44 * t * (65536 - t) / 65536 + 32768) >> 16);
	}
}
