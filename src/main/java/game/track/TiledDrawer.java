package game.track;

import game.Rect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Helpers for filling rectangles with tiled sprites and images.
 */
public class TiledDrawer {

	/**
	 * Horizontal tiling, works with transparency
	 *
	 * @param g the Graphics rendering device to use
	 * @param sprite the sprite sheet sprite to use as tiles and sides
	 * @param rec the target rectangle to fill
	 */
	public static void tileSpriteHorizontal(Graphics g, Sprite sprite, Rect rec) {
		// Frame 1 is the repeating middle tile; frames 0 and 2 are the left and right end caps,
		// all the same width as the sheet's frame width.
		int tileW = sprite.getWidth(); //tile width
		sprite.setFrame(1); //use middle tiles for tiling
		int minX = rec.x + sprite.getWidth(); //left edge + side width
		// For a 100-wide rect with 16-wide frames, the middle runs from x+16 to x+84, leaving 68
		// pixels for tiles.
		int maxX = rec.right() - sprite.getWidth();//right edge - side width
		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight());
		//use intersection so as not to draw off-screen
		Rect tileClip = clip.intersect(new Rect(minX, rec.y,
				maxX - minX, sprite.getHeight()));
		//if there is no intersection, draw no middle tiles; the end caps are still drawn
		if (tileClip != null) {
			//only use middle section to push the tiles out,
			//call setClip on the middle clip rectangle
			g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
			//Split into mid and sides


			//mid section :
			//Draw middle section tiles
			for (int x = minX; x < maxX; x += tileW) {
				// The last tile may run past maxX; the clip set above cuts it off so it never paints
				// over the right cap.
				sprite.setPosition(x, rec.y);
				sprite.paint(g);
			}
		}


		//Reset clip for the side drawings
		g.setClip(clip.x, clip.y, clip.width, clip.height);

		//left side:
		//Set left side tile
		sprite.setFrame(0);
		// Caps are drawn after the middle with the caller's clip restored, so they sit on top of
		// any tile overlap.
		sprite.setPosition(rec.x, rec.y);
		sprite.paint(g);

