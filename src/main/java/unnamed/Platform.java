package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * What the game asks of the device: its locale, the languages shipped, the language in use and
 * opening a link.
 */
public final class Platform {

	private static String[] languages = {};

	private Platform() {
	}

	/**
	 * Reads the language codes from /res/id.txt, one a line, in the order of the text files.
	 */
	public static void init(int id) {
		// readLines drops blank lines, so index i is the i-th non-blank line of the file.
		Vector codes = Resources.readLines(id + ".txt");
		languages = new String[codes.size()];
		// Replaces any languages read before.
		codes.copyInto(languages);
	}

	public static String[] getLanguages() {
		return languages;
	}

	public static String getLocale() {
		String locale = System.getProperty("microedition.locale");
		// Never null: a device without the property gives an empty locale, and then findLanguage
		// falls back to the first language.
		return locale == null ? "" : locale;
	}

	public static void setLanguage(int language) {
		Texts.setLanguage(language);
	}

	/**
	 * Would keep a value for the whole session (slot 0: the language of the common texts);
	 * nothing reads one back, so nothing is kept.
	 */
	public static void store(int slot, int value, int session) {
	}

	public static void openUrl(MIDlet midlet, String url) throws Exception {
		// platformRequest may throw, and the caller handles that.
		midlet.platformRequest(url);
	}
}
