package game.view;

import app.screen.Config;
import app.screen.GameState;
import app.screen.Gfx;
import app.screen.ScreenCanvas;
import app.screen.SoundId;
import game.KeyInput;
import game.track.Painter;
import game.Rect;
import gfx.BitmapFont;
import game.track.TiledDrawer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import text.TextLines;

public class Snake implements Screen {
    ScreenCanvas screen;
    BitmapFont font;
    BitmapFont smallFont;
    Painter painter;
    final byte fixedByte1;
    final byte fixedByte2;
    final byte fixedByte3;
    final byte fixedByte4;
    final byte fixedByte5;
    final byte fixedByte6;
    final byte fixedByte7;
    final byte fixedByte8;
    final byte fixedByte9;
    final byte fixedByte10;
    final byte fixedByte11;
    final byte fixedByte12;
    final byte fixedByte13;
    final byte fixedByte14;
    final byte fixedByte15;
    final byte fixedByte16;
    final byte fixedByte17;
    final byte fixedByte18;
    final byte fixedByte19;
    final int fixedInt1;
    final int fixedInt2;
    final int fixedInt3;
    private int dialogTimer;
    Image backdropImage;
    Image highlightImage;
    Sprite counterSprite;
    Sprite iconSprite;
    Sprite frameSprite;
    Sprite arrowSprite;
    Sprite plainSprite;
    Sprite highlightFrameSprite;
    TextLines textLines;
    Rect[] arrowRects;
    Rect playerBox;
    Rect infoBox;
    Rect soundButtonRect;
    Rect focus;
    Rect frameBox;
    Rect[] segments;
    Rect[][] rivalSegments;
    Rect[] itemRects;
    Rect markerBox;
    int mode;
    int subMode;
    int pendingSubState;
    int optionCursor;
    int bestLength;
    int level;
    int rank;
    int scrollOffset;
    int scrollMax;
    int lineCount;
    int blinkPos;
    int menuAnimPos;
    int menuAnimEnd;
    int panelAnimEnd;
    int panelAnimPos;
    int listTop;
    int listHeight;
    int stage;
    int middleGap;
    int textPadding;
    int bottomMargin;
    int cooldown;
    int worldWidth;
    int worldHeight;
    int segmentSize;
    int segmentCount;
    int growthTotal;
    int[] rivalSegmentSize;
    int[] rivalSegmentCount;
    int[] rivalGrowth;
    int itemCount;
    int viewWidth;
    int viewHeight;
    int marginX;
    int marginY;
    int[] itemGrowth;
    int trailLen;
    int avatarFrame;
    int bonusTimer;
    int blinkTimer;
    boolean paused;
    boolean dirty;
    boolean isDemo;
    boolean showNotice;
    boolean countdownActive;
    boolean[] itemActive;
    boolean[] itemEaten;
    boolean[] itemMarked;
    boolean frozen;
    boolean growRequested;
    boolean growDone;
    boolean bonusActive;
    boolean blinkOn;
    String titleText;
    String levelLabel;
    String rankLabel;
    String noticeText;

