package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts of the current language, by id, from /res/T_L.txt (T the text table of the screen, L
 * the language index), one id=text a line; "\n" in a text breaks the line and "%" stands for the
 * text's parameter. A text may be overridden (set), or shown through another (setShownAs).
 * Fonts come by index from the screen's font table: face, style, size, colour.
 */
public final class Texts {

	/**
	 * Indexed by text id; ids missing from the file stay null and read as "".
	 */
	private static String[] texts = new String[0];
	/**
	 * Overrides, params and shownAs only ever grow, so what was set survives a change of language.
	 */
	private static String[] overrides = new String[0];
	private static String[] params = new String[0];
	/**
	 * -2 means the text shows itself; any other value names the text shown in its place.
	 */
	private static int[] shownAs = new int[0];
	private static Font[] fonts;

	private Texts() {
	}

	/**
	 * Every line must hold '=' after a decimal id, or parsing throws. Any id set, read or
	 * redirected later must be below the largest table read so far.
	 */
	public static void setLanguage(int language) {
		Vector lines = Resources.readLines(Screen.getInstance().textTableId + "_" + language + ".txt");
		int max = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// The first pass only sizes the table: the highest id plus one.
			max = Math.max(max, Integer.parseInt(line.substring(0, line.indexOf('='))) + 1);
		}
		texts = new String[max];
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int eq = line.indexOf('=');
			// The two characters backslash and n in the file become a real line break.
			texts[Integer.parseInt(line.substring(0, eq))] = replace(line.substring(eq + 1), "\\n", "\n");
		}
		if (overrides.length < max) {
			overrides = grow(overrides, max);
			params = grow(params, max);
			int[] old = shownAs;
			shownAs = new int[max];
			for (int i = 0; i < max; i++) {
				// New slots start at -2, so a new id shows its own text.
				shownAs[i] = i < old.length ? old[i] : -2;
			}
		}
	}

	private static String[] grow(String[] a, int size) {
		String[] b = new String[size];
		// size must be at least a.length, or arraycopy throws.
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	/**
	 * Replaces every occurrence, searching again from the start after each one.
	 */
	private static String replace(String s, String what, String with) {
		int at;
		while ((at = s.indexOf(what)) >= 0) {
			s = s.substring(0, at) + with + s.substring(at + what.length());
		}
		return s;
	}

	/**
	 * The text with its parameter filled in; "" for an id that has no text.
	 */
	public static String get(int id) {
		if (id < 0 || id >= texts.length) {
			return "";
		}
		// An override wins over shownAs and is returned as is, with no parameter filled in.
		if (overrides[id] != null) {
			return overrides[id];
		}
		if (shownAs[id] != -2) {
			// Redirects are followed in turn; a target of -1 falls out of range and gives "".
			return get(shownAs[id]);
		}
		String text = texts[id] == null ? "" : texts[id];
		if (params[id] != null) {
			text = replace(text, "%", params[id]);
		}
		return text;
	}

	public static void set(int id, String text) {
		overrides[id] = text;
	}

	public static void setParam(int id, String param) {
		params[id] = param;
	}

	/**
	 * Shows text id as the text shown (-1 for none).
	 */
	public static void setShownAs(int id, int shown) {
		shownAs[id] = shown;
	}

	// Fonts and measures.

	/**
	 * The colour of a font's texts (column 3 of the font table), or 0 for the painter's colour.
	 */
	public static int getFontColor(int font) {
		return Resources.getCell(Screen.getInstance().fontTableId, font, 3);
	}

	public static Font getFont(int font) {
		// Built once, on first use, from the screen's font table at that time; later changes to
		// the table are not seen.
		if (fonts == null) {
			int table = Screen.getInstance().fontTableId;
			fonts = new Font[Resources.getSize(table)];
			for (int i = 0; i < fonts.length; i++) {
				fonts[i] = Font.getFont(Resources.getCell(table, i, 0), Resources.getCell(table, i, 1),
						Resources.getCell(table, i, 2));
			}
		}
		return fonts[font];
	}

	public static int getLineHeight(int font) {
		return getFont(font).getHeight();
	}

	public static int textWidth(int id, int font) {
		return getFont(font).stringWidth(get(id));
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and line breaks: the result holds
	 * the start and end of each line.
	 */
	public static short[] wrapText(int id, int font, int width) {
		String text = get(id);
		Font f = getFont(font);
		Vector ends = new Vector();
		int start = 0;
		// Using <= gives an empty text, or one ending in '\n', a last empty line.
		while (start <= text.length()) {
			int end = start;
			int lastFit = -1;
			while (end < text.length() && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					// The line breaks at a space once it no longer fits and an earlier space lies
					// past the start. A single word wider than width stays whole on its own line.
					if (f.substringWidth(text, start, end - start) > width && lastFit > start) {
						break;
					}
					lastFit = end;
				}
				end++;
			}
			// The last word before a line break or the end is checked too.
			if (f.substringWidth(text, start, end - start) > width && lastFit > start) {
				end = lastFit;
			}
			ends.addElement(new int[] {start, end});
			// Skips the space or '\n' the line ended on.
			start = end + 1;
		}
		short[] lines = new short[ends.size() * 2];
		for (int i = 0; i < ends.size(); i++) {
			int[] line = (int[]) ends.elementAt(i);
			// Offsets above 32767 do not fit a short and wrap.
			lines[i * 2] = (short) line[0];
			lines[i * 2 + 1] = (short) line[1];
		}
		return lines;
	}

	public static int measureWrapped(int id, short[] lines, int font) {
		String text = get(id);
		int width = 0;
		for (int i = 0; i < lines.length; i += 2) {
			// Clamping keeps line ends from a longer, older text within the current one.
			int end = Math.min(lines[i + 1], text.length());
			int start = Math.min(lines[i], end);
			width = Math.max(width, getFont(font).substringWidth(text, start, end - start));
		}
		return width;
	}

	public static int textHeight(short[] lines, int font) {
		// Two shorts per line.
		return (lines.length >> 1) * getLineHeight(font);
	}

	// Formats.

	/**
	 * Milliseconds as minutes, seconds and hundredths: 83450 gives "1:23.45".
	 */
	public static String formatClock(int ms) {
		int hundredths = ms / 10 % 100;
		int seconds = ms / 1000 % 60;
		// Minutes do not wrap into hours: 3600000 gives "60:00.00".
		return ms / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "")
				+ hundredths;
	}

	public static String formatDistance(int meters) {
		return formatCount(meters) + " m";
	}

	/**
	 * A count with its thousands apart: 1234567 gives "1,234,567".
	 */
	public static String formatCount(int value) {
		String digits = String.valueOf(value);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			// No comma right after the sign: -123456 gives "-123,456", not "-,123,456".
			if (i > 0 && (digits.length() - i) % 3 == 0 && digits.charAt(i - 1) != '-') {
				sb.append(',');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * A value against its goal: "3/10".
	 */
	public static String format(int value, int goal) {
		return value + "/" + goal;
	}
}
