package unnamed;

/**
 * A point, with a pool for short-lived ones: every obtain is matched by one release, in reverse
 * order.
 */
public final class Point {

	/**
	 * At most 32 points may be out at once.
	 */
	private static final Point[] pool = new Point[32];
	private static int used;

	public int x, y;

	public Point() {
	}

	public Point(int x, int y) {
		set(x, y);
	}

	public static Point obtain() {
		if (pool[used] == null) {
			pool[used] = new Point();
		}
		Point p = pool[used++];
		// A pooled point comes back as (0, 0), whatever its last user left in it.
		p.set(0, 0);
		return p;
	}

	public static Point obtain(Point from) {
		Point p = obtain();
		p.set(from.x, from.y);
		return p;
	}

	public static void release() {
		// Gives back the point obtained last. The caller must not use it afterwards.
		used--;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void shiftRight(int bits) {
		x >>= bits;
		y >>= bits;
	}

	public boolean isSamePosition(Point p) {
		return x == p.x && y == p.y;
	}

	/**
	 * Moves by the given share (in 1024ths) of the way to the target.
	 */
	public void moveToward(Point target, int share) {
		// The product is taken before the shift: a share of 512 moves from x 0 toward 100 to 50.
		x += (target.x - x) * share >> 10;
		y += (target.y - y) * share >> 10;
	}
}
