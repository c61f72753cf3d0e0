package unnamed;

/**
 * A rectangle by its edges (right and bottom exclusive), with a pool for short-lived ones:
 * every obtain is matched by one recycle, in reverse order.
 */
public final class Rect {

	/**
	 * At most 32 rectangles may be out at once.
	 */
	private static final Rect[] pool = new Rect[32];
	private static int used;

	public int left, top, right, bottom;

	public static Rect obtain() {
		if (pool[used] == null) {
			pool[used] = new Rect();
		}
		Rect r = pool[used++];
		// A pooled rectangle comes back cleared to all zeros.
		r.clear();
		return r;
	}

	public static Rect obtain(Rect from) {
		Rect r = obtain();
		r.setTo(from);
		return r;
	}

	public static void recycle() {
		used--;
	}

	public void set(int x, int y, int width, int height) {
		left = x;
		top = y;
		// Width and height become exclusive edges: set(10, 20, 5, 5) gives right 15 and bottom 25.
		right = x + width;
		bottom = y + height;
	}

	public void setTo(Rect r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}

	public void clear() {
		left = top = right = bottom = 0;
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getCenterX() {
		// The centre rounds down: left 0 and right 5 give 2.
		return (left + right) >> 1;
	}

	public int getCenterY() {
		return (top + bottom) >> 1;
	}

	public void setCenter(int x, int y) {
		move(x - getCenterX(), y - getCenterY());
	}

	public boolean isEmpty() {
		// A rectangle with zero or negative width or height is empty.
		return right <= left || bottom <= top;
	}

	public void move(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public void offsetBy(Point p) {
		move(p.x, p.y);
	}

	/**
	 * Moves the edges inward by the given amounts; negative amounts grow the rectangle.
	 */
	public void inset(int l, int t, int r, int b) {
		left += l;
		top += t;
		right -= r;
		bottom -= b;
	}

	public boolean intersects(Rect r) {
		// Edges that only touch do not count, since right and bottom are exclusive.
		return left < r.right && r.left < right && top < r.bottom && r.top < bottom;
	}

	public boolean contains(Rect r) {
		return r.left >= left && r.right <= right && r.top >= top && r.bottom <= bottom;
	}

	/**
	 * Rectangles that do not overlap leave an inverted result; check isEmpty after.
	 */
	public void intersect(Rect r) {
		left = Math.max(left, r.left);
		top = Math.max(top, r.top);
		right = Math.min(right, r.right);
		bottom = Math.min(bottom, r.bottom);
	}

	/**
	 * A cleared rectangle still counts as a box at (0, 0), so union from a freshly obtained one
	 * always takes in the origin.
	 */
	public void union(Rect r) {
		left = Math.min(left, r.left);
		top = Math.min(top, r.top);
		right = Math.max(right, r.right);
		bottom = Math.max(bottom, r.bottom);
	}

	/**
	 * Sets p to the point of this rectangle that the anchor names (Graphics anchor bits:
	 * 1 hcenter, 4 left, 8 right, 2 vcenter, 16 top, 32 bottom); an axis without a bit keeps p.
	 */
	public void anchorPoint(Point p, int anchor) {
		// When several bits are set, left wins over right and right over centre; likewise top,
		// bottom, centre.
		if ((anchor & 4) != 0) {
			p.x = left;
		} else if ((anchor & 8) != 0) {
			p.x = right;
		} else if ((anchor & 1) != 0) {
			p.x = getCenterX();
		}
		if ((anchor & 16) != 0) {
			p.y = top;
		} else if ((anchor & 32) != 0) {
			p.y = bottom;
		} else if ((anchor & 2) != 0) {
			p.y = getCenterY();
		}
	}

	/**
	 * Places r inside this rectangle by the anchor (left and top where an axis has no bit).
	 */
	public void align(Rect r, int anchor) {
		int x = left;
		int y = top;
		if ((anchor & 8) != 0) {
			x = right - r.getWidth();
		} else if ((anchor & 1) != 0) {
			x = getCenterX() - (r.getWidth() >> 1);
		}
		if ((anchor & 32) != 0) {
			y = bottom - r.getHeight();
		} else if ((anchor & 2) != 0) {
			y = getCenterY() - (r.getHeight() >> 1);
		}
		// Moves r and keeps its size. In a box 100 wide, hcenter puts r of width 20 at left + 40.
		r.move(x - r.left, y - r.top);
	}
}
