package game;

/**
 * A mutable rectangle. It covers the half-open ranges [x, right()) and [y, bottom()).
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	public int centerX() {
		// Integer halving rounds down: x 0 and width 5 give 2.
		return x + width / 2;
	}

	public int centerY() {
		return y + height / 2;
	}

	public boolean intersects(Rect r) {
		// The comparisons are strict, because the ranges are half-open: rectangles that only share
		// an edge don't intersect.
		return x < r.right() && r.x < right() && y < r.bottom() && r.y < bottom();
	}

	/**
	 * @return the overlap of the two rectangles, or null where they don't meet
	 */
	public Rect intersect(Rect r) {
		if (!intersects(r)) {
			return null;
		}
		int left = Math.max(x, r.x);
		int top = Math.max(y, r.y);
		return new Rect(left, top, Math.min(right(), r.right()) - left, Math.min(bottom(), r.bottom()) - top);
	}
}