    public void drawResultBox(Graphics graphics) {
        int boxW = infoBox.width;
        int boxCx = infoBox.centerX();
        int boxCy = infoBox.centerY();
        int gap = 0;
        int gap1 = 0;
        int gap2 = 0;
        int inset;
        // The side inset shrinks as the screen grows. For boxW 320 it is 20 on screens of at least
        // 480x640, 30 on screens of at least 320x480, and 40 otherwise.
        if (ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640) {
            inset = boxW >> 4;
        } else if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
            inset = (boxW >> 4) + (boxW >> 5);
        } else {
            inset = boxW >> 3;
        }
        int spare = 0;
        String leftText = "";
        String rightText = "";
        drawFrame(graphics, boxCx, boxCy, boxW, infoBox.height);
        int rowGap = font.getHeight() >> 3;
        int titleY = boxCy - (middleGap >> 1) - textPadding - rowGap;
        String label = this.titleText;
        font.drawChars(graphics, label.toCharArray(), boxCx, titleY, 17);
        int bottomY = boxCy + (middleGap >> 1) + rowGap;
        // Lines appear as stage rises: 1 adds the level, 2 adds the rank, and 3 adds the notice
        // when showNotice is set.
        if (stage >= 1) {
            String labelText = new StringBuffer().append(levelLabel).append(": ").toString();
            // The shown level is one less than the level field.
            String valueText = new StringBuffer().append(level - 1).append("").toString();
            int labelWidth = font.charsWidth(labelText.toCharArray()) + smallFont.charsWidth(valueText.toCharArray());
            int textX = boxCx - (boxW >> 1) + inset;
            font.drawChars(graphics, labelText.toCharArray(), textX, bottomY - font.getHeight() + textPadding, 20);
            smallFont.drawChars(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.getHeight(), 24);
        }
        if (stage >= 2) {
            String labelText = new StringBuffer().append(rankLabel).append(": ").toString();
            String valueText = new StringBuffer().append("#").append(rank).toString();
            // Room is reserved for a two-digit "#00" value, not the real rank. That way the
            // right-aligned rank label does not shift as the rank gains digits.
            int labelWidth = font.charsWidth(labelText.toCharArray()) + smallFont.charsWidth("#00".toCharArray());
            int textX = boxCx + (boxW >> 1) - inset - labelWidth;
            font.drawChars(graphics, labelText.toCharArray(), textX, bottomY - font.getHeight() + textPadding, 20);
            smallFont.drawChars(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.getHeight(), 24);
        }
        if (stage >= 3 && showNotice) {
            int spacer = 0;
            int noticeWidth;
            // The notice width depends on the language. For boxW 320 it is 180 for "en", 220 for
            // "fr", and 200 for any other language.
            if (Config.language.compareTo("en") == 0) {
                noticeWidth = (boxW >> 1) + (boxW >> 4);
            } else if (Config.language.compareTo("fr") == 0) {
                noticeWidth = boxW - (boxW >> 2) - (boxW >> 4);
            } else {
                noticeWidth = (boxW >> 1) + (boxW >> 3);
            }
            int noticeHeight = font.getHeight() * 3;
            // noticeHeight / 3 equals one font height. The notice is therefore centred one line
            // below the result box's bottom edge and overlaps it.
            int noticeCenterY = infoBox.bottom() + noticeHeight / 3;
            drawFrame(graphics, boxCx, noticeCenterY, noticeWidth, noticeHeight);
            font.drawChars(graphics, noticeText.toCharArray(), boxCx, noticeCenterY - (font.getHeight() >> 1), 17);
        }
    }

    public void drawOptionsMenu(Graphics graphics) {
        // Nothing is drawn while paused or until the panel slide-in has reached its end position.
        if (!paused && panelAnimPos == panelAnimEnd) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            int pad = 0;
            // Slots 0 to 5 are option tiles. The tile under optionCursor is shifted sideways by
            // blinkPos, and the tile matching Gfx.selectedSlot gets marker frame 7 under it.
            for (int slot = 0; slot < 6; slot++) {
                int shift = 0;
                if (optionCursor == slot) {
                    shift = blinkPos;
                }
                counterSprite.setFrame(slot);
                ((Layer) counterSprite).setPosition(Gfx.slotRects[slot].x + shift, Gfx.slotRects[slot].y);
                counterSprite.paint(graphics);
                if (Gfx.selectedSlot == slot) {
                    iconSprite.setFrame(7);
                    ((Layer) iconSprite).setPosition(Gfx.slotRects[slot].centerX() - (((Layer) iconSprite).getWidth() >> 1) + shift, Gfx.slotRects[slot].bottom());
                    iconSprite.paint(graphics);
                }
            }
            // Cursor index 6 stands for the sound button below the six tiles.
            boolean isLastSlot = false;
            if (optionCursor == 6) {
                isLastSlot = true;
            }
            // Icon frame 1 is shown when sound is on and frame 2 when it is off.
            if (GameState.soundOn) {
                drawIconButton(graphics, soundButtonRect, 1, isLastSlot);
            } else {
                drawIconButton(graphics, soundButtonRect, 2, isLastSlot);
            }
        }
    }

    public void drawTextPanel(Graphics graphics) {
        if (!paused && panelAnimPos == panelAnimEnd) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            drawMessageList(graphics);
        }
    }

    public void drawMessageList(Graphics graphics) {
        // The upper arrow appears only when the list is scrolled away from the top. The lower
        // arrow appears only when there is more list below.
        if (scrollOffset > 0) {
            arrowSprite.setFrame(1);
            ((Layer) arrowSprite)
                    .setPosition(arrowRects[0].centerX() - (((Layer) arrowSprite).getWidth() >> 1),
                    arrowRects[0].centerY() - (((Layer) arrowSprite).getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        if (scrollOffset < scrollMax) {
            arrowSprite.setFrame(0);
            ((Layer) arrowSprite)
                    .setPosition(arrowRects[1].centerX() - (((Layer) arrowSprite).getWidth() >> 1),
                    arrowRects[1].centerY() - (((Layer) arrowSprite).getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        // Drawing is clipped to the list band, and the clip is set back to the full screen before
        // returning.
        graphics.setClip(0, listTop, ScreenCanvas.screenWidth, listHeight);
        int rowY = 0;
        for (int row = 0; row < lineCount; row++) {
            if (font != null) {
                rowY = listTop + row * font.getHeight() - scrollOffset;
                // A row is drawn only when it lies strictly inside infoBox, so a row that touches
                // an edge is skipped instead of being cut in half.
                if (rowY > infoBox.y && rowY + font.getHeight() < infoBox.bottom()) {
                    font.drawChars(graphics, textLines.getLine(row).toCharArray(), ScreenCanvas.screenWidth >> 1, rowY, 17);
                }
            }
        }
        // The image is placed relative to the last row's position: two line heights plus its own
        // height above it. If lineCount is 0, rowY stays 0.
        int imageY = rowY - (font.getHeight() << 1) - backdropImage.getHeight();
        // Anchor 20 is LEFT|TOP, so this centres the image horizontally.
        graphics.drawImage(backdropImage, (ScreenCanvas.screenWidth >> 1) - (backdropImage.getWidth() >> 1), imageY, 20);
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    public void drawHelpPanel(Graphics graphics) {
        drawTitleBanner(graphics);
        drawTextLines(graphics, playerBox);
    }

    public void drawAboutPanel(Graphics graphics) {
        drawTitleBanner(graphics);
        drawTextLines(graphics, playerBox);
    }

    public void drawTextLines(Graphics graphics, Rect rect) {
        if (menuAnimPos == menuAnimEnd) {
            drawFrame(graphics, rect.centerX(), rect.centerY(), rect.width, rect.height);
            // The block of lines is centred vertically. For example, 4 lines of height 12 start 24
            // above the rect's centre.
            int textHeight = font.getHeight() * lineCount;
            int lineY = rect.centerY() - (textHeight >> 1);
            for (int line = 0; line < lineCount; line++) {
                font.drawChars(graphics, textLines.getLine(line).toCharArray(), rect.centerX(), lineY, 17);
                lineY += font.getHeight();
            }
        }
    }

    /**
     * One Rect is reused for every frame instead of allocating one per draw. drawHighlightFrame
     * writes to the same frameBox, so callers must not keep a reference to it. With an odd width
     * the frame leans left: width 101 centred at 50 starts at x 0.
     */
    public void drawFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        if (frameBox == null) {
            frameBox = new Rect(centerX - (width >> 1), centerY - (height >> 1), width, height);
        } else {
            if (frameBox.x != centerX - (width >> 1)) {
                frameBox.x = centerX - (width >> 1);
            }
            if (frameBox.y != centerY - (height >> 1)) {
                frameBox.y = centerY - (height >> 1);
            }
            if (frameBox.width != width) {
                frameBox.width = width;
            }
            if (frameBox.height != height) {
                frameBox.height = height;
            }
        }
        TiledDrawer.frameSpriteBorder(graphics, frameSprite, frameBox);
    }

    /**
     * Same reuse of frameBox as drawFrame, but the border is drawn with the highlight sprite.
     */
    public void drawHighlightFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        if (frameBox == null) {
            frameBox = new Rect(centerX - (width >> 1), centerY - (height >> 1), width, height);
        } else {
            if (frameBox.x != centerX - (width >> 1)) {
                frameBox.x = centerX - (width >> 1);
            }
            if (frameBox.y != centerY - (height >> 1)) {
                frameBox.y = centerY - (height >> 1);
            }
            if (frameBox.width != width) {
                frameBox.width = width;
            }
            if (frameBox.height != height) {
                frameBox.height = height;
            }
        }
        TiledDrawer.frameSpriteBorder(graphics, highlightFrameSprite, frameBox);
    }

    /**
     * The mode picks the screen group and subMode the page within it. The key codes 50, 56, 52,
     * 54, 53 and 42 are the MIDP constants for the 2, 8, 4, 6, 5 and star keys. Digits 2, 8, 4 and
     * 6 map to directions 0 to 3: up, down, left, right.
     */
    public void keyPressed(int key) {
        switch (mode) {
            case 0:
                switch (subMode) {
                    case 2:
                        // A key press cuts the remaining dialog time to 100, which shortens the
                        // wait without restarting it.
                        if (dialogTimer > 100) {
                            dialogTimer = 100;
                        }
                        break;
                    case 3:
                        // Input is ignored until the menu animation has finished. Select moves on
                        // to the sound prompt, and the direction keys move the slot cursor.
                        if (menuAnimPos == menuAnimEnd) {
                            if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(5) && !KeyInput.isKeyHeld(53)) {
                                if (!KeyInput.isActionActive(1) && !KeyInput.isKeyHeld(50)) {
                                    if (!KeyInput.isActionActive(2) && !KeyInput.isKeyHeld(56)) {
                                        if (!KeyInput.isActionActive(3) && !KeyInput.isKeyHeld(52)) {
                                            if (!KeyInput.isActionActive(4) && !KeyInput.isKeyHeld(54)) {
                                                break;
                                            }
                                            moveCursor(3);
                                            return;
                                        }
                                        moveCursor(2);
                                        return;
                                    }
                                    moveCursor(1);
                                    return;
                                }
                                moveCursor(0);
                                return;
                            }
                            changeState(0, 4, false);
                            return;
                        }
                        break;
                    case 4:
                        // The left soft key turns sound on and the right one turns it off. Either
                        // choice is saved and leads to the main menu.
                        if (KeyInput.isLeftSoftKey(key)) {
                            enableAudio();
                            changeState(1, 0, false);
                            return;
                        }
                        if (KeyInput.isRightSoftKey(key)) {
                            disableAudio();
                            changeState(1, 0, false);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subMode) {
                    case 0:
                        // From the main menu, the right soft key opens page 3, where the left soft
                        // key calls releaseAssets and the right soft key returns.
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(1, 3, false);
                            return;
                        }
                        if (menuAnimPos == menuAnimEnd && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(5) || KeyInput.isKeyHeld(53))) {
                            // pendingSubState is the highlighted main menu entry: 0 starts a new
                            // game, 1 opens options, and 2 opens page 2.
                            switch (pendingSubState) {
                                case 0:
                                    restart(false);
                                    changeState(2, 0, false);
                                    break;
                                case 1:
                                    changeState(1, 1, false);
                                    break;
                                case 2:
                                    changeState(1, 2, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (!KeyInput.isActionActive(1) && !KeyInput.isKeyHeld(50)) {
                            if (!KeyInput.isActionActive(2) && !KeyInput.isKeyHeld(56)) {
                                if (!KeyInput.isActionActive(3) && !KeyInput.isKeyHeld(52)) {
                                    if (!KeyInput.isActionActive(4) && !KeyInput.isKeyHeld(54)) {
                                        break;
                                    }
                                    navigate(3);
                                    return;
                                }
                                navigate(2);
                                return;
                            }
                            navigate(1);
                            return;
                        }
                        navigate(0);
                        return;
                    case 1:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(1, 0, false);
                            return;
                        }
                        if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(5) && !KeyInput.isKeyHeld(53)) {
                            if (!KeyInput.isActionActive(1) && !KeyInput.isKeyHeld(50)) {
                                if (!KeyInput.isActionActive(2) && !KeyInput.isKeyHeld(56)) {
                                    if (!KeyInput.isActionActive(3) && !KeyInput.isKeyHeld(52)) {
                                        if (!KeyInput.isActionActive(4) && !KeyInput.isKeyHeld(54)) {
                                            break;
                                        }
                                        navigate(3);
                                        return;
                                    }
                                    navigate(2);
                                    return;
                                }
                                navigate(1);
                                return;
                            }
                            navigate(0);
                            return;
                        }
                        // Select on a tile makes it the chosen slot and reloads the labels. Select
                        // on index 6 toggles sound.
                        if (optionCursor < 6) {
                            Gfx.selectedSlot = optionCursor;
                            loadLabels();
                        } else if (optionCursor == 6) {
                            toggleAudio();
                        }
                        return;
                    case 2:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(1, 0, false);
                            return;
                        }
                        break;
                    case 3:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(1, 0, false);
                            return;
                        }
                        if (KeyInput.isLeftSoftKey(key)) {
                            releaseAssets();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subMode) {
                    case 0:
                        // In-game keys are ignored while dirty, during the countdown, or while
                        // frozen.
                        if (!dirty && !countdownActive && !frozen) {
                            if (KeyInput.isRightSoftKey(key)) {
                                openPauseMenu(true);
                                return;
                            }
                            // The star key toggles the bonus. Turning it off also clears the blink
                            // and calls shrink.
                            if (KeyInput.isKeyHeld(42)) {
                                if (bonusActive) {
                                    bonusActive = false;
                                    blinkOn = false;
                                    blinkTimer = 0;
                                    shrink();
                                } else if (!bonusActive) {
                                    bonusActive = true;
                                    bonusTimer = 0;
                                }
                            }
                        }
                        break;
                    case 1:
                        // The result screen can be left only once stage has reached 4, after every
                        // line of drawResultBox has been revealed.
                        if (stage >= 4 && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(5) || KeyInput.isKeyHeld(53))) {
                            pendingSubState = 0;
                            changeState(1, 0, false);
                            return;
                        }
                        break;
                    case 2:
                        if (KeyInput.isRightSoftKey(key)) {
                            resumeGame();
                            return;
                        }
                        if (menuAnimPos == menuAnimEnd && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(5) || KeyInput.isKeyHeld(53))) {
                            // Pause menu entries 0, 1 and 2 open in-game pages 3, 4 and 5. Those
                            // pages return to the pause menu with the right soft key.
                            switch (pendingSubState) {
                                case 0:
                                    changeState(2, 3, false);
                                    break;
                                case 1:
                                    changeState(2, 4, false);
                                    break;
                                case 2:
                                    changeState(2, 5, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (!KeyInput.isActionActive(1) && !KeyInput.isKeyHeld(50)) {
                            if (!KeyInput.isActionActive(2) && !KeyInput.isKeyHeld(56)) {
                                if (!KeyInput.isActionActive(3) && !KeyInput.isKeyHeld(52)) {
                                    if (!KeyInput.isActionActive(4) && !KeyInput.isKeyHeld(54)) {
                                        break;
                                    }
                                    navigate(3);
                                    return;
                                }
                                navigate(2);
                                return;
                            }
                            navigate(1);
                            return;
                        }
                        navigate(0);
                        return;
                    case 3:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(2, 2, false);
                            return;
                        }
                        if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(5) && !KeyInput.isKeyHeld(53)) {
                            if (!KeyInput.isActionActive(1) && !KeyInput.isKeyHeld(50)) {
                                if (!KeyInput.isActionActive(2) && !KeyInput.isKeyHeld(56)) {
                                    if (!KeyInput.isActionActive(3) && !KeyInput.isKeyHeld(52)) {
                                        if (!KeyInput.isActionActive(4) && !KeyInput.isKeyHeld(54)) {
                                            break;
                                        }
                                        navigate(3);
                                        return;
                                    }
                                    navigate(2);
                                    return;
                                }
                                navigate(1);
                                return;
                            }
                            navigate(0);
                            return;
                        }
                        if (optionCursor < 6) {
                            Gfx.selectedSlot = optionCursor;
                            loadLabels();
                        } else if (optionCursor == 6) {
                            toggleAudio();
                        }
                        return;
                    case 4:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(2, 2, false);
                            return;
                        }
                        break;
                    case 5:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(2, 2, false);
                            return;
                        }
                        // On page 5, the left soft key leaves the game for the main menu, with the
                        // menu highlight reset to its first entry.
                        if (KeyInput.isLeftSoftKey(key)) {
                            pendingSubState = 0;
                            changeState(1, 0, false);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {}

    public boolean isInside(int x, int y) {
        // Strict comparisons mean a point on the box border does not count as inside.
        if (x > infoBox.x && x < infoBox.right() && y > infoBox.y && y < infoBox.bottom()) {
            return true;
        }
        return false;
    }

    public void scrollForward() {
        if (scrollOffset < scrollMax) {
            // Scrolling moves one line at a time and is clamped to the range 0 to scrollMax.
            scrollOffset += font.getHeight();
            if (scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }
        }
    }

    public void scrollBack() {
        if (scrollOffset > 0) {
            scrollOffset -= font.getHeight();
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * The six slots form a 2-wide grid, with even indices on the left. Up and down step by 2, and
     * left and right only cross the middle. startBlink runs for any valid direction, even when the
     * cursor is already at an edge.
     */
    public void moveCursor(int dir) {
        if (menuAnimPos == menuAnimEnd) {
            switch (dir) {
                case 0:
                    if (Gfx.selectedSlot >= 2) {
                        Gfx.selectedSlot -= 2;
                    }
                    break;
                case 1:
                    if (Gfx.selectedSlot <= 3) {
                        Gfx.selectedSlot += 2;
                    }
                    break;
                case 2:
                    if (Gfx.selectedSlot % 2 == 1) {
                        Gfx.selectedSlot--;
                    }
                    break;
                case 3:
                    if (Gfx.selectedSlot % 2 == 0) {
                        Gfx.selectedSlot++;
                    }
                    break;
                default:
                    break;
            }
            if (dir >= 0 && dir <= 3) {
                startBlink();
            }
        }
    }

    public void enableAudio() {
        // The sound setting is saved before the player is switched, so it survives a restart.
        GameState.soundOn = true;
        GameState.save();
        ScreenCanvas.soundPlayer.setMusicEnabled(true);
        ScreenCanvas.soundPlayer.setEffectsEnabled(true);
    }

    public void disableAudio() {
        GameState.soundOn = false;
        GameState.save();
        ScreenCanvas.soundPlayer.setMusicEnabled(false);
        ScreenCanvas.soundPlayer.setEffectsEnabled(false);
    }

    /**
     * Turning sound back on also restarts the menu theme, with -1 as the loop count.
     */
    public void toggleAudio() {
        if (!GameState.soundOn) {
            enableAudio();
            ScreenCanvas.soundPlayer.stop();
            ScreenCanvas.soundPlayer.play(SoundId.menuTheme, -1);
        } else {
            disableAudio();
        }
    }

    public void navigate(int dir) {
        // Navigation is ignored during the menu animation and in demo mode. startBlink runs only
        // if the selection actually changed.
        if (menuAnimPos == menuAnimEnd && !isDemo) {
            int rowNav = 0;
            switch (mode) {
                case 1:
                    // Main menu layout: entry 0 on top, with 1 and 2 side by side below it. Left
                    // always picks 1 and right picks 2.
                    if (subMode == 0) {
                        int prevSubState = this.pendingSubState;
                        if (dir == 0) {
                            if (this.pendingSubState > 0) {
                                this.pendingSubState = 0;
                            }
                        } else if (dir == 1) {
                            if (this.pendingSubState == 0) {
                                this.pendingSubState = 1;
                            }
                        } else if (dir == 2) {
                            if (this.pendingSubState != 1) {
                                this.pendingSubState = 1;
                            }
                        } else if (dir == 3 && this.pendingSubState != 2) {
                            this.pendingSubState = 2;
                        }
                        if (this.pendingSubState != prevSubState) {
                            startBlink();
                        }
                        break;
                    }
                    if (subMode == 1) {
                        rowNav = 1;
                    }
                    break;
                case 2:
                    // Pause menu layout: 0 and 1 side by side on top, with 2 below. Up returns to
                    // 0 and left picks 0.
                    if (subMode == 2) {
                        int prevSubState = this.pendingSubState;
                        if (dir == 0) {
                            if (this.pendingSubState > 1) {
                                this.pendingSubState = 0;
                            }
                        } else if (dir == 1) {
                            if (this.pendingSubState < 2) {
                                this.pendingSubState = 2;
                            }
                        } else if (dir == 2) {
                            if (this.pendingSubState != 0) {
                                this.pendingSubState = 0;
                            }
                        } else if (dir == 3 && this.pendingSubState != 1) {
                            this.pendingSubState = 1;
                        }
                        if (this.pendingSubState != prevSubState) {
                            startBlink();
                        }
                        break;
                    }
                    if (subMode == 3) {
                        rowNav = 1;
                    }
                    break;
                default:
                    break;
            }
            // Option grid: indices 0 to 5 form 3 columns in 2 rows, and 6 is the sound button
            // below them. Down from 3, 4 or 5 is clamped to 6. Up from 6 goes to 4, left from 6
            // goes to 3, and right from 6 goes to 5.
            if (rowNav != 0) {
                int prevCursor = this.optionCursor;
                if (dir == 0) {
                    if (this.optionCursor > 2) {
                        if (this.optionCursor < 6) {
                            this.optionCursor -= 3;
                        } else {
                            this.optionCursor -= 2;
                        }
                        if (this.optionCursor < 0) {
                            this.optionCursor = 0;
                        }
                    }
                } else if (dir == 1) {
                    if (this.optionCursor < 6) {
                        this.optionCursor += 3;
                        if (this.optionCursor > 6) {
                            this.optionCursor = 6;
                        }
                    }
                } else if (dir == 2) {
                    if (this.optionCursor != 0 && this.optionCursor != 3 && this.optionCursor != 6) {
                        this.optionCursor--;
                        if (this.optionCursor < 0) {
                            this.optionCursor = 0;
                        }
                    } else if (this.optionCursor == 6) {
                        this.optionCursor -= 3;
                        if (this.optionCursor < 0) {
                            this.optionCursor = 0;
                        }
                    }
                } else if (dir == 3) {
                    if (this.optionCursor != 2 && this.optionCursor != 5 && this.optionCursor != 6) {
                        this.optionCursor++;
                        if (this.optionCursor > 6) {
                            this.optionCursor = 6;
                        }
                    } else if (this.optionCursor == 6) {
                        this.optionCursor--;
                        if (this.optionCursor < 0) {
                            this.optionCursor = 0;
                        }
                    }
                }
                if (this.optionCursor != prevCursor) {
                    startBlink();
                }
            }
        }
    }

    public void tickTimer(long elapsed) {
        if (cooldown > 0) {
            // The cooldown is counted down only while positive, so it can end below zero. elapsed
            // is in the same units as the 500 set on pause and resume.
            cooldown = (int) (cooldown - elapsed);
        }
    }

    public void openPauseMenu(boolean withSound) {
        if (!dirty && !countdownActive && !frozen) {
            pendingSubState = 0;
            changeState(2, 2, false);
            cooldown = 500;
            bonusActive = false;
            // Held key states are cleared so a key still held does not act again on the new page.
            // The 500 cooldown gives a further delay.
            KeyInput.clearStates();
            if (withSound) {
                ScreenCanvas.soundPlayer.stop();
                ScreenCanvas.soundPlayer.play(SoundId.menuTheme, -1);
            }
        }
    }

    public void resumeGame() {
        changeState(2, 0, false);
        cooldown = 500;
        bonusActive = false;
        // Clearing keys and the bonus on resume matches openPauseMenu, so returning to play does
        // not fire a held key. The game theme restarts looping.
        KeyInput.clearStates();
        ScreenCanvas.soundPlayer.stop();
        ScreenCanvas.soundPlayer.play(SoundId.gameTheme, -1);
    }

    public void layoutButtons() {
        // The world is twice the screen size on screens of at least 320x480 and 1.5 times
        // otherwise. For example, 240x320 gives 360x480.
        if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
            worldWidth = ScreenCanvas.screenWidth * 20 / 10;
            worldHeight = ScreenCanvas.screenHeight * 20 / 10;
        } else {
            worldWidth = ScreenCanvas.screenWidth * 15 / 10;
            worldHeight = ScreenCanvas.screenHeight * 15 / 10;
        }
        // The marker is centred horizontally and sits bottomMargin above the bottom of the screen.
        int buttonY = ScreenCanvas.screenHeight - highlightImage.getHeight() - bottomMargin;
        markerBox = new Rect((ScreenCanvas.screenWidth >> 1) - (highlightImage.getWidth() >> 1), buttonY, highlightImage.getWidth(), highlightImage.getHeight());
    }

    public void initBoard() {
        // The view is twice the world size, which is three or four times the screen.
        viewWidth = worldWidth << 1;
        viewHeight = worldHeight << 1;
        marginX = ScreenCanvas.screenWidth >> 3;
        marginY = ScreenCanvas.screenHeight >> 3;
        // All 350 item slots are reset before the first 10 are spawned, so the item arrays must
        // hold at least 350 entries.
        for (int idx = 0; idx < 350; idx++) {
            itemMarked[idx] = false;
            itemActive[idx] = false;
            itemEaten[idx] = false;
            itemGrowth[idx] = 0;
        }
        for (int idx = 0; idx < 10; idx++) {
            spawnItem(idx, -1);
        }
        growRequested = false;
        growDone = false;
        trailLen = 10000;
        avatarFrame = 0;
        // focus takes the plain sprite's size at the origin. Its position is set elsewhere.
        focus = new Rect(0, 0, ((Layer) plainSprite).getWidth(), ((Layer) plainSprite).getHeight());
    }

    public void eatItem(int item) {
        // An item that is inactive or already eaten gives nothing, so a repeated call for the same
        // item has no effect.
        if (itemActive[item] && !itemEaten[item]) {
            itemEaten[item] = true;
            int growth = itemGrowth[item];
            for (int step = 0; step < growth; step++) {
                // Each new segment starts on top of the one before it, so segmentCount must be at
                // least 1 before growing. Writes stop at index 500 so the segment array is never
                // indexed past 501 entries.
                if (segmentCount + step < 501) {
                    segments[segmentCount + step] = new Rect(segments[segmentCount + step - 1].x, segments[segmentCount + step - 1].y, segmentSize, segmentSize);
                }
            }
            segmentCount += growth;
            growthTotal += growth;
            // The count is clamped to 501, and growthTotal drops by the same overflow so it still
            // matches the segments actually added. For example, 499 plus growth 5 gives 504, so
            // the count becomes 501 and growthTotal rises by only 2.
            if (segmentCount > 501) {
                int excess = segmentCount - 501;
                segmentCount = 501;
                growthTotal -= excess;
            }
            // Only the player's snake updates bestLength. Rival growth never touches it.
            if (segmentCount > bestLength || bestLength == 0) {
                bestLength = segmentCount;
            }
            // The item count is kept from going negative even if more items are eaten than were
            // counted.
            itemCount--;
            if (itemCount < 0) {
                itemCount = 0;
            }
            // pull the eaten item halfway towards the snake's head
            itemRects[item].x += segments[1].x - itemRects[item].x >> 1;
            itemRects[item].y += segments[1].y - itemRects[item].y >> 1;
        }
    }

    public void rivalEatItem(int rival, int item) {
        // Eating the same item twice, or eating an inactive one, is ignored. Player and rivals
        // share the same itemEaten flags.
        if (itemActive[item] && !itemEaten[item]) {
            itemEaten[item] = true;
            int growth = itemGrowth[item];
            for (int step = 0; step < growth; step++) {
                // Same growth rule as the player's snake. Each rival needs at least one segment,
                // and its arrays are capped at 501 entries.
                if (rivalSegmentCount[rival] + step < 501) {
                    rivalSegments[rival][rivalSegmentCount[rival] + step] = new Rect(rivalSegments[rival][rivalSegmentCount[rival] + step - 1].x, rivalSegments[rival][rivalSegmentCount[rival] + step - 1].y, rivalSegmentSize[rival], rivalSegmentSize[rival]);
                }
            }
            rivalSegmentCount[rival] += growth;
            rivalGrowth[rival] += growth;
            // The rival's total is clamped like the player's, so rivalGrowth counts only the
            // segments that were really added.
            if (rivalSegmentCount[rival] > 501) {
                int excess = rivalSegmentCount[rival] - 501;
                rivalSegmentCount[rival] = 501;
                rivalGrowth[rival] -= excess;
            }
            itemCount--;
            if (itemCount < 0) {
                itemCount = 0;
            }
            // This halves the gap between the item and this rival's head. The shift applies to the
            // difference, as in eatItem.
            itemRects[item].x += rivalSegments[rival][1].x - itemRects[item].x >> 1;
            itemRects[item].y += rivalSegments[rival][1].y - itemRects[item].y >> 1;
        }
    }
}
