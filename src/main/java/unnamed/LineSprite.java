/*
 * Draws a layer as a chain of frames, each stored as 3 bytes: a paletteId table slot, a point
 * index and a direction. loadFrames reads the frame table the layer refers to. paintFrames walks a
 * range of frames, reports each one to the listener, then paints it. A frame is drawn as a rotated
 * image, or as a line in lineColor when the table gives a negative image.
 */
package unnamed;

public final class LineSprite extends Layer {

	private int paletteId;

	private int lineColor = 0xFFFFFFFF;

	public int frameCount;

	private byte[] frameData;
	
	public LineSprite(int flags, int spriteId, int paletteId, int groupId) {
		super(136, spriteId, groupId);
		loadFrames(paletteId);
	}
	
	private void loadFrames(int paletteId) {
		this.paletteId = paletteId;

		// get(4) yields the id of the frame table, and the table's size becomes frameCount.
		final int frameTable = get(4);
		frameCount = Resources.getSize(frameTable);
		frameData = Resources.loadData(frameTable);
	}

	public final void paintFrames(Painter g, Rect fov, int fromIndex, int toIndex) {
		if (visible) {
			// A null fov always paints; otherwise the layer paints only when its bounds, clipped
			// to the painter, meet fov.
			boolean doPaint = (fov == null);
			if (!doPaint) {
				Rect b = Rect.obtain();
				getBounds(b);
				b.intersect(g.getClip());
				doPaint = fov.intersects(b);
				Rect.recycle();
			}

			if (doPaint) {
				Point point = Point.obtain();
				getPosition(point);

				final byte[] data = frameData;
				// Frames take 3 bytes each, so frame i starts at byte 3*i; bytes are signed, so
				// each field is read in -128..127.
				int pos = fromIndex * 3;

				final Point path = Point.obtain();
				for (int i = fromIndex; i < toIndex; i++) {
					final int image = Resources.getValue(paletteId, data[pos + 0]);
					final int direction = data[pos + 2];

					getPoint(data[pos + 1], point);
					getDirection(direction, path);

					// The listener receives the point before the shift below.
					if (listener != null) {
						listener.onPointerEvent(this, i, point, path);
					}

					point.shiftRight(10);
					paintSegment(g, image, point, path, direction);
					pos += 3;
				}
				g.flushLines();
				
				Point.release();
				Point.release();
			}
		}
	}

	private void paintSegment(Painter g, int image, Point p, Point path, int direction) {
		final Point a = Point.obtain();
		final Point b = Point.obtain();

		final int[] pts = segmentTable;
		final int base = direction * 6;
		
		final int
		  offA = pts[base + 0]
		, offB = pts[base + 1]
		;
		
		getPoint(offA, a);
		getPoint(offB, b);

		if (image >= 0) {
			final int angle = Trig.angle(path.x, path.y);
			// Negative angles wrap by 1024 and are then scaled to a frame: angle -256 becomes 768,
			// and with 8 frames 768*8 >> 10 = 6.
			final int frame = ((angle < 0 ? angle + 1024 : angle) 
				* Resources.getFrameCount(image)) >> 10;
			// A nonzero direction draws at the midpoint of the segment ends: a.x 0 and b.x 4096
			// give 2048, which shifts down to 2.
			if (direction != 0) { 
				a.x += ((b.x - a.x) / 2);
				a.y += ((b.y - a.y) / 2);
				a.x >>= 10;
				a.y >>= 10;
				g.drawRotated(image, a.x, a.y, frame);
			} else {
				g.drawRotated(image, p.x, p.y, frame);	
			}
		} else {
			g.setColor(lineColor);
			g.drawLine(a.x >> 10, a.y >> 10, b.x >> 10, b.y >> 10);
		}

		Point.release();
		Point.release();
	}

}
