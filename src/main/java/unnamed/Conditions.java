package unnamed;

/**
 * Answers the conditions that menu elements name for their visibility and state.
 */
public interface Conditions {
	/**
	 * The condition is one int, packed as Command describes.
	 */
	boolean test(int condition);
}
