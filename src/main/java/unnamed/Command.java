package unnamed;

/**
 * Actions and conditions are one int: the id in the low 10 bits and an argument above them. A
 * goal argument holds two parameters: 5 bits, then the rest.
 */
public final class Command {

	private Command() {
	}

	public static int make(int id, int argument) {
		// Shift binds before |, so this is id + argument * 1024: make(3, 2) is 2051. The id must
		// stay below 1024 or it runs into the argument.
		return id | argument << 10;
	}

	public static int getId(int command) {
		return command & 0x3ff;
	}

	public static int getArgument(int command) {
		// The shift keeps the sign, so a negative argument comes back negative.
		return command >> 10;
	}

	public static int getFirstParam(int command) {
		return (command >> 10) & 0x1f;
	}

	public static int getSecondParam(int command) {
		return command >> 15;
	}
}
