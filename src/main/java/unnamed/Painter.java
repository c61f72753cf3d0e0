/*
 * Draws the game over a bound Graphics, so bind must come before any other call. The colour is
 * kept as ARGB, while Graphics receives only its RGB part. fillRect reads the alpha to choose an
 * opaque fill, nothing at all, or a blend of rows through drawRGB. save and restore push and pop
 * eight ints a level on a fixed stack, and bind empties it. Text is always drawn with a TOP
 * anchor: the vertical anchor is applied by moving y by the height of the whole block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing over a Graphics: colours are ARGB (translucent fills are blended), images
 * and texts are named by their resource ids, fonts by their index, and save/restore keep the
 * clip, colour, origin and font.
 */
public final class Painter {

	/**
	 * At most 16 saves may be open at once, because each level takes 8 ints of the stack.
	 */
	private static final int DEPTH = 16;

	private Graphics g;
	private int color = 0xFFFFFFFF;
	private int font;
	private boolean overlay;
	private final int[] stack = new int[DEPTH * 8];
	private int depth;
	private final Rect clip = new Rect();
	private final Point origin = new Point();
	/**
	 * A reused scanline of the fill colour, which grows only when a wider blended fill comes.
	 */
	private int[] row = new int[0];

	public void bind(Graphics g) {
		this.g = g;
		// Dropping the depth discards any levels left open on an earlier Graphics.
		depth = 0;
		g.setColor(color);
	}

	public int setColor(int argb) {
		int old = color;
		color = argb;
		g.setColor(argb & 0xFFFFFF);
		return old;
	}

	public int getFont() {
		return font;
	}

	public void setFont(int font) {
		this.font = font;
		g.setFont(Texts.getFont(font));
	}

	public void reset() {
		setColor(0xFFFFFFFF);
		setFont(0);
	}

	public void save() {
		int at = depth++ * 8;
		stack[at] = g.getClipX();
		stack[at + 1] = g.getClipY();
		stack[at + 2] = g.getClipWidth();
		stack[at + 3] = g.getClipHeight();
		stack[at + 4] = color;
		stack[at + 5] = g.getTranslateX();
		stack[at + 6] = g.getTranslateY();
		stack[at + 7] = font;
	}

	public void restore() {
		// The origin is restored before the clip because setClip reads its values relative to the
		// current translation, as they were saved.
		int at = --depth * 8;
		setOrigin(stack[at + 5], stack[at + 6]);
		g.setClip(stack[at], stack[at + 1], stack[at + 2], stack[at + 3]);
		setColor(stack[at + 4]);
		font = stack[at + 7];
		g.setFont(Texts.getFont(font));
	}

	public void begin() {
		save();
	}

	public void end() {
		restore();
	}

	public void translate(int dx, int dy) {
		g.translate(dx, dy);
	}

	public Point getOrigin() {
		origin.set(g.getTranslateX(), g.getTranslateY());
		return origin;
	}

	public void setOrigin(int x, int y) {
		// Graphics translates only by a difference; for example, with the origin at (10, 5),
		// setOrigin(0, 0) translates by (-10, -5).
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
	}

