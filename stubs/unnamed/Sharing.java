package unnamed;

/**
 * Stand-in for the device's sharing service, which this build cannot reach: it keeps what was
 * shared, and sends nothing.
 */
public final class Sharing {

	public static String[] lastShared;
	public static int count;

	private Sharing() {
	}

	public static void share(String[] texts) {
		lastShared = texts;
		count++;
	}
}
