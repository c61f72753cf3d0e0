package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's web link, from the MIDlet-Info-URL attribute; "none" or no attribute means
 * off-line.
 */
public final class WebLink {

	public static String url;

	private WebLink() {
	}

	public static String readUrl(MIDlet midlet) {
		// Returns the attribute as it stands, null when absent; "none" is left to the caller.
		return midlet.getAppProperty("MIDlet-Info-URL");
	}
}
