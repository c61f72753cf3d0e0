package unnamed;

/**
 * The ground of a ride, read from a track table: row 0 holds the number of starts; rows 1..n the
 * starts (start x in pixels, index of the finish point among the ground points); the remaining
 * rows the ground points (x, y) in pixels, x increasing, y growing downward. The ground runs on
 * flat before the first point and after the last one. Positions given to the helpers are in
 * 1/1024 pixels.
 */
public final class Track {

	private final int[] startX;
	private final int[] xs;
	private final int[] ys;

	public Track(int trackId) {
		int rows = Resources.getSize(trackId);
		int starts = Resources.getCell(trackId, 0, 0);
		// Slot 0 is unused, so a start is read by its table row.
		startX = new int[starts + 1];
		for (int i = 1; i <= starts; i++) {
			startX[i] = Resources.getCell(trackId, i, 0);
		}
		// Every row after the starts is a ground point; there must be at least one.
		int n = rows - starts - 1;
		xs = new int[n];
		ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = Resources.getCell(trackId, starts + 1 + i, 0);
			ys[i] = Resources.getCell(trackId, starts + 1 + i, 1);
		}
	}

	public int getPointCount() {
		return xs.length;
	}

	public int getPointX(int i) {
		return xs[i];
	}

	public int getPointY(int i) {
		return ys[i];
	}

	/**
	 * The starts are rows 1 to getStartCount() of the table.
	 */
	public int getStartCount() {
		return startX.length - 1;
	}

	public int getStartX(int row) {
		return startX[row];
	}

	/**
	 * The segment under x (1/1024 px): from point i to point i + 1; -1 before the first point,
	 * the last point's index after the last one.
	 */
	public int findSegment(int xFixed) {
		int lo = -1;
		int hi = xs.length;
		// xs[lo] <= x < xs[hi], with xs[-1] = -infinity and xs[length] = +infinity
		while (hi - lo > 1) {
			int mid = (lo + hi) >> 1;
			// Points are in pixels, so they are shifted to 1/1024 px before comparing.
			if ((xs[mid] << 10) <= xFixed) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * The ground height under x, both in 1/1024 px.
	 */
	public int groundY(int xFixed) {
		int i = findSegment(xFixed);
		if (i < 0) {
			// Flat on either side: the first or last point's height.
			return ys[0] << 10;
		}
		if (i >= xs.length - 1) {
			return ys[xs.length - 1] << 10;
		}
		int x0 = xs[i] << 10;
		int w = (xs[i + 1] - xs[i]) << 10;
		// The product is taken as a long so large slopes and offsets don't overflow. Points
		// (0,100) and (10,110) at x = 5 px (5120) give 102400 + 10240 * 5120 / 10240 = 107520,
		// that is 105 px.
		return (ys[i] << 10) + (int) ((long) ((ys[i + 1] - ys[i]) << 10) * (xFixed - x0) / w);
	}
}
