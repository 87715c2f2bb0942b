/*
 * Checks that Rect treats a shared edge as no overlap and cuts a real overlap down to the common
 * area.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RectTest {
	@Test
	public void rectanglesThatOnlyTouchDoNotMeetAndAnOverlapIsCut() {
		Rect r = new Rect(0, 0, 10, 10);
		assertFalse(r.intersects(new Rect(10, 0, 5, 5)));
		assertNull(r.intersect(new Rect(0, 10, 5, 5)));
		// x runs from max(0, 6) = 6 to min(10, 16) = 10, and y from max(0, -4) = 0 to min(10, 4) =
		// 4, which gives a 4 x 4 rect.
		Rect overlap = r.intersect(new Rect(6, -4, 10, 8));
		assertEquals(6, overlap.x);
		assertEquals(0, overlap.y);
		assertEquals(4, overlap.width);
		assertEquals(4, overlap.height);
	}
}
