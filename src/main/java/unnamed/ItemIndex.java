package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Finds the language to use among those shipped.
 */
public final class ItemIndex {

	/**
	 * Returns the stored language when it is one of those shipped. Otherwise the first language
	 * whose code begins the device locale (the first language when none does) is returned as a
	 * suggestion, -(index + 1) where suggest is set.
	 */
	public int findLanguage(MIDlet midlet, String locale, int language, boolean suggest) {
		String[] codes = Platform.getLanguages();
		if (language >= 0 && language < codes.length) {
			return language;
		}
		int found = 0;
		// Walking down from the end leaves the lowest matching index, so the first shipped
		// language that matches wins.
		for (int i = codes.length - 1; i >= 0; i--) {
			if (locale.startsWith(codes[i])) {
				found = i;
			}
		}
		// Suggestions start at -1, so index 0 can still be told apart from a stored choice.
		return suggest ? -(found + 1) : found;
	}
}
