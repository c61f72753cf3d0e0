package unnamed;

/**
 * A corner of a drawn triangle, in 1/1024 pixels.
 */
public final class Vertex {
	public int x, y;

	/**
	 * Starts at (0, 0).
	 */
	public Vertex() {
	}

	public Vertex(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