		//right side:
		//Set right side tile
		sprite.setFrame(2);
		sprite.setPosition(rec.right() - sprite.getWidth(), rec.y);
		sprite.paint(g);

		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 *
	 * Vertical tiling, works with transparency
	 *
	 * @param g the Graphics rendering device to use
	 * @param sprite the sprite sheet sprite to use as tiles and sides
	 * @param rec the target rectangle to fill
	 */
	public static void tileSpriteVertical(Graphics g, Sprite sprite, Rect rec) {
		// Same layout as the horizontal version turned on its side: frame 0 is the top cap, 1 the
		// repeating tile, 2 the bottom cap.
		int tileH = sprite.getHeight(); //tile height
		sprite.setFrame(1);
		//top edge + side height
		int minY = rec.y + sprite.getHeight();
		//bottom edge - side height
		int maxY = rec.bottom() - sprite.getHeight();
		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		//use intersection so as not to draw off-screen
		Rect tileClip = clip.intersect(new Rect(rec.x, minY,
				sprite.getWidth(), maxY - minY));
		//if there is no intersection, draw no middle tiles; as in the horizontal case, the caps are
		//still drawn
		if (tileClip != null) {
			//only use middle section to push the tiles out,
			//call clip on the middle clip rectangle
			g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
			//Split into mid and sides
			//Draw middle section tiles
			for (int y = minY; y < maxY; y += tileH) {
				// Tiles past maxY are cut by the middle clip so they do not cover the bottom cap.
				sprite.setPosition(rec.x, y);
				sprite.paint(g);
			}
		}
		//Reset clip for the side drawings
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		//top side:
		//Set top side tile
		sprite.setFrame(0);
		sprite.setPosition(rec.x, rec.y);
		sprite.paint(g);

		//bottom side:
		//Set bottom side tile
		sprite.setFrame(2);
		sprite.setPosition(rec.x, rec.bottom() - sprite.getHeight());
		sprite.paint(g);
		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Tiles an image horizontally across a rectangle
	 *
	 * @param g the Graphics rendering device to use
	 * @param image the image to tile
	 * @param rec the target rectangle to fill
	 */
	public static void tileImageHorizontal(Graphics g, Image image, Rect rec) {
		//tile width
		int w = image.getWidth();
		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		//use intersection so as not to draw off-screen
		Rect tileClip = clip.intersect(rec);
		//if there is no intersection, return without drawing anything
		if (tileClip == null) {
			// The caller's clip is left untouched on this early return.
			return;
		}
		//only use parameter rectangle
		g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);

		//Draw middle section tiles
		for (int x = rec.x, maxX = tileClip.right(); x < maxX; x += w) {
			//make sure only tiles that end within clip are drawn
			if (x + w >= tileClip.x) {
				// Tiles start at rec.x, not the clip, so the pattern stays anchored to the rect
				// while scrolling; for rec.x=0, w=32 and clip x=70, tiles at 0 and 32 are skipped
				// and drawing starts at 64.
				g.drawImage(image, x, tileClip.y, Graphics.TOP | Graphics.LEFT);
			}
		}

		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Tiles an image vertically across a rectangle
	 *
	 * @param g the Graphics rendering device to use
	 * @param image the image to tile
	 * @param rec the target rectangle to fill
	 */
	public static void tileImageVertical(Graphics g, Image image, Rect rec) {
		//tile height
		int tileH = image.getHeight();
		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		//use intersection so as not to draw off-screen
		Rect tileClip = clip.intersect(rec);
		//if there is no intersection, return without drawing anything
		if (tileClip == null) {
			return;
		}
		//only use parameter rectangle
		g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
		//Draw tiles
		for (int y = rec.y, maxY = tileClip.bottom(); y < maxY; y += tileH) {
			// As in the horizontal version, tiles start at the rect's top, so the pattern stays
			// anchored to the rect when it is partly clipped from above.
			g.drawImage(image, tileClip.x, y, Graphics.LEFT | Graphics.TOP);
		}
		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Draw a border around the perimeter of a rectangle and fill its inside
	 *
	 * @param g the Graphics rendering device to use
	 * @param sprite the sprite sheet sprite to use as tiles and sides
	 * @param rec the target rectangle to fill
	 */
	public static void frameSpriteBorder(Graphics g, Sprite sprite, Rect rec) {
		// The sheet is a 3x3 grid read row by row: 0,1,2 top; 3,4,5 middle; 6,7,8 bottom, each
		// tileW by tileH.
		int tileW = sprite.getWidth();
		int tileH = sprite.getHeight();
		int minX = rec.x + tileW;
		int minY = rec.y + tileH;
		int maxX = rec.right() - tileW;
		int maxY = rec.bottom() - tileH;

		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		//***ooo TOP RECTANGLE ooo****
		//use intersection so as not to draw off-screen
		Rect area = new Rect(minX, rec.y, rec.width - 2 * tileW, rec.height);
		// This strip spans the full height so one clip covers both the top and bottom edge rows
		// while keeping them out of the corners.
		Rect tileClip = clip.intersect(area);
		//if there is no intersection, skip the top and bottom edges; the sides, corners and middle
		//may still be in the clip
		if (tileClip != null) {
			//only use middle section to push the tiles out,
			//Top and bot overlap. So clip must delimit them
			g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
			// The last edge tile may extend past maxX; the clip stops it reaching the right-hand
			// corners.
			for (int x = minX; x < maxX; x += tileW) {
				////---------TOP
				sprite.setFrame(1);
				sprite.setPosition(x, rec.y);
				sprite.paint(g);

				////---------BOTTOM
				sprite.setFrame(7);
				// Bottom edge tiles sit at maxY, which equals rec.bottom() minus one tile height.
				sprite.setPosition(x, maxY);
				sprite.paint(g);
			}
		}
		//***ooo LEFT AND RIGHT RECTANGLE ooo****
		//use intersection so as not to draw off-screen
		area.x = rec.x;
		area.y = minY;
		area.width = rec.width;
		area.height = rec.height - 2 * tileH;
		tileClip = clip.intersect(area);
		//if there is no intersection, skip the side edges; the corners are still drawn
		if (tileClip != null) {
			g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
			// Left tiles use rec.x and right tiles maxX, which is rec.right() minus one tile width.
			for (int y = minY; y < maxY; y += tileH) {
				////---------LEFT
				sprite.setFrame(3);
				sprite.setPosition(rec.x, y);
				sprite.paint(g);

				////---------RIGHT
				sprite.setFrame(5);
				sprite.setPosition(maxX, y);
				sprite.paint(g);
			}
		}

		//Reset clip for the side drawings
		g.setClip(clip.x, clip.y, clip.width, clip.height);

		//***ooo CORNER SIDES ooo****
		//up-left:
		sprite.setFrame(0);
		// Corners are drawn with the caller's clip so they are never cut by the edge clips.
		sprite.setPosition(rec.x, rec.y);
		sprite.paint(g);

		//up-right:
		sprite.setFrame(2);
		sprite.setPosition(rec.right() - tileW, rec.y);
		sprite.paint(g);

		//bot-left
		sprite.setFrame(6);
		sprite.setPosition(rec.x, rec.bottom() - tileH);
		sprite.paint(g);
		//bot-right:
		sprite.setFrame(8);
		sprite.setPosition(rec.right() - tileW, rec.bottom() - tileH);
		sprite.paint(g);


		//***ooo MID RECTANGLE ooo****
		area.x = rec.x + tileW;
		area.y = rec.y + tileH;
		area.width = rec.width - 2 * tileW;
		area.height = rec.height - 2 * tileH;
		tileClip = clip.intersect(area);
		//if there is no intersection, return without drawing anything
		if (tileClip == null) {
			// Returning here leaves the caller's clip in place since it was just restored above.
			return;
		}
		g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);
		for (int x = rec.x + tileW; x < maxX; x += tileW) {
			for (int y = rec.y + tileH; y < maxY; y += tileH) {
				////---------MIDDLE
				sprite.setFrame(4);
				sprite.setPosition(x, y);
				sprite.paint(g);
			}
		}

		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Horizontal and vertical fills for all tiles that compose it
	 * to any size beyond 1 tile
	 *
	 * @param g the Graphics rendering device to use
	 * @param image the image to tile
	 * @param rec the target rectangle to fill
	 */
	public static void tileImageFill(Graphics g, Image image, Rect rec) {
		//tile size
		int tileW = image.getWidth();
		// Both dimensions are stepped separately, so non-square images tile correctly.
		int tileH = image.getHeight();
		//save original clipping area
		Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		//use intersection so as not to draw off-screen
		Rect tileClip = clip.intersect(rec);
		//if there is no intersection, return without drawing anything
		if (tileClip == null) {
			return;
		}
		//only use parameter rectangle
		g.setClip(tileClip.x, tileClip.y, tileClip.width, tileClip.height);

		//Draw tiles
		for (int y = rec.y, maxY = tileClip.bottom(); y < maxY; y += tileH) {
			// Rows and columns start at rec.x and rec.y, keeping the pattern anchored to the rect
			// rather than the clip.
			for (int x = rec.x, maxX = tileClip.right(); x < maxX; x += tileW) {
				//make sure only tiles that end within clip are drawn
				if (x + tileW >= tileClip.x
						&& y + tileH >= tileClip.y) {
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		//Reset clip to original region
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

}
