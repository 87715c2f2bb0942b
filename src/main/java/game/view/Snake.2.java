package game.view;

import app.screen.BackdropImages;
import app.screen.GameState;
import app.screen.Gfx;
import app.screen.ScreenCanvas;
import game.Camera;
import game.Random;
import game.Rect;
import game.track.Painter;
import game.track.TiledDrawer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class Snake implements Screen {
	ScreenCanvas screen;
	Painter font;
	Painter smallFont;
	Camera camera;
	final byte cursorNone;
	final byte cursorUp;
	final byte cursorDown;
	final byte cursorLeft;
	final byte cursorRight;
	final byte cursorPrev;
	final byte cursorNext;
	final byte dirDown;
	final byte dirLeft;
	final byte dirNone;
	final byte dirUpAlt;
	final byte dirRightAlt;
	Image backdropImage;
	Image imageBar;
	Image imageFrame;
	Image highlightImage;
	Sprite counterSprite;
	Sprite iconSprite;
	Sprite panelSprite;
	Sprite plainSprite;
	Sprite kind3Sprite;
	Sprite kind2Sprite;
	Sprite kind1Sprite;
	Rect[] buttonRects;
	Rect[] itemRects;
	Rect playerBox;
	Rect infoBox;
	Rect focus;
	Rect pickBox;
	Rect[] segments;
	Rect[][] groups;
	Rect[] enemyBounds;
	int mode;
	int subMode;
	int pendingSubState;
	int modeState;
	int nextSubState;
	int blinkPos;
	int selectedItem;
	int focusIndex;
	int baseY;
	int offsetY;
	int scrollPos;
	int hitCount;
	int bottomPadding;
	int activeCount;
	int baseSize;
	int length;
	int headX;
	int headY;
	int defaultType;
	int[] sizes;
	int[] counts;
	int[] enemyScore;
	int[] enemyPhase;
	int[] bulletLife;
	int[] itemX;
	int[] itemKind;
	int hubAX;
	int hubAY;
	int hubBX;
	int hubBY;
	int[] groupLeftX;
	int[] groupLeftY;
	int[] groupRightX;
	int[] groupRightY;
	int[] enemyAge;
	int avatarFrame;
	int doneCount;
	boolean countdownActive;
	boolean[] active;
	boolean[] enemyBoss;
	boolean paused2;
	boolean[] active2;
	boolean growRequested;
	boolean bonusActive;
	boolean[] enemyFrozen;
	boolean blinkOn;
	boolean[] enemyBlinkOn;
	String titleText;
	String labelSound;
	String hintText;
	String labelNext;
	String footerText;
	int centerX2;
	int centerY2;

	/**
	 * The image is centred on the screen. A half-pixel remainder falls to the left or top.
	 */
	public void drawBackdrop(Graphics graphics) {
		graphics.drawImage(backdropImage, (ScreenCanvas.screenWidth >> 1) - (backdropImage.getWidth() >> 1),
				(ScreenCanvas.screenHeight >> 1) - (backdropImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
	}

	public void drawCounters(Graphics graphics) {
		for (int i = 0; i < 6; i++) {
			if (selectedItem >= i) {
				int offsetX = 0;
				// Only the panel at mMorePanelIndex shakes, and only while selectedItem equals
				// focusIndex. Counters with an index above selectedItem are not drawn.
				if (i == Gfx.mMorePanelIndex && selectedItem == focusIndex) {
					offsetX = blinkPos;
				}
				counterSprite.setFrame(i);
				((Layer) counterSprite).setPosition(Gfx.iconRects[i].x + offsetX, Gfx.iconRects[i].y);
				counterSprite.paint(graphics);
			}
		}
	}

	public void drawTitleArea(Graphics graphics) {
		drawItemList(graphics, playerBox);
	}

	public void drawTitleBanner(Graphics graphics) {
		graphics.drawImage(imageBar, (ScreenCanvas.screenWidth >> 1) - (imageBar.getWidth() >> 1),
				scrollPos + bottomPadding, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imageFrame, (ScreenCanvas.screenWidth >> 1) - (imageFrame.getWidth() >> 1),
				scrollPos + imageBar.getHeight() + bottomPadding, Graphics.TOP | Graphics.LEFT);
		// The bar and frame are always drawn. The HUD is drawn only in mode 2 with modeState 1 or
		// 2, and not when modeState is 2 and subMode or nextSubState is 1.
		if ((mode == 2 && modeState == 2 && (subMode == 1 || nextSubState == 1))) {
			return;
		}
		if (mode != 2 || (modeState != 2 && modeState != 1)) {
			return;
		}
		drawHud(graphics, true);
	}

	public void drawLabelButton(Graphics graphics, Rect rect, String label, boolean pressed) {
		int offsetX = 0;
		if (pressed) {
			offsetX = blinkPos;
		}
		// pickBox is replaced on every call, so it holds the rectangle of the last label button
		// drawn.
		pickBox = new Rect(rect.x + offsetX, rect.y, rect.width, rect.height);
		TiledDrawer.frameSpriteBorder(graphics, panelSprite, pickBox);
		int textX = rect.centerX() - (font.stringWidth(label.toCharArray()) >> 1);
		int textY = rect.centerY() - (font.fontHeight() >> 1);
		font.drawString(graphics, label.toCharArray(), textX + offsetX, textY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawIconButton(Graphics graphics, Rect rect, int frame, boolean pressed) {
		int offsetX = 0;
		if (pressed) {
			offsetX = blinkPos;
		}
		graphics.drawImage(highlightImage, rect.x + offsetX, rect.y, Graphics.TOP | Graphics.LEFT);
		iconSprite.setFrame(frame);
		((Layer) iconSprite).setPosition(rect.centerX() - (((Layer) iconSprite).getWidth() >> 1) + offsetX,
				rect.centerY() - (((Layer) iconSprite).getHeight() >> 1));
		iconSprite.paint(graphics);
	}

	public void drawPrimaryButtons(Graphics graphics) {
		if (pendingSubState == 0) {
			drawLabelButton(graphics, buttonRects[0], titleText, true);
		} else {
			drawLabelButton(graphics, buttonRects[0], titleText, false);
		}
		if (pendingSubState == 1) {
			drawIconButton(graphics, buttonRects[1], 0, true);
		} else {
			drawIconButton(graphics, buttonRects[1], 0, false);
		}
		if (pendingSubState == 2) {
			drawIconButton(graphics, buttonRects[2], 6, true);
		} else {
			drawIconButton(graphics, buttonRects[2], 6, false);
		}
		// The results rows appear only when hits is nonzero and laps is positive. The level shown
		// is laps - 1.
		if (GameState.hits == 0) {
			return;
		}
		if (GameState.laps <= 0) {
			return;
		}
		// The line gap is 3/8 of the small font height, at least 1 pixel. Example: height 16 gives
		// 4 + 2 = 6.
		int lineSpace = (smallFont.fontHeight() >> 2) + (smallFont.fontHeight() >> 3);
		if (lineSpace < 1) {
			lineSpace = 1;
		}
		// The three rows, plus four gaps of spacing, end at the bottom of the screen.
		int startY = ScreenCanvas.screenHeight - smallFont.fontHeight() * 3 - (lineSpace << 2);
		String hitsLabel = "";
		String valueLabel = "";
		int unusedCount = 0;
		String hitsText = new StringBuffer().append(labelNext).append(":").toString();
		font.drawString(graphics, hitsText.toCharArray(), ScreenCanvas.screenWidth >> 1,
				startY + smallFont.fontHeight() - font.fontHeight(), Graphics.TOP | Graphics.HCENTER);
		int rowY = startY + (smallFont.fontHeight() + lineSpace);
		String hintLabel = new StringBuffer().append(hintText).append(": ").toString();
		String hitsValue = new StringBuffer().append("#").append(GameState.hits).toString();
		int rowWidth = font.stringWidth(hintLabel.toCharArray()) + smallFont.stringWidth(hitsValue.toCharArray());
		font.drawString(graphics, hintLabel.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (rowWidth >> 1),
				rowY + smallFont.fontHeight() - font.fontHeight() + hitCount, Graphics.TOP | Graphics.LEFT);
		smallFont.drawString(graphics, hitsValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (rowWidth >> 1), rowY,
				Graphics.TOP | Graphics.RIGHT);
		int rowY2 = rowY + (smallFont.fontHeight() + lineSpace);
		String labelValue = new StringBuffer().append(labelSound).append(": ").toString();
		String levelValue = new StringBuffer().append(GameState.laps - 1).append("").toString();
		int rowWidth2 = font.stringWidth(labelValue.toCharArray()) + smallFont.stringWidth(levelValue.toCharArray());
		font.drawString(graphics, labelValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (rowWidth2 >> 1),
				rowY2 + smallFont.fontHeight() - font.fontHeight() + hitCount, Graphics.TOP | Graphics.LEFT);
		smallFont.drawString(graphics, levelValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (rowWidth2 >> 1),
				rowY2, Graphics.TOP | Graphics.RIGHT);
	}

	public void drawFooter(Graphics graphics) {
		int boxWidthBase = infoBox.width;
		int centerX = infoBox.centerX();
		// The footer box width is 3/8 of infoBox width by default. German text gets 15/32 on
		// screens at least 480 wide and 7/16 on narrower ones. Example: width 320 gives 160 - 40 =
		// 120 by default, or 160 - 20 = 140 in German.
		int boxWidth = (boxWidthBase >> 1) - (boxWidthBase >> 3);
		// wider box when the language is German
		if (BackdropImages.language.compareTo("de") == 0) {
			if (ScreenCanvas.screenWidth >= 480) {
				boxWidth = (boxWidthBase >> 1) - (boxWidthBase >> 5);
			} else {
				boxWidth = (boxWidthBase >> 1) - (boxWidthBase >> 4);
			}
		}
		int boxHeight = font.fontHeight() << 1;
		// The box centre sits just above the bottom edge: half the box height, plus 1/8 of it,
		// plus 1 pixel.
		int boxY = ScreenCanvas.screenHeight - (boxHeight >> 1) - (boxHeight >> 3) - 1;
		drawBox(graphics, centerX, boxY, boxWidth, boxHeight);
		font.drawString(graphics, footerText.toCharArray(), centerX, boxY - (font.fontHeight() >> 1),
				Graphics.TOP | Graphics.HCENTER);
		// The clip is reset to the full screen, because drawBox may have narrowed it.
		graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
	}

	public void drawSecondaryButtons(Graphics graphics) {
		if (pendingSubState == 0) {
			drawIconButton(graphics, itemRects[0], 0, true);
		} else {
			drawIconButton(graphics, itemRects[0], 0, false);
		}
		if (pendingSubState == 1) {
			drawIconButton(graphics, itemRects[1], 6, true);
		} else {
			drawIconButton(graphics, itemRects[1], 6, false);
		}
		if (pendingSubState == 2) {
			drawIconButton(graphics, itemRects[2], 9, true);
		} else {
			drawIconButton(graphics, itemRects[2], 9, false);
		}
		drawFooter(graphics);
	}

	public void drawScene(Graphics graphics) {
		drawSparks(graphics);
		drawParticles(graphics);
		drawHubGroups(graphics);
		camera.renderRects(graphics);
		drawAvatar(graphics);
		drawHud(graphics, false);
	}

	public void drawHud(Graphics graphics, boolean leftAligned) {
		int offset = 0;
		if (leftAligned) {
			if ((mode == 2 && modeState == 2)) {
				// In the title banner the HUD row scrolls with the banner. It moves up by how far
				// the content sits below scrollPos, and then down by bottomPadding. Mode 2 with
				// modeState 1 adds one small font height.
				offset = (this.offsetY + this.baseY) - this.scrollPos;
			} else if ((mode == 2 && modeState == 1)) {
				offset = this.offsetY + this.baseY - this.scrollPos + this.smallFont.fontHeight();
			}
			offset -= this.bottomPadding;
		}
		int marginX = 0;
		// The side margin is about 3/32 of the shorter screen side on screens of at least 480x640,
		// and 7/64 on smaller ones. Example: width 240 gives 30 - 3 = 27.
		if ((ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640)) {
			if (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight) {
				marginX = (ScreenCanvas.screenWidth >> 3) - (ScreenCanvas.screenWidth >> 5);
			} else {
				marginX = (ScreenCanvas.screenHeight >> 3) - (ScreenCanvas.screenHeight >> 5);
			}
		} else if (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight) {
			marginX = (ScreenCanvas.screenWidth >> 3) - (ScreenCanvas.screenWidth >> 6);
		} else {
			marginX = (ScreenCanvas.screenHeight >> 3) - (ScreenCanvas.screenHeight >> 6);
		}
		// The labels are drawn with the large font and the values with the small font. The label's
		// y is shifted so both share the small font's baseline row, and extraY adds a
		// size-dependent correction.
		int lineY = smallFont.fontHeight() - (smallFont.fontHeight() >> 2) - offset;
		int extraY = 0;
		if ((ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640)) {
			extraY = (font.fontHeight() >> 3) + 2;
		} else if ((ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480)) {
			extraY = font.fontHeight() >> 2;
		}
		String labelText = new StringBuffer().append(labelSound).append(": ").toString();
		int labelX = marginX;
		font.drawString(graphics, labelText.toCharArray(), labelX, lineY + smallFont.fontHeight()
				- font.fontHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		int valueX = labelX + font.stringWidth(labelText.toCharArray());
		smallFont.drawString(graphics, new StringBuffer().append(this.length - 1).append("").toString().toCharArray(),
				valueX, lineY, Graphics.TOP | Graphics.LEFT);
		String hintLabel = new StringBuffer().append(hintText).append(": ").toString();
		// The hint field is sized for "#0" so its left edge stays fixed. Wider counts extend past
		// the reserved width toward the right margin.
		int hintWidth = font.stringWidth(hintLabel.toCharArray()) + smallFont.stringWidth("#0".toCharArray())
				+ (smallFont.spacing() >> 1);
		int hintX = ScreenCanvas.screenWidth - marginX - hintWidth;
		font.drawString(graphics, hintLabel.toCharArray(), hintX, lineY + smallFont.fontHeight()
				- font.fontHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		// The remaining count shown is never below 1.
		int remaining = this.activeCount - this.doneCount;
		if (remaining < 1) {
			remaining = 1;
		}
		int remainingX = hintX + font.stringWidth(hintLabel.toCharArray());
		smallFont.drawString(graphics, new StringBuffer().append("#").append(remaining).toString().toCharArray(),
				remainingX, lineY, Graphics.TOP | Graphics.LEFT);
	}

	public int paletteColor(int kind, int index) {
		// Negative indices are clamped to 0. Indices above the end of the palette are not checked;
		// callers keep them at 8 or less. Any kind outside 0 to 7 uses palette8.
		if (index < 0) {
			index = 0;
		}
		switch (kind) {
		case 0:
			return Gfx.palette0[index];
		case 1:
			return Gfx.palette1[index];
		case 2:
			return Gfx.palette2[index];
		case 3:
			return Gfx.palette3[index];
		case 4:
			return Gfx.palette4[index];
		case 5:
			return Gfx.palette5[index];
		case 6:
			return Gfx.palette6[index];
		case 7:
			return Gfx.palette7[index];
		default:
			return Gfx.palette8[index];
		}
	}

	public void drawParticles(Graphics graphics) {
		if (this.paused2 && this.countdownActive) {
			return;
		}
		// the palette index bounces between 0 and 8 along the body
		int stepDir = 1;
		int paletteIdx = 0;
		// Walk the palette index forward once per body segment, bouncing between 0 and 8, so the
		// tail ends on the index the head would reach. Example: length 12 gives 11 steps: up to 8,
		// then back to 5, with stepDir now -1.
		for (int s = 1; s < this.length; s++) {
			if (stepDir > 0) {
				if (paletteIdx < 8) {
					paletteIdx++;
				} else {
					paletteIdx--;
					stepDir = -1;
				}
			} else if (paletteIdx > 0) {
				paletteIdx--;
			} else {
				paletteIdx++;
				stepDir = 1;
			}
		}
		// Outline growth for the blinking bonus effect is the shorter screen side divided by 200,
		// at least 1 pixel. Example: a 240x320 screen gives 240/200 = 1.
		int step = ScreenCanvas.screenWidth <= ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 200
				: ScreenCanvas.screenHeight / 200;
		if (step < 1) {
			step = 1;
		}
		// The body is painted tail first with the direction reversed, so the index walks back down
		// and the segment next to the head, index 1, gets palette index 1.
		int dir = -stepDir;
		for (int k = this.length - 1; k >= 1; k--) {
			// Only segments that overlap the screen are filled, but the palette index still
			// advances for skipped segments so the colours stay fixed to their segments.
			if (this.segments[k].x < ScreenCanvas.screenWidth
					&& this.segments[k].right() >= 0) {
				if (this.segments[k].y < ScreenCanvas.screenHeight
						&& this.segments[k].bottom() >= 0) {
					if (this.bonusActive && this.blinkOn) {
						Gfx.fillRect(graphics, paletteColor(this.defaultType, paletteIdx),
								this.segments[k].x - step, this.segments[k].y - step,
								this.segments[k].width + (step << 1), this.segments[k].height + (step << 1));
					} else {
						Gfx.fillRect(graphics, paletteColor(this.defaultType, paletteIdx),
								this.segments[k].x, this.segments[k].y, this.segments[k].width, this.segments[k].height);
					}
				}
			}
			if (dir > 0) {
				if (paletteIdx < 8) {
					paletteIdx++;
				} else {
					paletteIdx--;
					dir = -1;
				}
			} else if (paletteIdx > 0) {
				paletteIdx--;
			} else {
				paletteIdx++;
				dir = 1;
			}
		}
		// The two head squares are a third of baseSize and never smaller than 4 pixels. Example:
		// baseSize 9 gives 3, raised to 4.
		int headSize = this.baseSize / 3;
		if (headSize < 4) {
			headSize = 4;
		}
		Gfx.fillRect(graphics, 0xffffff, this.hubAX - (headSize >> 1),
				this.hubAY - (headSize >> 1), headSize, headSize);
		Gfx.fillRect(graphics, 0xffffff, this.hubBX - (headSize >> 1),
				this.hubBY - (headSize >> 1), headSize, headSize);
		// The head direction is the angle from the centre point to the head, with y passed first.
		// The dots move along it by offset pixels, using cos and sin scaled by 1000.
		double angle = Gfx.angle(this.headY - this.centerY2, this.headX - this.centerX2);
		int offset = (headSize / 3) - 1;
		if (offset < 2) {
			offset = 2;
		}
		// Example: cos 1000 and offset 2 move the dot 2 pixels right of hubAX.
		int dotAX = this.hubAX + ((Gfx.cos(angle) * offset) / 1000);
		int dotAY = this.hubAY + ((Gfx.sin(angle) * offset) / 1000);
		int dotBX = this.hubBX + ((Gfx.cos(angle) * offset) / 1000);
		int dotBY = this.hubBY + ((Gfx.sin(angle) * offset) / 1000);
		int dotSize = headSize - (headSize >> 2) - 1;
		if (dotSize < 3) {
			dotSize = 3;
		}
		int baseSize = this.baseSize;
		// When the head is within baseSize of the centre row or column, the dots are nudged one
		// pixel toward the centre on that axis.
		if (Math.abs(this.headY - this.centerY2) <= baseSize) {
			if (this.headX < this.centerX2) {
				dotAX++;
				dotBX++;
			} else {
				dotAX--;
				dotBX--;
			}
		} else if (Math.abs(this.headX - this.centerX2) <= baseSize) {
			if (this.headY < this.centerY2) {
				dotAY++;
				dotBY++;
			} else {
				dotAY--;
				dotBY--;
			}
		}
		// small per-screen-size corrections of the dot positions
		if ((ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640)) {
			if (((angle > 2.94) || (angle < -2.94))) {
				dotAX -= 2;
				dotBX -= 2;
			} else if ((angle > 1.37 && angle < 1.77)) {
				dotAY++;
				dotBY++;
			} else if ((angle > -1.77 && angle < -1.37)) {
				dotAY -= 2;
				dotBY -= 2;
			} else if ((angle > -0.2 && angle < 0.2)) {
			} else if ((angle > -1.57 && angle < 0)) {
				dotAX++;
				dotBX++;
				dotAY--;
				dotBY--;
			} else if ((angle > -3.14 && angle < -1.57)) {
				dotAX--;
				dotBX--;
				dotAY--;
				dotBY--;
			} else if ((angle > 1.57 && angle < 3.14)) {
				dotAX--;
				dotBX--;
				dotAY++;
				dotBY++;
			}
		} else if ((ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480)) {
		} else if ((ScreenCanvas.screenWidth >= 240 && ScreenCanvas.screenHeight >= 287)) {
			if (angle > -1.52 && angle < -1.46) {
				dotAY--;
				dotBY--;
			} else if (angle > -1.67 && angle < -1.61) {
				dotAY--;
				dotBY--;
			} else if (angle > 1.46 && angle < 1.52) {
				dotAY++;
				dotBY++;
			} else if (angle > 1.61 && angle < 1.67) {
				dotAY++;
				dotBY++;
			}
		} else if (((angle > 2.94) || (angle < -2.94))) {
			dotAX--;
			dotBX--;
		} else if ((angle > 1.37 && angle < 1.77)) {

		} else if ((angle > -1.77 && angle < -1.37)) {
			dotAY--;
			dotBY--;
		}
		Gfx.fillRect(graphics, 0, dotAX - (dotSize >> 1), dotAY - (dotSize >> 1), dotSize, dotSize);
		Gfx.fillRect(graphics, 0, dotBX - (dotSize >> 1), dotBY - (dotSize >> 1), dotSize, dotSize);
	}

	public void drawHubGroups(Graphics graphics) {
		int stepDir = 1;
		int paletteIdx = 0;
		int spareStep = 0;
		int spareSize = 0;
		int spareOffset = 0;
		int spareDir = 1;
		int spareDotSize = 0;
		double spareAngle = 0;
		int spareAX = 0;
		int spareAY = 0;
		int spareBX = 0;
		int spareBY = 0;
		// Each of the four groups is drawn like the player body. An active group whose enemyAge is
		// not positive is skipped.
		for (int g = 0; g < 4; g++) {
			if (this.active2[g]) {
				if (this.enemyAge[g] <= 0) {
					continue;
				}
			}
			int step = ScreenCanvas.screenWidth <= ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 200
					: ScreenCanvas.screenHeight / 200;
			if (step < 1) {
				step = 1;
			}
			// Groups much longer than the player get a thicker blink outline: 1 extra pixel for
			// every 250 extra segments, and only once the excess passes 125.
			int extra = this.counts[g] - this.length;
			if (extra > 0) {
				if (extra > 125) {
					step += extra / 250;
				}
			}
			int dirA = 1;
			int palA = 0;
			// This uses the same bouncing palette walk as drawParticles, over counts[g] segments.
			// Each group therefore starts from index 0 and needs at least 2 segments for
			// groups[g][1].
			for (int n = 1; n < this.counts[g]; n++) {
				if (dirA > 0) {
					if (palA < 8) {
						palA++;
					} else {
						palA--;
						dirA = -1;
					}
				} else if (palA > 0) {
					palA--;
				} else {
					palA++;
					dirA = 1;
				}
			}
			int dirB = -dirA;
			for (int m = this.counts[g] - 1; m >= 1; m--) {
				// Here the on-screen test includes the edge pixel (<=), unlike the player body
				// test, which uses <.
				if (this.groups[g][m].x <= ScreenCanvas.screenWidth
						&& this.groups[g][m].right() >= 0) {
					if (this.groups[g][m].y <= ScreenCanvas.screenHeight
							&& this.groups[g][m].bottom() >= 0) {
						if (this.enemyFrozen[g] && this.enemyBlinkOn[g]) {
							Gfx.fillRect(graphics, paletteColor(this.bulletLife[g], palA),
									this.groups[g][m].x - step, this.groups[g][m].y - step,
									this.groups[g][m].width + (step << 1), this.groups[g][m].height + (step << 1));
						} else {
							Gfx.fillRect(graphics, paletteColor(this.bulletLife[g], palA),
									this.groups[g][m].x, this.groups[g][m].y, this.groups[g][m].width,
									this.groups[g][m].height);
						}
					}
				}
				if (dirB > 0) {
					if (palA < 8) {
						palA++;
					} else {
						palA--;
						dirB = -1;
					}
				} else if (palA > 0) {
					palA--;
				} else {
					palA++;
					dirB = 1;
				}
			}
			// The head dots are drawn only when segment 1 is visible, since segment 1 sits next to
			// the head.
			if (this.groups[g][1].x <= ScreenCanvas.screenWidth
					&& this.groups[g][1].right() >= 0) {
				if (this.groups[g][1].y <= ScreenCanvas.screenHeight
						&& this.groups[g][1].bottom() >= 0) {
					int segSize = this.sizes[g] / 3;
					if (segSize < 4) {
						segSize = 4;
					}
					Gfx.fillRect(graphics, 0xffffff, this.groupLeftX[g] - (segSize >> 1),
							this.groupLeftY[g] - (segSize >> 1), segSize, segSize);
					Gfx.fillRect(graphics, 0xffffff, this.groupRightX[g] - (segSize >> 1),
							this.groupRightY[g] - (segSize >> 1), segSize, segSize);
					// enemyPhase and enemyScore act as the head y and x of this group when the
					// angle is measured from the centre.
					double gAngle = Gfx.angle(this.enemyPhase[g] - this.centerY2,
							this.enemyScore[g] - this.centerX2);
					int gOffset = (segSize / 3) - 1;
					if (gOffset < 2) {
						gOffset = 2;
					}
					int gAX = this.groupLeftX[g] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gAY = this.groupLeftY[g] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int gBX = this.groupRightX[g] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gBY = this.groupRightY[g] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int gSize = segSize - (segSize >> 2) - 1;
					if (gSize < 3) {
						gSize = 3;
					}
					// The nudge threshold comes from the player's baseSize, not from sizes[g].
					int baseSize = this.baseSize;
					if (Math.abs(this.enemyPhase[g] - this.centerY2) <= baseSize) {
						if (this.enemyScore[g] < this.centerX2) {
							gAX++;
							gBX++;
						} else {
							gAX--;
							gBX--;
						}
					} else if (Math.abs(this.enemyScore[g] - this.centerX2) <= baseSize) {
						if (this.enemyPhase[g] < this.centerY2) {
							gAY++;
							gBY++;
						} else {
							gAY--;
							gBY--;
						}
					}
					// small per-screen-size corrections of the dot positions
					if ((ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480)) {
					} else if ((ScreenCanvas.screenWidth >= 240 && ScreenCanvas.screenHeight >= 287)) {
						if (gAngle > -0.2 && gAngle < 0.2) {
							gAX++;
							gBX++;
						} else if (gAngle > 1.37 && gAngle < 1.77) {
							gAY++;
							gBY++;
						} else if (gAngle >= 0.2 && gAngle <= 1.37) {
							gAX++;
							gBX++;
							gAY++;
							gBY++;
						}
					} else if (((gAngle > 2.94) || (gAngle < -2.94))) {
						gAX--;
						gBX--;
					} else if ((gAngle > 1.37 && gAngle < 1.77)) {

					} else if ((gAngle > -1.77 && gAngle < -1.37)) {
						gAY--;
						gBY--;
					}
					Gfx.fillRect(graphics, 0, gAX - (gSize >> 1), gAY - (gSize >> 1), gSize, gSize);
					Gfx.fillRect(graphics, 0, gBX - (gSize >> 1), gBY - (gSize >> 1), gSize, gSize);
				}
			}
		}
	}

	public void drawSparks(Graphics graphics) {
		int offsetX = 0;
		int offsetY = 0;
		int speed = ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 240
				: ScreenCanvas.screenHeight / 240;
		if (speed < 1) {
			speed = 1;
		}
		int spare = 0;
		// The loop covers all 350 slots. The active, enemyBounds, enemyBoss, itemX and itemKind
		// arrays must each hold at least 350 entries.
		for (int k = 0; k < 350; k++) {
			if (this.active[k] && this.enemyBounds[k].x <= ScreenCanvas.screenWidth
					&& this.enemyBounds[k].right() >= 0) {
				if (this.enemyBounds[k].y <= ScreenCanvas.screenHeight
						&& this.enemyBounds[k].bottom() >= 0) {
					// The shake offset persists across loop iterations, but each branch resets the
					// axes it does not set, so no offset is carried over to the next sprite.
					if (this.enemyBoss[k]) {
						// random shake: none, horizontal, vertical or both
						int choice = Random.nextInt(4);
						if (choice == 0) {
							if (offsetX != 0) {
								offsetX = 0;
							}
							if (offsetY != 0) {
								offsetY = 0;
							}
						} else if (choice == 1) {
							offsetX = (Random.nextInt(2) == 0 ? 1 : -1) * speed;
							if (offsetY != 0) {
								offsetY = 0;
							}
						} else if (choice == 2) {
							offsetY = (Random.nextInt(2) == 0 ? 1 : -1) * speed;
							if (offsetX != 0) {
								offsetX = 0;
							}
						} else {
							offsetX = (Random.nextInt(2) == 0 ? 1 : -1) * speed;
							offsetY = (Random.nextInt(2) == 0 ? 1 : -1) * speed;
						}
					} else {
						if (offsetX != 0) {
							offsetX = 0;
						}
						if (offsetY != 0) {
							offsetY = 0;
						}
					}
					// itemX chooses the sprite sheet: 1, 2 or 3 for the kind sprites, anything
					// else for plainSprite. itemKind chooses the frame within it.
					if (this.itemX[k] == 1) {
						this.kind1Sprite.setFrame(this.itemKind[k]);
						((Layer) this.kind1Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind1Sprite.paint(graphics);
					} else if (this.itemX[k] == 2) {
						this.kind2Sprite.setFrame(this.itemKind[k]);
						((Layer) this.kind2Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind2Sprite.paint(graphics);
					} else if (this.itemX[k] == 3) {
						this.kind3Sprite.setFrame(this.itemKind[k]);
						((Layer) this.kind3Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind3Sprite.paint(graphics);
					} else {
						this.plainSprite.setFrame(this.itemKind[k]);
						((Layer) this.plainSprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.plainSprite.paint(graphics);
					}
				}
			}
		}
	}

	public void drawAvatar(Graphics graphics) {
		if (!this.growRequested) {
			return;
		}
		this.plainSprite.setFrame(this.avatarFrame);
		((Layer) this.plainSprite).setPosition(this.focus.x, this.focus.y);
		this.plainSprite.paint(graphics);
	}

}
