package unnamed;

import java.util.Random;

public final class MathUtil {

	private static Random random = new Random();

	private MathUtil() {
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static void setSeed(int seed) {
		random = new Random(seed);
	}

	/**
	 * A random value from min to max, both included.
	 */
	public static int randomRange(int min, int max) {
		// Clearing the sign bit keeps the remainder non-negative. max must be at least min:
		// randomRange(3, 5) is 3 plus a value from 0 to 2.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * The whole square root of a non-negative value.
	 */
	public static int sqrt(int value) {
		int r = (int) Math.sqrt(value);
		// The double root may round up, so it is stepped down until r * r is at most value.
		while (r * r > value) {
			r--;
		}
		return r;
	}
}