	/**
	 * Returns one shared Rect that the next call overwrites.
	 */
	public Rect getClip() {
		clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		return clip;
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/**
	 * Narrows the clip; false where nothing is left to draw in.
	 */
	public boolean intersectClip(int x, int y, int width, int height) {
		// clipRect intersects the new rectangle with the current clip, so the clip can only shrink
		// here.
		g.clipRect(x, y, width, height);
		return g.getClipWidth() > 0 && g.getClipHeight() > 0;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Lines are drawn as they come; nothing waits.
	 */
	public void flushLines() {
	}

	public void fillRect(int x, int y, int width, int height) {
		// An alpha of 0xFF fills opaquely, 0 draws nothing, and any other value blends.
		int alpha = color >>> 24;
		if (alpha == 0xFF) {
			g.fillRect(x, y, width, height);
		} else if (alpha != 0) {
			Rect r = Rect.obtain();
			r.set(x, y, width, height);
			// Cut to the clip, so the row holds only the visible width; getClip uses a field of
			// this class, not the pool.
			r.intersect(getClip());
			if (!r.isEmpty()) {
				if (row.length < r.getWidth()) {
					row = new int[r.getWidth()];
				}
				for (int i = 0; i < r.getWidth(); i++) {
					row[i] = color;
				}
				for (int yy = r.top; yy < r.bottom; yy++) {
					g.drawRGB(row, 0, r.getWidth(), r.left, yy, r.getWidth(), 1, true);
				}
			}
			// Recycled even when the area is empty, so the obtain above stays matched.
			Rect.recycle();
		}
	}

	/**
	 * Switched on before what goes behind a popup and off after it, which then dims it.
	 */
	public void toggleOverlay() {
		overlay = !overlay;
		if (!overlay) {
			// Black with alpha 0x80 darkens what lies under the clip by about half.
			int old = setColor(0x80000000);
			Rect c = getClip();
			fillRect(c.left, c.top, c.getWidth(), c.getHeight());
			setColor(old);
		}
	}

	// Images.

	public void drawImage(int id, int x, int y, int anchor) {
		g.drawImage(Resources.getImage(id), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawImage(int id, int x, int y) {
		drawImage(id, x, y, 0);
	}

	public void drawRegion(int id, int x, int y, int frame, int anchor) {
		Image image = Resources.getImage(id);
		int w = Resources.getFrameWidth(id);
		// Frames lie side by side; for example, an image 96 wide with 3 frames gives w = 32, and
		// frame 2 starts at x = 64.
		g.drawRegion(image, frame * w, 0, w, image.getHeight(), 0, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawFrame(int id, int x, int y, int frame) {
		drawRegion(id, x, y, frame, 0);
	}

	public void drawFrameAnchored(int id, int x, int y, int frame, int anchor) {
		drawRegion(id, x, y, frame, anchor);
	}

	/**
	 * An image whose frames are the turns of one picture, centred on the point.
	 */
	public void drawRotated(int id, int x, int y, int frame) {
		drawRegion(id, x, y, frame, Graphics.HCENTER | Graphics.VCENTER);
	}

	// Texts.

	public void drawText(int id, int x, int y, int anchor) {
		drawString(Texts.get(id), x, y, anchor, 1);
	}

	/**
	 * Draws the lines that Texts.wrapText gave, as one block placed by the anchor.
	 */
	public void drawLines(int id, short[] lines, int x, int y, int anchor) {
		String text = Texts.get(id);
		// Two shorts for each line, its start and its end; a null array draws nothing.
		int count = lines == null ? 0 : lines.length >> 1;
		int height = Texts.getLineHeight(font);
		for (int i = 0; i < count; i++) {
			// The end is clamped to the text and the start to the end, so substring gets valid
			// offsets.
			int end = Math.min(lines[i * 2 + 1], text.length());
			// Each line gets the line count, so every line moves by the height of the whole block
			// and the lines stay together.
			drawString(text.substring(Math.min(lines[i * 2], end), end), x, y + i * height, anchor, count);
		}
	}

	private void drawString(String s, int x, int y, int anchor, int lineCount) {
		// For example, 3 lines of height 12 make a block of 36: VCENTER moves y up by 18 and
		// BOTTOM moves it up by 36.
		int block = lineCount * Texts.getLineHeight(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= block >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= block;
		}
		// Graphics refuses VCENTER for text, so only the horizontal bits are passed on.
		int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		int fontColor = Texts.getFontColor(font);
		// A font colour of 0 keeps the current colour.
		if (fontColor != 0) {
			g.setColor(fontColor & 0xFFFFFF);
		}
		g.drawString(s, x, y, Graphics.TOP | (h == 0 ? Graphics.LEFT : h));
		g.setColor(color & 0xFFFFFF);
	}
}
