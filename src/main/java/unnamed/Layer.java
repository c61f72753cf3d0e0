package unnamed;

/**
 * A sprite made of points (in 1/1024 pixels, relative to its position) joined by segments. Its
 * row in the sprite table gives: 0 the number of points, 1 the segment table (one row a segment:
 * its two points, then its rest length in pixels), 4 the frame data that LineSprite paints.
 */
public class Layer {

	public boolean visible = true;
	public LayerListener listener;
	/** 6 ints a segment: its two points, its rest length, and three spare. */
	public int[] segmentTable;

	private final int tableId;
	private final int spriteId;
	private final int[] points;

	public Layer(int tableId, int spriteId, int groupId) {
		this.tableId = tableId;
		this.spriteId = spriteId;
		// Two ints a point, x then y, all 0 until set.
		points = new int[get(0) * 2];
		int segments = get(1);
		int rows = Resources.getSize(segments);
		// Only the first three cells of each row are copied, so columns 3 to 5 start at 0.
		segmentTable = new int[rows * 6];
		for (int i = 0; i < rows; i++) {
			for (int c = 0; c < 3; c++) {
				segmentTable[i * 6 + c] = Resources.getCell(segments, i, c);
			}
		}
	}

	public final int get(int column) {
		return Resources.getCell(tableId, spriteId, column);
	}

	public final int getPointCount() {
		return points.length >> 1;
	}

	/**
	 * A layer's points are on the screen as they are: its position is the origin.
	 */
	public final void getPosition(Point p) {
		p.set(0, 0);
	}

	public final void setPoint(int index, int x, int y) {
		points[index * 2] = x;
		points[index * 2 + 1] = y;
	}

	/**
	 * The point on the screen, in 1/1024 pixels.
	 */
	public final void getPoint(int index, Point p) {
		p.set(points[index * 2], points[index * 2 + 1]);
	}

	/**
	 * The vector of a segment, from its first point to its second.
	 */
	public final void getDirection(int segment, Point p) {
		// A point index times 2 gives its x slot, and y follows it.
		int a = segmentTable[segment * 6] * 2;
		int b = segmentTable[segment * 6 + 1] * 2;
		p.set(points[b] - points[a], points[b + 1] - points[a + 1]);
	}

	/**
	 * The box of all points, in pixels.
	 */
	public final void getBounds(Rect r) {
		// The box starts inverted (left and top at MAX_VALUE, right and bottom at MIN_VALUE), so
		// the first point sets it. With no points it stays empty.
		r.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		r.right = r.bottom = Integer.MIN_VALUE;
		for (int i = 0; i < points.length; i += 2) {
			// Shifting by 10 rounds down to whole pixels, negative ones too. The +1 below makes
			// right and bottom exclusive: x 2560 gives left 2 and right 3.
			int x = points[i] >> 10;
			int y = points[i + 1] >> 10;
			r.left = Math.min(r.left, x);
			r.top = Math.min(r.top, y);
			r.right = Math.max(r.right, x + 1);
			r.bottom = Math.max(r.bottom, y + 1);
		}
	}
}
