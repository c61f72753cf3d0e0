/*
 * Prints developer messages to standard output; the forms with a level put it and "> " before the
 * message, and both error forms without a level use 0.
 */
package unnamed;

/**
 * Messages for the developer, on standard output.
 */
public final class Log {

	private Log() {
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void log(String message, int level) {
		System.out.println(level + "> " + message);
	}

	public static void debug(String message) {
		log(message);
	}

	public static void error(String message) {
		log(message, 0);
	}

	public static void error(String message, int level) {
		log(message, level);
	}

	/**
	 * Only the exception's toString is printed, with no stack trace.
	 */
	public static void logError(Exception e) {
		log(e.toString(), 0);
	}
}
