/*
 * Runs a side-scrolling game in which the player flaps through gaps between obstacles, as one
 * state machine keyed by state and subState. State 0 covers the boot screens: asset loading, a
 * logo, a language grid and a sound prompt. State 1 holds the main menu, help, about, store, exit
 * and character-select screens. State 2 is a run: countdown, flight, results and a pause menu.
 * Each tick update advances timers, physics, scoring and the banner drop, then requests a repaint.
 * paint draws from the same shared fields. keyPressed moves between screens through setState,
 * which also loads each screen's texts. initLayout must run before any state 1 or 2 screen,
 * because it sets the layout rectangles, speeds and gap sizes those screens read.
 */
package game.ui;

import app.main.Assets;
import app.main.GameMidlet;
import app.main.GameView;
import app.main.KeyCodes;
import app.main.SaveData;

import app.particle.ParticlePool;

import game.KeyInput;
import game.Random;
import game.Rect;
import gfx.BitmapFont;
import text.TextLines;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BundleManager;

/**
 * Controlador da camada GameScreen.
 *
 * Mantem os menus, conduz a partida em tempo real, aplica fisica, gera
 * obstaculos, particulas, HUD e dificuldade progressiva.
 */
public final class GameScreen implements Screen {

    private GameView app;
    private BitmapFont fontBody;
    private BitmapFont fontMenu;
    private BitmapFont fontTitle;
    private BitmapFont fontHud;
    /**
     * Number of main-menu items, 4 or 5. It is set when the language is chosen and is also the
     * modulo used by moveSelection in state 1.
     */
    private int menuCount;
    private String storeUrl;
    private String buySetup;
    /**
     * Top-level mode: 0 is boot, 1 is menus, 2 is a run. subState picks the screen within it.
     * Apart from start, changes go through setState so each screen's texts, timers and banner drop
     * are prepared.
     */
    private int state;
    private int subState;
    private int selection;
    /**
     * Vertical gap between main-menu items. initLayout sets it with a 1 px floor.
     */
    private int spacing;
    /**
     * wobbleDir, wobbleOffset and wobbleStep drive the sideways swing of the selected language
     * flag or menu item. The offset moves between -2 and +2 steps.
     */
    private int wobbleDir;
    private int wobbleOffset;
    private int wobbleStep;
    /**
     * Counts update ticks so the wobble only moves on every second call to tickWobble.
     */
    private int wobbleTick = 0;
    /**
     * Ticks left before another pass can score. It is set to 20 after each point so the same
     * obstacle is not counted again while the player is still inside the scoring window.
     */
    private int scoreCooldown = 0;
    private boolean hasExtraMenu = false;
    /**
     * Set by the first crash of a run. The next paint covers the whole screen in white once and
     * then clears it.
     */
    private boolean flashPending = false;
    /**
     * True while a long setup runs. update returns at once while it is set, and drawScroll skips
     * the text.
     */
    private boolean busy = false;
    private String timeText;
    /**
     * Countdown before flight, in milliseconds. timeText holds the same value in whole seconds,
     * rounded up.
     */
    private int timeLeft;
    /**
     * Background fill colour, indexed by variant.
     */
    private int[] bgColors = {0xB4E4F9, 0x018592};
    /**
     * Score thresholds shared by computeRank, which counts how many the best score reaches, and
     * pickGapCenterY, which widens the gap spread as the score grows.
     */
    private int[] thresholds = {10, 20, 30};
    private Image logo;
    private Image banner;
    private Image bannerTile;
    private Image cornerBottomRight;
    private Image bottomBar;
    private Image cornerRight;
    private Image cornerAlt;
    private Image cornerInfo;
    private Image[] waveTiles = new Image[2];
    private Image signImage;
    private Image obstaclePipe;
    private Image obstacleTopCap;
    private Image obstacleBottomCap;
    private Image[] medalIcons = new Image[4];
    private Image groundTile;
    private Sprite languageSprite;
    private Sprite frameSprite;
    private Sprite[] characterSprites = new Sprite[6];
    private Sprite panelSprite;
    private Sprite selectMarker;
    private Sprite arrowSprite;
    private int score;
    private int displayedScore;
    private int characterIndex;
    /**
     * Upward speed in pixels per tick given on each flap. It is stored as a positive value and
     * applied as -jumpPower.
     */
    private int jumpPower;
    private int frameIndex;
    private int frameTick = 0;
    private int scrollSpeed;
    /**
     * velocityY is in pixels per tick, positive downward. velocityFrac collects gravity each tick,
     * and each whole multiple of gravityPeriod adds 1 to velocityY. With gravity 20 and period 20
     * that is +1 every tick, with 10 it is +1 every second tick, and with 40 it is +2.
     */
    private int velocityY;
    private int gravity;
    private int gravityPeriod;
    private int velocityFrac;
    /**
     * Height of the ground strip at the bottom: the screen's spare margin plus one ground tile.
     * Play ends when the player's bottom reaches it.
     */
    private int bottomHeight;
    /**
     * bannerRestY is where the dropped banner settles. bannerY is its current top, and the update
     * loop animates it there.
     */
    private int bannerRestY;
    private int bannerY;
    /**
     * landingCount, bounceVel and bounceDir drive the banner bounce. bounceDir 1 means falling and
     * -1 means rising.
     */
    private int landingCount = 0;
    private int bounceVel = 0;
    private int bounceDir = 1;
    /**
     * X position where the first obstacle starts on each run, off the right edge of the screen.
     */
    private int spawnX;
    /**
     * Vertical centre of the playing field. Gap centres are picked at a random offset from it.
     */
    private int fieldCenterY;
    private int obstacleSpacing;
    private int gapHeight;
    private int gapRange;
    private int waveCount;
    private int groundTileCount;
    private int[] groundTileX;
    private int signCount;
    /**
     * bobOffset, bobDir, bobStep, bobFrac, bobPeriod and bobAmp make the fixed-point up-and-down
     * bob of the character during the countdown.
     */
    private int bobOffset;
    private int bobDir;
    private int bobStep;
    private int bobFrac;
    private int bobPeriod;
    private int bobAmp;
    /**
     * Five recycled obstacles: the x centre of each and the y centre of its gap. The arrays stay
     * in step by index.
     */
    private int[] obstacleX = new int[5];
    private int[] gapCenterY = new int[5];
    /**
     * Run look, 0 or 1, picked at random per run. It chooses the background colour, wave tile,
     * signs and music track. Entering any state 1 screen resets it to 0.
     */
    private int variant = 0;
    /**
     * True once the run has ended by a crash or by reaching the ground. It freezes scrolling and
     * scoring and blocks flaps and the pause menu.
     */
    private boolean gameOver = false;
    private Rect[] menuRects;
    private Rect[] gameMenuRects;
    private Rect playerRect;
    /**
     * Two player hit boxes forming a plus shape, rebuilt every flight tick.
     */
    private Rect[] hitRects = new Rect[2];
    /**
     * Scratch boxes for one obstacle: top cap, bottom cap, top pipe and bottom pipe.
     */
    private Rect[] obstacleRects = new Rect[4];
    /**
     * Cells of the 2-by-3 character-select grid. Even indices are in the left column.
     */
    private Rect[] characterRects = new Rect[6];
    private Rect hintRect;
    private Rect titleRect;
    private Rect textRect;
    private int cellW;
    private int cellH;
    private int gridW;
    private int gridH;
    private int gridY;
    private int resultY;
    private int resultW;
    private int resultH;
    private int rank;
    private int bestScore;
    private int stage = 0;
    private int stageTicks = 0;
    private int aboutY;
    private int aboutW;
    private int aboutH;
    private int boxY;
    private int boxW;
    private int boxH;
    private int scrollPos = 0;
    private int scrollMax = 0;
    private int lineCount = 1;
    private String title;
    private String hint;
    private String bestLabel;
    private String[] menuLabels = new String[5];
    private String[] infoLines = new String[3];
    private TextLines wrapper;
    private int timer;
    /**
     * Language codes in slot order. menuIndex indexes this array, and LANGUAGE_FRAMES gives the
     * flag sprite frame drawn in the same slot.
     */
    private static String[] LANG_CODES = {"en", "de", "fr", "es", "pt"};
    private static final int[] LANGUAGE_FRAMES = {5, 4, 1, 3, 2};
    /**
     * Language flag slots. Slot 0 is centred on the top row, slots 1 and 2 form the middle row,
     * and slots 3 and 4 form the bottom row.
     */
    private Rect[] slotRects = new Rect[5];
    private int menuIndex;

    public GameScreen(GameView app) {
        this.app = app;
    }

    /**
     * Advances one tick of whichever screen is active, then the banner animation and particles,
     * and finally requests a repaint. A paused view or a running setup skips the whole tick.
     */
    public final void update(long elapsedMs) {
        if (app.isPaused()) return;
        if (busy) {
            return;
        }
        switch (state) {
        case 0:
            switch (subState) {
            case 0:
                // While loading, busy makes any update call return at once. The asset arrays are
                // read back by fixed index right after each load call.
                busy = true;
                Assets.loadFonts(new int[] {0, 1, 2, 3});
                fontBody = Assets.fonts[0];
                fontMenu = Assets.fonts[1];
                fontTitle = Assets.fonts[2];
                fontHud = Assets.fonts[3];

                Assets.loadImages(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19});
                logo = Assets.images[1];
                banner = Assets.images[2];
                bannerTile = Assets.images[3];
                cornerBottomRight = Assets.images[4];
                bottomBar = Assets.images[5];
                cornerRight = Assets.images[6];
                cornerAlt = Assets.images[7];
                cornerInfo = Assets.images[8];
                waveTiles[0] = Assets.images[9];
                waveTiles[1] = Assets.images[10];
                signImage = Assets.images[11];
                obstaclePipe = Assets.images[12];
                obstacleTopCap = Assets.images[13];
                obstacleBottomCap = Assets.images[14];
                medalIcons[0] = Assets.images[15];
                medalIcons[1] = Assets.images[16];
                medalIcons[2] = Assets.images[17];
                medalIcons[3] = Assets.images[18];
                groundTile = Assets.images[19];

                Assets.loadSprites(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11});
                languageSprite = Assets.sprites[0];
                frameSprite = Assets.sprites[1];
                characterSprites[0] = Assets.sprites[2];
                characterSprites[1] = Assets.sprites[3];
                characterSprites[2] = Assets.sprites[4];
                characterSprites[3] = Assets.sprites[5];
                characterSprites[4] = Assets.sprites[6];
                characterSprites[5] = Assets.sprites[7];
                panelSprite = Assets.sprites[9];
                selectMarker = Assets.sprites[10];
                arrowSprite = Assets.sprites[11];
                // Clears leftover particles from any earlier session before the boot screens
                // start.
                ParticlePool.clear();
                setState(0, 1);
                busy = false;
                break;
            default:
                break;
            case 1:
                busy = true;
                menuIndex = 0;
                // The width left after two flags is split into three equal gaps. With a 240 px
                // screen and 60 px flags, gap is 40, so the flags sit at x 40 and 140.
                int gap = (GameView.screenWidth - (languageSprite.getWidth() << 1)) / 3;
                // The height above the bottom bar, minus three flag rows, is split into four equal
                // row gaps: above each row and below the last.
                int rowGap = (GameView.screenHeight - bottomBar.getHeight() - languageSprite.getHeight() * 3) / 4;
                slotRects[0] = new Rect((GameView.screenWidth >> 1) - (languageSprite.getWidth() >> 1), rowGap, languageSprite.getWidth(), languageSprite.getHeight());
                int slot = 1;
                for(int row = 0; row < 2; row++) {
                    // Rows 1 and 2 start one flag height plus one row gap below the previous row.
                    // Each fills a left slot and a right slot.
                    int slotY = rowGap + (row + 1) * (languageSprite.getHeight() + rowGap);
                    slotRects[slot] = new Rect(gap, slotY, languageSprite.getWidth(), languageSprite.getHeight());
                    slotRects[slot + 1] = new Rect((gap << 1) + languageSprite.getWidth(), slotY, languageSprite.getWidth(), languageSprite.getHeight());
                    slot += 2;
                }
                // The prompt panel is 1.5 menu line heights tall, 3/4 of the screen wide and
                // centred on screen.
                int panelH = fontMenu.lineHeight() + (fontMenu.lineHeight() >> 1);
                int panelW = GameView.screenWidth - (GameView.screenWidth >> 2);
                textRect = new Rect((GameView.screenWidth >> 1) - (panelW >> 1), (GameView.screenHeight >> 1) - (panelH >> 1), panelW, panelH);
                wobbleDir = 1;
                wobbleOffset = 0;
                // The wobble step scales with the screen: width/120 in portrait, height/160 in
                // landscape. A 240 px wide portrait screen gets 2 px. Below 120 px the integer
                // division gives 0 and the wobble stands still.
                wobbleStep = GameView.screenWidth / 120;
                if(GameView.screenWidth > GameView.screenHeight)
                    wobbleStep = GameView.screenHeight / 160;
                setState(0, 2);
                busy = false;
                break;
            case 2:
                // setState(0, 2) loads the logo timer with 3000 ms. Once it runs out, the next
                // tick moves to the language grid. A key press can cut it down to 100 ms.
                if(timer > 0)
                    timer -= elapsedMs;
                else
                    setState(0, 3);
                break;
            case 3:
                tickWobble();
                break;
            }
            break;
        case 1:
            switch (subState) {
            case 0:
                tickWobble();
                break;
            default:
                break;
            case 1:
                handleScrollInput();
                break;
            }
            break;
        default:
            break;
        case 2:
            switch (subState) {
            case 0:
                // bobFrac gains bobStep each tick, and each whole bobPeriod moves bobOffset by 1
                // px. On a 320 px tall screen the step equals the period, so the bob moves 1 px
                // per tick between -4 and 4. It is clamped at the edge and then turns back.
                bobFrac += bobStep;
                if(bobFrac >= bobPeriod) {
                    if(bobDir > 0) {
                        bobOffset += bobFrac / bobPeriod;
                        bobFrac -= (bobFrac / bobPeriod) * bobPeriod;
                        if(bobOffset >= bobAmp) {
                            if(bobOffset > bobAmp)
                                bobOffset = bobAmp;
                            bobDir = -1;
                        }
                    } else {
                        bobOffset -= bobFrac / bobPeriod;
                        bobFrac -= (bobFrac / bobPeriod) * bobPeriod;
                        if(bobOffset <= -bobAmp) {
                            if(bobOffset < -bobAmp)
                                bobOffset = -bobAmp;
                            bobDir = 1;
                        }
                    }
                }
                advanceFrame();
                // The countdown runs only while time is left. When it reaches zero it is pinned at
                // 0 and the run enters flight.
                if(timeLeft > 0) {
                    timeLeft -= elapsedMs;
                    if(timeLeft <= 0) {
                        timeLeft = 0;
                        setState(2, 1);
                    }
                    updateTimeText();
                }
                break;
            case 1:
                if(!gameOver) {
                    // Both hit boxes are trimmed by 1/26 of the character height at their ends, so
                    // a 52 px sprite loses 2 px at each end.
                    int inset = characterSprites[characterIndex].getHeight() / 26;
                    // Test the two player hit boxes against caps and pipes of every visible obstacle
                    collision:
                    for(int pipe = 0; pipe < 5; pipe++) {
                        // Only obstacles whose caps overlap the left three quarters of the screen
                        // are tested. Those fully off the left edge or still far to the right are
                        // skipped.
                        if(obstacleX[pipe] + (obstacleBottomCap.getWidth() >> 1) <= 0 || obstacleX[pipe] - (obstacleBottomCap.getWidth() >> 1) >= GameView.screenWidth - (GameView.screenWidth >> 2))
                            continue;
                        int capX = obstacleX[pipe] - (obstacleTopCap.getWidth() >> 1);
                        int pipeX = obstacleX[pipe] - (obstaclePipe.getWidth() >> 1);
                        // The top cap ends half a gap above the gap centre, and the bottom cap
                        // starts half a gap below it. The bottom pipe starts under the bottom cap.
                        // With centre 150, gapHeight 112 and 16 px caps, the top cap spans 78 to
                        // 94 and the bottom pipe starts at 222.
                        int topCapY = gapCenterY[pipe] - (gapHeight >> 1) - obstacleTopCap.getHeight();
                        int bottomCapY = gapCenterY[pipe] + (gapHeight >> 1);
                        int bottomPipeY = gapCenterY[pipe] + (gapHeight >> 1) + obstacleBottomCap.getHeight();
                        obstacleRects[0] = new Rect(capX, topCapY, obstacleTopCap.getWidth(), obstacleTopCap.getHeight());
                        obstacleRects[1] = new Rect(capX, bottomCapY, obstacleTopCap.getWidth(), obstacleTopCap.getHeight());
                        // The top pipe box starts one player height above the screen, because the
                        // player can be clamped there. Flying over an obstacle still counts as a
                        // hit.
                        obstacleRects[2] = new Rect(pipeX, -playerRect.height, obstaclePipe.getWidth(), topCapY + playerRect.height);
                        obstacleRects[3] = new Rect(pipeX, bottomPipeY, obstaclePipe.getWidth(), GameView.screenHeight - bottomHeight - bottomPipeY);
                        // One box is a vertical bar a third of the sprite width wide, and the
                        // other is a horizontal bar a third of the height tall. Together they
                        // leave the sprite's corners out of collisions.
                        hitRects[0] = new Rect(playerRect.centerX() - playerRect.width / 6, playerRect.y + inset, playerRect.width / 3, playerRect.height - (inset << 1));
                        hitRects[1] = new Rect(playerRect.x + inset, playerRect.centerY() - playerRect.height / 6, playerRect.width - (inset << 1), playerRect.height / 3);
                        for(int o = 0; o < obstacleRects.length; o++) {
                            for(int h = 0; h < hitRects.length; h++) {
                                Rect hit = hitRects[h];
                                Rect obstacle = obstacleRects[o];
                                // Strict comparisons mean boxes that only touch along an edge do
                                // not collide. An empty obstacle slot is skipped.
                                boolean hitting = obstacle != null && hit.bottom() > obstacle.y && hit.y < obstacle.bottom() && hit.right() > obstacle.x && hit.x < obstacle.right();
                                if(hitting) {
                                    // Upward speed is dropped on a crash so the player falls at
                                    // once. The labelled break ends both loops after the first
                                    // hit.
                                    if(velocityY < 0)
                                        velocityY = 0;
                                    velocityFrac = 0;
                                    setGameOver();
                                    break collision;
                                }
                            }
                        }
                    }
                }
                // The player can rise at most one body height above the screen top, where the top
                // pipe boxes still reach.
                if(playerRect.y < -playerRect.height)
                    playerRect.y = -playerRect.height;
                // Gravity is applied even after a crash, so a crashed player keeps falling until
                // it reaches the ground. The fall speed is capped at one player height per tick so
                // a fall never moves more than a body height at once.
                velocityFrac += gravity;
                if(velocityFrac >= gravityPeriod) {
                    velocityY += velocityFrac / gravityPeriod;
                    velocityFrac -= (velocityFrac / gravityPeriod) * gravityPeriod;
                    if(velocityY > playerRect.height)
                        velocityY = playerRect.height;
                }
                playerRect.y += velocityY;
                // Reaching the ground snaps the player onto it, ends the run if it has not ended
                // yet, and opens the result sequence.
                if(playerRect.bottom() >= GameView.screenHeight - bottomHeight) {
                    playerRect.y = GameView.screenHeight - bottomHeight - playerRect.height;
                    setGameOver();
                    setState(2, 2);
                }
                advanceFrame();
                if(!gameOver)
                    for(int b = 0; b < groundTileCount; b++) {
                        groundTileX[b] -= scrollSpeed;
                        if(groundTileX[b] + groundTile.getWidth() < 0)
                            groundTileX[b] += groundTileCount * groundTile.getWidth();
                    }

                if(!gameOver)
                    for(int pipe = 0; pipe < 5; pipe++) {
                        obstacleX[pipe] -= scrollSpeed;
                        if(obstacleX[pipe] + (obstacleBottomCap.getWidth() >> 1) < 0) {
                            obstacleX[pipe] += 5 * obstacleSpacing;
                            gapCenterY[pipe] = pickGapCenterY();
                        }
                    }

                if(!gameOver) {
                    // At most one point can be scored per tick. After a point the 20-tick cooldown
                    // blocks further checks.
                    if(scoreCooldown > 0)
                        scoreCooldown--;
                    if(scoreCooldown <= 0)
                        for(int pipe = 0; pipe < 5; pipe++) {
                            if(obstacleX[pipe] + (obstacleBottomCap.getWidth() >> 1) <= 0 || obstacleX[pipe] - (obstacleBottomCap.getWidth() >> 1) >= GameView.screenWidth - (GameView.screenWidth >> 2))
                                continue;
                            int capX = obstacleX[pipe] - (obstacleTopCap.getWidth() >> 1);
                            int gapTop = gapCenterY[pipe] - (gapHeight >> 1);
                            int gapBottom = gapCenterY[pipe] + (gapHeight >> 1);
                            // A pass scores when the player's right edge is just past the cap's
                            // left edge, within 4 times scrollSpeed, and the player is fully
                            // inside the gap. At scrollSpeed 4 the window is 16 px, so it lasts
                            // about 4 ticks, which the cooldown covers.
                            boolean passing = playerRect.right() > capX && playerRect.right() < capX + (scrollSpeed << 2) && playerRect.y >= gapTop && playerRect.bottom() <= gapBottom;
                            if(passing) {
                                score++;
                                scoreCooldown = 20;
                                break;
                            }
                        }
                }
                break;
            case 2:
                // Result sequence. stage advances every 500 ms up to 5, and paint reveals more at
                // each step: 1 shows the title, 2 shows the result frame, and 3 shows the hint and
                // enables input.
                if(gameOver && stage < 5) {
                    // At stage 2 the shown score first counts up to the real one, and the stage
                    // does not advance until it matches.
                    if(stage == 2) {
                        if(displayedScore != score) {
                            stageTicks += elapsedMs;
                            if(stageTicks >= 500) {
                                // The count-up step is 1/8 of the score, at least 1. After the
                                // first 500 ms it adds a step every tick until it reaches the
                                // score. A score of 20 adds 2 per tick for 10 ticks.
                                int step = score >> 3;
                                if(step < 1)
                                    step = 1;
                                displayedScore += step;
                                if(displayedScore >= score) {
                                    displayedScore = score;
                                    stageTicks = 0;
                                }
                            }
                            break;
                        }
                        // Once the score is shown, a new saved best waits another 500 ms before
                        // the shown best and medal rank update.
                        if(bestScore != SaveData.bestScore) {
                            stageTicks += elapsedMs;
                            if(stageTicks >= 500) {
                                stageTicks = 0;
                                bestScore = SaveData.bestScore;
                                rank = SaveData.rank;
                            }
                            break;
                        }
                    }
                    // Any other stage below 5 simply advances every 500 ms.
                    stageTicks += elapsedMs;
                    if(stageTicks >= 500) {
                        stageTicks = 0;
                        stage++;
                    }
                }
                break;
            case 3:
                tickWobble();
                break;
            case 4:
                handleScrollInput();
                break;
            default:
                break;
            }
            break;
        }
        // Banner drop animation, which runs in every state except the boot screens. While falling,
        // speed grows by 2 per tick. On each landing the speed is reversed with 4 taken off, and a
        // rising phase that loses 5 per tick brings it back to rest. After the third landing
        // (landingCount 3) the speed is zeroed and the banner stays at bannerRestY.
        if(state != 0 && (bannerY != bannerRestY || bounceVel != 0)) {
            if(bounceDir > 0) {
                bounceVel += 2;
                bannerY += bounceVel;
                if(bannerY >= bannerRestY) {
                    // Particle burst from both banner edges on each landing
                    int color = 0x84300E;
                    // Bursts start from both ends of a span 3/4 as wide as the banner, centred on
                    // the screen.
                    int spread = banner.getWidth() - (banner.getWidth() >> 2);
                    int left = (GameView.screenWidth >> 1) - (spread >> 1);
                    int size = 2;
                    // Particle size follows the screen class: 8 on 480x640 and up, 4 on 240x320
                    // and up, and 2 otherwise.
                    if(GameView.screenWidth >= 480 && GameView.screenHeight >= 640)
                        size = 8;
                    else
                    if(GameView.screenWidth >= 240 && GameView.screenHeight >= 320)
                        size = 4;
                    int originY = bannerRestY + banner.getHeight() - (size >> 1);
                    // Bursts weaken with each landing. With size 4, accelY is -4, -4 and -3 for
                    // landingCount 0, 1 and 2. The particle count is 10, 9 and 8, and the loop uses
                    // <=, so it spawns one more than that per edge.
                    int accelY = -size + ((landingCount * size) >> 3);
                    int count = 10 - ((landingCount * 10) >> 3);
                    for(int n = 0; n <= count; n++) {
                        // Radius ranges over half to nearly the full size. Velocity is mostly
                        // horizontal, at 8 to 12 sizes. Life is 8 to 11 ticks and is cut by an
                        // eighth per landing.
                        int radius = (size >> 1) + Random.nextInt(size >> 1);
                        int life = 8 + Random.nextInt(4);
                        int vx = -((size << 3) + Random.nextInt(size << 2));
                        int vy = -((size << 1) + Random.nextInt(size << 2));
                        int scaledLife = life - ((landingCount * life) >> 3);
                        // Velocities shrink by a quarter per landing, so on the third landing
                        // (landingCount 2) they are half of the first.
                        int scaledVx = vx - ((landingCount * vx) >> 2);
                        int scaledVy = vy - ((landingCount * vy) >> 2);
                        ParticlePool.spawn(left, originY, scaledVx, scaledVy, 0, accelY, radius, color, scaledLife);
                        // The right-edge particle mirrors the left one with x velocity negated, so
                        // both bursts spray outward from the banner.
                        ParticlePool.spawn(left + spread, originY, -scaledVx, scaledVy, 0, accelY, radius, color, scaledLife);
                    }

                    // The banner snaps to its rest line. After the third landing the speed is
                    // zeroed, and the loop condition fails from then on.
                    bannerY = bannerRestY;
                    landingCount++;
                    if(landingCount > 2)
                        bounceVel = 0;
                    else {
                        bounceVel -= 4;
                        bounceDir = -1;
                    }
                }
            } else {
                // While rising, the banner moves up by its speed, which drops by 5 each tick. When
                // the speed reaches zero it starts falling again from that height.
                bounceVel -= 5;
                if(bounceVel <= 0)
                    bounceVel = 0;
                bannerY -= bounceVel;
                if(bounceVel == 0)
                    bounceDir = 1;
            }
        }
        // Particles are stepped everywhere except on the boot screens.
        if(state != 0) {
            ParticlePool.update();
        }
        // A repaint is requested every unpaused tick, even when nothing moved.
        app.repaint();
    }

    /**
     * The offset moves one step every second call and turns around at two steps either way. With
     * step 2 it goes 0, 2, 4, 2, 0, -2, -4 and so on.
     */
    private void tickWobble() {
        wobbleTick++;
        if(wobbleTick > 1) {
            wobbleTick = 0;
            if(wobbleDir > 0) {
                wobbleOffset += wobbleStep;
                if(wobbleOffset >= wobbleStep << 1)
                    wobbleDir = -1;
            } else {
                wobbleOffset -= wobbleStep;
                if(wobbleOffset <= -(wobbleStep << 1))
                    wobbleDir = 1;
            }
        }
    }

    /**
     * Only the first call in a run sets the flash. A crash followed by the ground landing still
     * flashes once.
     */
    private void setGameOver() {
        if(!gameOver) {
            gameOver = true;
            flashPending = true;
        }
    }

    /**
     * The character animation advances one frame every 3 ticks and loops over the sprite's frame
     * sequence.
     */
    private void advanceFrame() {
        if(frameTick < 3) {
            frameTick++;
            if(frameTick >= 3) {
                frameTick = 0;
                // The frame index wraps by the current character's frame sequence length, so
                // switching characters keeps it in range after the next advance.
                frameIndex = (frameIndex + 1) % characterSprites[characterIndex].getFrameSequenceLength();
            }
        }
    }

    /**
     * Draws the active screen. A second switch then adds the bottom soft-key images, and the white
     * crash flash is drawn last so it covers everything. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
        case 0:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            switch (subState) {
            case 2:
                graphics.drawImage(logo, (GameView.screenWidth >> 1) - (logo.getWidth() >> 1), (GameView.screenHeight >> 1) - (logo.getHeight() >> 1), 20);
                break;

            case 3:
                // All five flags are drawn. Only the slot at menuIndex is shifted by the wobble.
                for(int slot = 0; slot < 5; slot++) {
                    int shift = 0;
                    if(slot == menuIndex)
                        shift = wobbleOffset;
                    languageSprite.setFrame(LANGUAGE_FRAMES[slot]);
                    languageSprite.setPosition(slotRects[slot].x + shift, slotRects[slot].y);
                    languageSprite.paint(graphics);
                }

                break;

            case 4:
                drawPanel(graphics, textRect);
                break;

            default:
                break;
            }
            break;
        case 1:
            drawBackground(graphics);
            drawGround(graphics);
            switch (subState) {
            case 0:
                drawBanner(graphics);
                for(int i = 0; i < menuCount; i++) {
                    String label = menuLabels[i];
                    // Item 2 is the sound item. It shows its label followed by the on or off text
                    // held in infoLines.
                    if(state == 1 && subState == 0 && i == 2)
                        label = label + " " + (SaveData.soundEnabled ? infoLines[0] : infoLines[1]);
                    if(i == selection)
                        drawMenuItem(graphics, menuRects[i], label, true);
                    else
                        drawMenuItem(graphics, menuRects[i], label, false);
                }

                break;

            case 1:
                drawScroll(graphics);
                break;

            case 2:
                drawButton(graphics, titleRect, title);
                drawFrame(graphics, frameSprite, GameView.screenWidth >> 1, aboutY, aboutW, aboutH);
                // The logo and two text lines form a block centred on aboutY, with half a line of
                // space between the logo and the text.
                int blockH = logo.getHeight() + (fontBody.lineHeight() << 1) + (fontBody.lineHeight() >> 1);
                int y = aboutY - (blockH >> 1);
                graphics.drawImage(logo, (GameView.screenWidth >> 1) - (logo.getWidth() >> 1), y, 20);
                y += logo.getHeight() + (fontBody.lineHeight() >> 1);
                fontBody.drawText(graphics, infoLines[0].toCharArray(), (GameView.screenWidth >> 1) - (fontBody.textWidth(infoLines[0].toCharArray()) >> 1), y, 20);
                y += fontBody.lineHeight();
                fontBody.drawText(graphics, infoLines[1].toCharArray(), (GameView.screenWidth >> 1) - (fontBody.textWidth(infoLines[1].toCharArray()) >> 1), y, 20);
                break;

            case 3:
                drawBanner(graphics);
                drawPanel(graphics, textRect);
                break;

            case 4:
                drawBanner(graphics);
                drawPanel(graphics, textRect);
                break;

            case 5:
                drawCharacterGrid(graphics);
                drawHint(graphics);
                break;

            default:
                break;
            }
            break;
        default:
            break;
        case 2:
            drawBackground(graphics);
            // Obstacles are drawn before the ground, so the ground covers the pipe bottoms.
            if(subState == 0 || subState == 1 || subState == 2)
                drawObstacles(graphics);
            drawGround(graphics);
            if(subState == 0 || subState == 1 || subState == 2) {
                int bob = 0;
                // Only the countdown bobs the sprite. In flight and on results it is drawn at its
                // true position.
                if(subState == 0)
                    bob = bobOffset;
                characterSprites[characterIndex].setFrame(frameIndex);
                characterSprites[characterIndex].setPosition(playerRect.x, playerRect.y + bob);
                characterSprites[characterIndex].paint(graphics);
            }
            switch (subState) {
            case 0:
                fontTitle.drawText(graphics, timeText.toCharArray(), (GameView.screenWidth >> 1) - (fontTitle.textWidth(timeText.toCharArray()) >> 1), (GameView.screenHeight >> 1) - fontTitle.lineHeight(), 20);
                drawBestScore(graphics);
                break;

            case 1:
                drawBestScore(graphics);
                drawScore(graphics);
                break;

            case 2:
                // Stage 0 still shows the play HUD. Stage 1 adds the title, stage 2 adds the
                // result frame with medal and scores, and stage 3 adds the hint.
                if(stage <= 0) {
                    drawBestScore(graphics);
                    drawScore(graphics);
                }
                if(stage > 0 && gameOver)
                    drawButton(graphics, titleRect, title);
                if(stage > 1) {
                    drawFrame(graphics, frameSprite, GameView.screenWidth >> 1, resultY, resultW, resultH);
                    // The medal and the score columns are centred a quarter of the frame width
                    // either side of the centre, pulled inward by a quarter of a frame tile.
                    int leftX = (GameView.screenWidth >> 1) - (resultW >> 2) + (frameSprite.getWidth() >> 2);
                    int rightX = (GameView.screenWidth >> 1) + (resultW >> 2) - (frameSprite.getWidth() >> 2);
                    int leftH = fontBody.lineHeight() + medalIcons[rank].getHeight() + (fontBody.lineHeight() >> 2);
                    int rightH = (fontBody.lineHeight() << 1) + fontBody.lineHeight() + (fontTitle.lineHeight() << 1);
                    // Spanish and Portuguese get small position tweaks. Both shift the left column
                    // and adjust the block heights, and Spanish also shifts the right column.
                    if(Assets.language.compareTo("es") == 0) {
                        leftX -= fontBody.spaceWidth() >> 1;
                        rightX -= fontBody.spaceWidth() >> 1;
                        leftH -= fontBody.lineHeight() >> 3;
                        rightH += fontBody.lineHeight() >> 2;
                    } else
                    if(Assets.language.compareTo("pt") == 0) {
                        leftX -= fontBody.spaceWidth() >> 1;
                        leftH -= fontBody.lineHeight() >> 3;
                        rightH += fontBody.lineHeight() >> 2;
                    }
                    fontBody.drawText(graphics, infoLines[0].toCharArray(), leftX - (fontBody.textWidth(infoLines[0].toCharArray()) >> 1), resultY - (leftH >> 1), 20);
                    graphics.drawImage(medalIcons[rank], leftX - (medalIcons[rank].getWidth() >> 1), (resultY + (leftH >> 1)) - medalIcons[rank].getHeight(), 20);
                    int y = resultY - (rightH >> 1);
                    fontBody.drawText(graphics, infoLines[1].toCharArray(), rightX - (fontBody.textWidth(infoLines[1].toCharArray()) >> 1), y, 20);
                    y += fontBody.lineHeight() + (fontBody.lineHeight() >> 2);
                    // The score column shows displayedScore, so it animates as update counts it
                    // up.
                    fontTitle.drawText(graphics, (displayedScore + "").toCharArray(), rightX - (fontTitle.textWidth((displayedScore + "").toCharArray()) >> 1), y, 20);
                    y += fontTitle.lineHeight() + (fontBody.lineHeight() >> 1);
                    fontBody.drawText(graphics, infoLines[2].toCharArray(), rightX - (fontBody.textWidth(infoLines[2].toCharArray()) >> 1), y, 20);
                    y += fontBody.lineHeight() + (fontBody.lineHeight() >> 2);
                    fontTitle.drawText(graphics, (bestScore + "").toCharArray(), rightX - (fontTitle.textWidth((bestScore + "").toCharArray()) >> 1), y, 20);
                }
                if(stage > 2)
                    drawHint(graphics);
                break;

            case 3:
                drawBanner(graphics);
                drawGameMenu(graphics);
                break;

            case 4:
                drawScroll(graphics);
                break;

            case 5:
                drawBanner(graphics);
                drawPanel(graphics, textRect);
                break;

            default:
                break;
            }
            break;
        }
        switch (state) {
        default:
            break;

        case 0:
            switch (subState) {
            case 3:
                drawBottomLeft(graphics);
                break;

            case 4:
                drawBottomLeft(graphics);
                drawBottomRight(graphics);
                break;

            default:
                break;
            }
            break;

        case 1:
            switch (subState) {
            case 0:
            case 5:
                drawBottomLeft(graphics);
                drawBottomRight(graphics);
                break;

            case 1:
            case 2:
                drawBottomRight(graphics);
                break;

            case 3:
            case 4:
                drawBottomLeft(graphics);
                drawBottomRight(graphics);
                break;

            default:
                break;
            }
            break;

        case 2:
            switch (subState) {
            default:
                break;

            case 0:
            case 4:
                drawBottomRight(graphics);
                break;

            // Result screens fall through to the two-corner case only once the hint shows. Until
            // then no corner images are drawn, matching the fact that keyPressed ignores input
            // before stage 3.
            case 2:
                if(stage <= 2)
                    break;

            case 1:
            case 3:
            case 5:
                drawBottomLeft(graphics);
                drawBottomRight(graphics);
                break;
            }
            break;
        }
        // The flash takes exactly one frame, because it is cleared as soon as it is painted.
        if(flashPending) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            flashPending = false;
        }
    }

    private void drawBottomLeft(Graphics graphics) {
        graphics.drawImage(bottomBar, 0, GameView.screenHeight - bottomBar.getHeight(), 20);
    }

    /**
     * Picks the bottom-right corner image for the current screen. Each branch right-aligns its
     * image to the screen corner.
     */
    private void drawBottomRight(Graphics graphics) {
        switch (state) {
        case 0:
            graphics.drawImage(cornerRight, GameView.screenWidth - cornerRight.getWidth(), GameView.screenHeight - cornerRight.getHeight(), 20);
            break;

        case 1:
            if(subState == 0)
                graphics.drawImage(cornerInfo, GameView.screenWidth - cornerInfo.getWidth(), GameView.screenHeight - cornerInfo.getHeight(), 20);
            else
            if(subState == 4 || subState == 3)
                graphics.drawImage(cornerRight, GameView.screenWidth - cornerRight.getWidth(), GameView.screenHeight - cornerRight.getHeight(), 20);
            else
                graphics.drawImage(cornerAlt, GameView.screenWidth - cornerAlt.getWidth(), GameView.screenHeight - cornerAlt.getHeight(), 20);
            break;

        case 2:
            if(subState == 1 || subState == 0)
                graphics.drawImage(cornerBottomRight, GameView.screenWidth - cornerBottomRight.getWidth(), GameView.screenHeight - cornerBottomRight.getHeight(), 20);
            else
            if(subState == 5)
                graphics.drawImage(cornerRight, GameView.screenWidth - cornerRight.getWidth(), GameView.screenHeight - cornerRight.getHeight(), 20);
            else
                graphics.drawImage(cornerAlt, GameView.screenWidth - cornerAlt.getWidth(), GameView.screenHeight - cornerAlt.getHeight(), 20);
            break;
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(bgColors[variant]);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        if(state == 2 && (subState == 0 || subState == 1 || subState == 2)) {
            if(variant == 1) {
                // The sign row sits one and a half sign heights above the waves. On short screens
                // it is clamped to at least 1/8 sign height below the top.
                int signY = (GameView.screenHeight - bottomHeight - waveTiles[1].getHeight()) - signImage.getHeight() - (signImage.getHeight() >> 1);
                if(signY < signImage.getHeight() >> 3)
                    signY = signImage.getHeight() >> 3;
                // On wide screens the signs are tiled left to right with a quarter-width gap.
                // Otherwise a single sign is centred.
                if(signCount > 1) {
                    for(int k = 0; k < signCount; k++)
                        graphics.drawImage(signImage, (signImage.getWidth() >> 3) + k * (signImage.getWidth() + (signImage.getWidth() >> 2)), signY, 20);

                } else {
                    graphics.drawImage(signImage, (GameView.screenWidth >> 1) - (signImage.getWidth() >> 1), signY, 20);
                }
                // A box in the top-right corner, filled in the current variant colour, is as wide
                // as the best-score label plus seven digits and two body lines tall. It sits
                // behind the best-score HUD.
                int hudW = fontBody.textWidth((Assets.texts[0].getText(24) + "0000000").toCharArray());
                graphics.fillRect(GameView.screenWidth - hudW, 0, hudW, fontBody.lineHeight() << 1);
            }
            // waveCount tiles cover the width. They sit on top of the ground strip.
            for(int j = 0; j < waveCount; j++)
                graphics.drawImage(waveTiles[variant], j * waveTiles[variant].getWidth(), (GameView.screenHeight - bottomHeight) - waveTiles[variant].getHeight(), 20);

        } else {
            // Outside live play, the waves and ground are pushed down by about half a wave height
            // plus twice bannerRestY, which leaves room for the banner menus.
            int shift = (waveTiles[variant].getHeight() >> 1) - (waveTiles[variant].getHeight() >> 4) + (bannerRestY << 1);
            for(int j = 0; j < waveCount; j++)
                graphics.drawImage(waveTiles[variant], j * waveTiles[variant].getWidth(), ((GameView.screenHeight - bottomHeight) - waveTiles[variant].getHeight()) + shift, 20);

        }
    }

    private void drawGround(Graphics graphics) {
        graphics.setColor(0xF7A535);
        // During play the ground strip is filled in a fixed colour, and the scrolled tiles are
        // drawn along its top.
        if(state == 2 && (subState == 0 || subState == 1 || subState == 2)) {
            graphics.fillRect(0, GameView.screenHeight - bottomHeight, GameView.screenWidth, bottomHeight);
            for(int j = 0; j < groundTileCount; j++)
                graphics.drawImage(groundTile, groundTileX[j], GameView.screenHeight - bottomHeight, 20);

        } else {
            // Uses the same shift as drawBackground so the ground stays under the waves on menu
            // screens.
            int shift = (waveTiles[variant].getHeight() >> 1) - (waveTiles[variant].getHeight() >> 4) + (bannerRestY << 1);
            graphics.fillRect(0, (GameView.screenHeight - bottomHeight) + shift, GameView.screenWidth, bottomHeight);
            for(int k = 0; k < groundTileCount; k++)
                graphics.drawImage(groundTile, groundTileX[k], (GameView.screenHeight - bottomHeight) + shift, 20);

        }
    }

    private void drawBanner(Graphics graphics) {
        // Particles are drawn before the banner, so the banner covers any that overlap it.
        ParticlePool.render(graphics);
        if(bannerRestY > 0) {
            // Enough filler tiles are stacked above the banner to reach the top of the screen for
            // any bannerRestY.
            int tiles = bannerRestY / bannerTile.getHeight() + 1;
            for(int j = 0; j < tiles; j++)
                graphics.drawImage(bannerTile, (GameView.screenWidth >> 1) - (bannerTile.getWidth() >> 1), bannerY - (j + 1) * bannerTile.getHeight(), 20);

        }
        graphics.drawImage(banner, (GameView.screenWidth >> 1) - (banner.getWidth() >> 1), bannerY, 20);
    }

    /**
     * The in-game menu always has three items. Item 0 is the sound toggle and shows the on or off
     * text after its label.
     */
    private void drawGameMenu(Graphics graphics) {
        for(int i = 0; i < 3; i++) {
            String label = menuLabels[i];
            if(state == 2 && subState == 3 && i == 0)
                label = label + " " + (SaveData.soundEnabled ? infoLines[0] : infoLines[1]);
            if(i == selection)
                drawMenuItem(graphics, gameMenuRects[i], label, true);
            else
                drawMenuItem(graphics, gameMenuRects[i], label, false);
        }

    }

    private void drawMenuItem(Graphics graphics, Rect rect, String label, boolean selected) {
        int shift = 0;
        if(selected)
            shift = wobbleOffset;
        drawFrame(graphics, panelSprite, rect.centerX() + shift, rect.centerY(), rect.width, rect.height);
        fontMenu.drawText(graphics, label.toCharArray(), (rect.centerX() - (fontMenu.textWidth(label.toCharArray()) >> 1)) + shift, rect.centerY() - (fontMenu.lineHeight() >> 1) - 1, 20);
    }

    private void drawScroll(Graphics graphics) {
        drawButton(graphics, titleRect, title);
        drawFrame(graphics, frameSprite, GameView.screenWidth >> 1, boxY, boxW, boxH);
        // While the help text is being wrapped, only the title and frame are drawn.
        if(busy)
            return;
        // The text window is inset three arrow heights from the top and bottom of the frame,
        // leaving room for the arrows.
        int top = (boxY - (boxH >> 1)) + arrowSprite.getHeight() * 3;
        int bottom = (boxY + (boxH >> 1)) - arrowSprite.getHeight() * 3;
        // The up arrow shows when the text is scrolled down, and the down arrow shows while more
        // text lies below.
        if(scrollPos > 0) {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition((GameView.screenWidth >> 1) - (arrowSprite.getWidth() >> 1), (top - arrowSprite.getHeight()) - (arrowSprite.getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        if(scrollPos < scrollMax) {
            arrowSprite.setFrame(0);
            arrowSprite.setPosition((GameView.screenWidth >> 1) - (arrowSprite.getWidth() >> 1), bottom + (arrowSprite.getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        // The clip keeps scrolled lines inside the window. Lines touching the frame's own edges
        // are skipped as well.
        graphics.setClip(0, top, GameView.screenWidth, bottom - top);
        for(int k = 0; k < lineCount; k++) {
            int lineY = (top + k * fontBody.lineHeight()) - scrollPos;
            if(lineY <= boxY - (boxH >> 1) || lineY + fontBody.lineHeight() >= boxY + (boxH >> 1))
                continue;
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is centred on the screen.
            fontBody.drawText(graphics, wrapper.line(k).toCharArray(), GameView.screenWidth >> 1, lineY, 17);
        }

        // The clip is reset so the soft-key images drawn after this are not cut off.
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Runs every tick, so holding up or down scrolls one body line per tick, clamped to
     * 0..scrollMax. If the text fits, scrollMax is zero or less and down does nothing.
     */
    private void handleScrollInput() {
        if((KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) && scrollPos > 0) {
            scrollPos -= fontBody.lineHeight();
            if(scrollPos < 0)
                scrollPos = 0;
        }
        if((KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) && scrollPos < scrollMax) {
            scrollPos += fontBody.lineHeight();
            if(scrollPos > scrollMax)
                scrollPos = scrollMax;
        }
    }

    /**
     * For each obstacle, pipe tiles are stacked upward from the top cap until they pass the screen
     * top, and downward from below the bottom cap to the ground. The caps are drawn after their
     * pipe tiles.
     */
    private void drawObstacles(Graphics graphics) {
        for(int i = 0; i < 5; i++) {
            int y = (gapCenterY[i] - (gapHeight >> 1)) - obstacleTopCap.getHeight();
            int tiles = y / obstaclePipe.getHeight() + 1;
            for(int t = 0; t < tiles; t++)
                graphics.drawImage(obstaclePipe, obstacleX[i] - (obstaclePipe.getWidth() >> 1), y - (t + 1) * obstaclePipe.getHeight(), 20);

            graphics.drawImage(obstacleTopCap, obstacleX[i] - (obstacleTopCap.getWidth() >> 1), y, 20);
            // y becomes the top of the lower pipe, and the bottom cap is then drawn one cap height
            // above it, right at the gap's lower edge.
            y = (gapCenterY[i] + (gapHeight >> 1)) + obstacleBottomCap.getHeight();
            tiles = ((GameView.screenHeight - bottomHeight) - y) / obstaclePipe.getHeight() + 1;
            for(int t = 0; t < tiles; t++)
                graphics.drawImage(obstaclePipe, obstacleX[i] - (obstaclePipe.getWidth() >> 1), y + t * obstaclePipe.getHeight(), 20);

            graphics.drawImage(obstacleBottomCap, obstacleX[i] - (obstacleBottomCap.getWidth() >> 1), y - obstacleBottomCap.getHeight(), 20);
        }

    }

    private void drawBestScore(Graphics graphics) {
        // The label and value are right-aligned with one space of margin, vertically centred on a
        // fontTitle line height from the top. The label font depends on variant.
        if(bestScore >= 0) {
            String label = bestLabel + ": ";
            String value = bestScore + "";
            BitmapFont labelFont = variant == 0 ? fontBody : fontMenu;
            int x = GameView.screenWidth - fontBody.spaceWidth() - labelFont.textWidth(label.toCharArray()) - fontTitle.textWidth(value.toCharArray());
            int y = fontTitle.lineHeight();
            labelFont.drawText(graphics, label.toCharArray(), x, (y - (labelFont.lineHeight() >> 1)) - 1, 20);
            x += labelFont.textWidth(label.toCharArray());
            fontTitle.drawText(graphics, value.toCharArray(), x, y - (fontTitle.lineHeight() >> 1), 20);
        }
    }

    private void drawScore(Graphics graphics) {
        // The score is centred horizontally on the line a quarter of the way down the screen.
        if(score >= 0) {
            String value = score + "";
            int x = (GameView.screenWidth >> 1) - (fontHud.textWidth(value.toCharArray()) >> 1);
            int y = (GameView.screenHeight >> 2) - (fontHud.lineHeight() >> 1);
            fontHud.drawText(graphics, value.toCharArray(), x, y, 20);
        }
    }

    private void drawCharacterGrid(Graphics graphics) {
        // Each cell shows the character's first frame on the left and the marker on the right. The
        // marker uses frame 1 for the chosen character and frame 0 for the others.
        drawFrame(graphics, frameSprite, GameView.screenWidth >> 1, gridY, gridW, gridH);
        for(int i = 0; i < 6; i++) {
            characterSprites[i].setFrame(0);
            // Every character is placed using the current player height, not its own, so all six
            // share a baseline.
            characterSprites[i].setPosition(characterRects[i].x, characterRects[i].centerY() - (playerRect.height >> 1));
            characterSprites[i].paint(graphics);
            if(i == characterIndex)
                selectMarker.setFrame(1);
            else
                selectMarker.setFrame(0);
            selectMarker.setPosition(characterRects[i].right() - selectMarker.getWidth(), characterRects[i].centerY() - (selectMarker.getHeight() >> 1));
            selectMarker.paint(graphics);
        }

    }

    private void drawHint(Graphics graphics) {
        drawButton(graphics, hintRect, hint);
    }

    private void drawButton(Graphics graphics, Rect rect, String label) {
        drawFrame(graphics, panelSprite, rect.centerX(), rect.centerY(), rect.width, rect.height);
        fontMenu.drawText(graphics, label.toCharArray(), rect.centerX() - (fontMenu.textWidth(label.toCharArray()) >> 1), rect.centerY() - (fontMenu.lineHeight() >> 1) - 1, 20);
    }

    private void drawPanel(Graphics graphics, Rect rect) {
        // On the boot prompt the panel is centred on screen. Elsewhere it is centred in the space
        // between the banner's rest position and the bottom bar.
        int centerY;
        if(state == 0)
            centerY = GameView.screenHeight >> 1;
        else
            centerY = bannerRestY + banner.getHeight() + ((((GameView.screenHeight - bottomBar.getHeight()) - bannerRestY - banner.getHeight()) >> 1));
        drawFrame(graphics, panelSprite, rect.centerX(), centerY, rect.width, rect.height);
        // The wrapped lines are centred vertically as a block around centerY, each drawn with the
        // horizontal-centre anchor.
        int y = (centerY - ((fontMenu.lineHeight() * lineCount) >> 1)) - 1;
        for(int k = 0; k < lineCount; k++) {
            fontMenu.drawText(graphics, wrapper.line(k).toCharArray(), rect.centerX(), y, 17);
            y += fontMenu.lineHeight();
        }

    }

    // Draws a nine-slice frame centered at (cx, cy) using frames 0..8 of the sprite
    private static void drawFrame(Graphics graphics, Sprite sprite, int cx, int cy, int width, int height) {
        // The height is raised to at least two tiles, so a frame always has a top row and a bottom
        // row.
        if(height < sprite.getHeight() << 1)
            height = sprite.getHeight() << 1;
        int left = cx - (width >> 1);
        int top = cy - (height >> 1);
        // Middle columns and rows are whole tiles. With 8 px tiles and a 40 px width, 4 middle
        // columns are drawn at left+8 through left+32. The right column is then drawn at left+32,
        // over the last one, so the outer edge always lands on the given width.
        int columns = (width - (sprite.getWidth() << 1)) / sprite.getWidth() + 1;
        int rows = (height - (sprite.getHeight() << 1)) / sprite.getHeight() + 1;
        int x = left;
        int y = top;
        sprite.setFrame(0);
        sprite.setPosition(left, y);
        sprite.paint(graphics);
        for(int r = 0; r < rows; r++) {
            y += sprite.getHeight();
            sprite.setFrame(3);
            sprite.setPosition(left, y);
            sprite.paint(graphics);
        }

        int bottomY = top + height - sprite.getHeight();
        sprite.setFrame(6);
        sprite.setPosition(left, bottomY);
        sprite.paint(graphics);
        for(int c = 0; c < columns; c++) {
            x += sprite.getWidth();
            int colY = top;
            sprite.setFrame(1);
            sprite.setPosition(x, colY);
            sprite.paint(graphics);
            for(int r = 0; r < rows; r++) {
                colY += sprite.getHeight();
                sprite.setFrame(4);
                sprite.setPosition(x, colY);
                sprite.paint(graphics);
            }

            int colBottom = top + height - sprite.getHeight();
            sprite.setFrame(7);
            sprite.setPosition(x, colBottom);
            sprite.paint(graphics);
        }

        int rightX = left + width - sprite.getWidth();
        int rightY = top;
        sprite.setFrame(2);
        sprite.setPosition(rightX, rightY);
        sprite.paint(graphics);
        for(int r = 0; r < rows; r++) {
            rightY += sprite.getHeight();
            sprite.setFrame(5);
            sprite.setPosition(rightX, rightY);
            sprite.paint(graphics);
        }

        int rightBottom = top + height - sprite.getHeight();
        sprite.setFrame(8);
        sprite.setPosition(rightX, rightBottom);
        sprite.paint(graphics);
    }

    /**
     * Reacts to one key press for the active screen. Soft keys come from keyCode, and directions
     * and fire come from KeyInput's current action and key state.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
        case 0:
            switch (subState) {
            case 2:
                // Any key cuts the logo wait down to at most 100 ms.
                if(timer > 100)
                    timer = 100;
                break;

            case 3:
                // Direction codes for moveMenuIndex are 0 up, 1 down, 2 left and 3 right. Only one
                // direction is handled per press.
                if(KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                    moveMenuIndex(0);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                    moveMenuIndex(1);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_LEFT) || KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                    moveMenuIndex(2);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_RIGHT) || KeyInput.isKeyHeld(KeyInput.KEY_6)) {
                    moveMenuIndex(3);
                    break;
                }
                if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))
                    setState(0, 4);
                break;

            case 4:
                // Either soft key answers the sound prompt. initLayout then builds the whole
                // layout and opens the main menu.
                if(KeyInput.isLeftSoftKey(keyCode)) {
                    enableSound();
                    initLayout();
                    break;
                }
                if(KeyInput.isRightSoftKey(keyCode)) {
                    disableSound();
                    initLayout();
                    break;
                }
                break;

            default:
                break;
            }
            break;

        case 1:
            switch (subState) {
            case 0:
                if(KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                    moveSelection(1);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                    moveSelection(-1);
                    break;
                }
                // The right soft key opens the exit confirmation.
                if(KeyInput.isRightSoftKey(keyCode)) {
                    setState(1, 4);
                    break;
                }
                if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5)) {
                    // Selection 0 opens character select, 1 help, 2 toggles sound, 3 about, and 4
                    // the store screen, which only exists when menuCount is 5.
                    switch (selection) {
                    case 0:
                        setState(1, 5);
                        break;

                    case 2:
                        toggleSound();
                        break;

                    case 1:
                        setState(1, 1);
                        break;

                    case 3:
                        setState(1, 2);
                        break;

                    case 4:
                        setState(1, 3);
                        break;
                    }
                    break;
                }
                break;

            case 1:
            case 2:
                if(KeyInput.isRightSoftKey(keyCode)) {
                    setState(1, 0);
                    break;
                }
                break;

            case 3:
                if(KeyInput.isLeftSoftKey(keyCode)) {
                    // The store screen's left soft key leaves the app with the store address read
                    // from the app properties.
                    GameMidlet.instance.exitWithUrl(storeUrl);
                    break;
                }
                if(KeyInput.isRightSoftKey(keyCode)) {
                    setState(1, 0);
                    break;
                }
                break;

            case 4:
                if(KeyInput.isLeftSoftKey(keyCode)) {
                    GameMidlet.exit();
                    break;
                }
                if(KeyInput.isRightSoftKey(keyCode)) {
                    setState(1, 0);
                    break;
                }
                break;

            case 5:
                if(KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                    moveCharacterIndex(0);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                    moveCharacterIndex(1);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_LEFT) || KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                    moveCharacterIndex(2);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_RIGHT) || KeyInput.isKeyHeld(KeyInput.KEY_6)) {
                    moveCharacterIndex(3);
                    break;
                }
                // Confirming a character starts a run with it. The right soft key returns to the
                // main menu with the top item selected.
                if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))
                    restartRun();
                else
                if(KeyInput.isRightSoftKey(keyCode)) {
                    selection = 0;
                    setState(1, 0);
                }
                break;

            default:
                break;
            }
            break;

        case 2:
            switch (subState) {
            case 3:
                if(KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                    moveSelection(1);
                    break;
                }
                if(KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                    moveSelection(-1);
                    break;
                }
                if(KeyInput.isRightSoftKey(keyCode)) {
                    // Resuming from the pause menu goes back to the countdown, so the 3 s timer
                    // restarts. The run's own music track is played again.
                    setState(2, 0);
                    GameView.musicPlayer.stop();
                    if(variant == 0)
                        GameView.musicPlayer.play(KeyCodes.keyMain, -1);
                    else
                        GameView.musicPlayer.play(KeyCodes.keyAlt, -1);
                    break;
                }
                // Pause menu items: 0 toggles sound, 1 opens help, and 2 asks whether to quit.
                if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))
                    switch (selection) {
                    case 0:
                        toggleSound();
                        break;

                    case 1:
                        setState(2, 4);
                        break;

                    case 2:
                        setState(2, 5);
                        break;
                    }
                break;

            case 4:
                if(KeyInput.isRightSoftKey(keyCode))
                    setState(2, 3);
                break;

            case 5:
                // Confirming quit drops the run and returns to the main menu. The right soft key
                // goes back to the pause menu.
                if(KeyInput.isLeftSoftKey(keyCode)) {
                    selection = 0;
                    setState(1, 0);
                    break;
                }
                if(KeyInput.isRightSoftKey(keyCode))
                    setState(2, 3);
                break;

            case 0:
                if(KeyInput.isRightSoftKey(keyCode))
                    openPauseMenu(true);
                break;

            case 1:
                if(KeyInput.isRightSoftKey(keyCode))
                    openPauseMenu(true);
                // A flap needs a live run and the player's bottom below the screen top. It sets
                // the upward speed directly and clears the gravity remainder, so each flap gives
                // the same lift.
                if((KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5)) && !gameOver && playerRect.bottom() > 0) {
                    velocityY = -jumpPower;
                    velocityFrac = 0;
                }
                break;

            case 2:
                // Result input is accepted only once the hint shows. Fire or the left soft key
                // starts a new run, and the right soft key goes to character select with menu
                // music.
                if(stage > 2)
                    if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))
                        restartRun();
                    else
                    if(KeyInput.isRightSoftKey(keyCode)) {
                        setState(1, 5);
                        GameView.musicPlayer.stop();
                        GameView.musicPlayer.play(0, -1);
                    }
                break;

            default:
                break;
            }
            break;
        }
    }

    /**
     * Turns sound on in memory and in the player. It does not save; toggleSound and initLayout
     * decide when to save and what to play.
     */
    private static void enableSound() {
        SaveData.soundEnabled = true;
        GameView.musicPlayer.setMusicEnabled(true);
        GameView.musicPlayer.setEffectsEnabled(true);
    }

    private static void disableSound() {
        SaveData.soundEnabled = false;
        GameView.musicPlayer.setMusicEnabled(false);
        GameView.musicPlayer.setEffectsEnabled(false);
    }

    /**
     * Moves between slots 0 (top), 1 and 2 (middle row) and 3 and 4 (bottom row). Up subtracts 2
     * with a floor of 0, so both 1 and 2 go to 0. Down takes 0 to 1, 1 to 3 and 2 to 4. Right
     * moves an odd slot to the next one, and left moves an even slot other than 0 to the previous
     * one.
     */
    private void moveMenuIndex(int direction) {
        switch (direction) {
        case 0:
            if(menuIndex > 0) {
                menuIndex -= 2;
                if(menuIndex < 0)
                    menuIndex = 0;
            }
            break;

        case 1:
            if(menuIndex == 0) {
                menuIndex++;
                break;
            }
            if(menuIndex < 3)
                menuIndex += 2;
            break;

        case 3:
            if(menuIndex % 2 == 1)
                menuIndex++;
            break;

        case 2:
            if(menuIndex > 0 && menuIndex % 2 == 0)
                menuIndex--;
            break;
        }
    }

    /**
     * Character grid of 6 cells in 3 rows of 2. Even cells are on the left and odd ones on the
     * right. Up and down move by 2 and stay within 0..5.
     */
    private void moveCharacterIndex(int direction) {
        switch (direction) {
        case 0:
            if(characterIndex > 1)
                characterIndex -= 2;
            break;

        case 1:
            if(characterIndex < 4)
                characterIndex += 2;
            break;

        case 2:
            if(characterIndex % 2 == 1)
                characterIndex--;
            break;

        case 3:
            if(characterIndex % 2 == 0)
                characterIndex++;
            break;
        }
    }

    /**
     * Flips the saved sound flag and saves it at once. Turning sound on restarts track 0, so the
     * menu music plays even when toggled from the pause menu.
     */
    private static void toggleSound() {
        SaveData.soundEnabled = !SaveData.soundEnabled;
        SaveData.save();
        if(SaveData.soundEnabled) {
            enableSound();
            GameView.musicPlayer.stop();
            GameView.musicPlayer.play(0, -1);
        } else {
            disableSound();
        }
    }

    /**
     * Only called from states 1 and 2, where count is 4 or 5, or 3. Moving past either end wraps
     * around, so up from 0 selects the last item.
     */
    private void moveSelection(int direction) {
        int count = 0;
        switch (state) {
        default:
            break;

        case 1:
            count = menuCount;
            break;

        case 2:
            count = 3;
            break;
        }
        if(direction > 0)
            selection = (selection + 1) % count;
        else
        if(selection > 0)
            selection--;
        else
            selection = count - 1;
    }

    /**
     * Does nothing after a crash. Otherwise it selects the top item and enters the pause menu,
     * where setState drops the banner. Only the key path restarts the menu track.
     */
    private void openPauseMenu(boolean playMusic) {
        if(!gameOver) {
            selection = 0;
            setState(2, 3);
            if(playMusic) {
                GameView.musicPlayer.stop();
                GameView.musicPlayer.play(0, -1);
            }
        }
    }

    /**
     * Loads saved data and enters boot. The next update loads the assets.
     */
    public final void start() {
        SaveData.load();
        state = 0;
        subState = 0;
    }

    /**
     * Leaving the app stops music and restarts the banner drop for when the screen returns. A
     * countdown or flight in progress is moved to the pause menu.
     */
    public final void pause() {
        if(state != 0) {
            GameView.musicPlayer.stop();
            resetBanner();
            // openPauseMenu(false) leaves the music stopped. resume picks the track later.
            if(state == 2 && (subState == 0 || subState == 1))
                openPauseMenu(false);
        }
    }

    /**
     * Live play screens get their variant's track back, and every other screen gets track 0.
     */
    public final void resume() {
        if(state != 0) {
            GameView.musicPlayer.stop();
            if(state == 2 && (subState == 0 || subState == 1 || subState == 2)) {
                if(variant == 0)
                    GameView.musicPlayer.play(KeyCodes.keyMain, -1);
                else
                    GameView.musicPlayer.play(KeyCodes.keyAlt, -1);
            } else {
                GameView.musicPlayer.play(0, -1);
            }
        }
    }

    /**
     * Builds all layout values from the screen size and loaded images, then opens the main menu.
     * The language flag sprite is only used by the boot grid, so it is released here before the
     * garbage collector is asked to run.
     */
    private void initLayout() {
        busy = true;
        Assets.releaseSprites(new int[] {0});
        languageSprite = null;
        System.gc();
        score = 0;
        displayedScore = 0;
        characterIndex = 0;
        // The player starts at a quarter of the screen width, with its top one sprite height above
        // the middle of the screen.
        playerRect = new Rect(GameView.screenWidth >> 2, (GameView.screenHeight >> 1) - characterSprites[0].getHeight(), characterSprites[0].getWidth(), characterSprites[0].getHeight());
        frameIndex = 0;
        // Flap strength is 3/8 of the player height, plus 1 on 240x320 and larger. A 32 px
        // character gets 16 - 4 + 1 = 13 px per tick upward.
        jumpPower = (playerRect.height >> 1) - (playerRect.height >> 3);
        if(GameView.screenWidth >= 240 && GameView.screenHeight >= 320)
            jumpPower++;
        // Scroll speed follows the screen class: 8 px per tick on 480x640 and up, 4 on 240x320 and
        // up, and 2 otherwise.
        if(GameView.screenWidth >= 480 && GameView.screenHeight >= 640)
            scrollSpeed = 8;
        else
        if(GameView.screenWidth >= 240 && GameView.screenHeight >= 320)
            scrollSpeed = 4;
        else
            scrollSpeed = 2;
        velocityY = 0;
        velocityFrac = 0;
        gravityPeriod = 20;
        if(GameView.screenHeight >= 640 && GameView.screenWidth >= 480)
            gravity = 40;
        else
        if(GameView.screenHeight >= 320)
            gravity = 20;
        else
            gravity = 10;
        // The margin is half of the height beyond 640, 320 or 160 for the screen class. A 240x400
        // screen gets (400-320)/2 = 40.
        int margin;
        if(GameView.screenHeight >= 640 && GameView.screenWidth >= 480)
            margin = GameView.screenHeight - 640 >> 1;
        else
        if(GameView.screenHeight >= 320)
            margin = GameView.screenHeight - 320 >> 1;
        else
            margin = GameView.screenHeight - 160 >> 1;
        // The ground absorbs the spare margin, and the banner rests at half of it.
        bottomHeight = margin + groundTile.getHeight();
        bannerRestY = margin >> 1;
        resetBanner();
        // The first obstacle starts half a screen beyond the right edge, measured by height in
        // landscape.
        spawnX = GameView.screenWidth + (GameView.screenWidth >> 1);
        if(GameView.screenWidth > GameView.screenHeight)
            spawnX = GameView.screenHeight + (GameView.screenHeight >> 1);
        int halfMargin = margin >> 1;
        // The field centre is midway between half the margin and the top of the ground. At 400 px
        // tall with margin 40 and a 32 px ground tile, that is 20 + (400-72-20)/2 = 174.
        fieldCenterY = halfMargin + ((GameView.screenHeight - bottomHeight) - halfMargin >> 1);
        // Obstacles are three pipe widths apart, so five of them span 15 pipe widths before
        // recycling.
        obstacleSpacing = obstaclePipe.getWidth() * 3;
        // The gap is 3.5 player heights, and a quarter height more on small screens. A 32 px
        // character gets 96 + 16 = 112 px.
        gapHeight = playerRect.height * 3 + (playerRect.height >> 1);
        if(GameView.screenWidth < 240 || GameView.screenHeight < 320)
            gapHeight += playerRect.height >> 2;
        // gapRange is the widest random offset of the gap centre from fieldCenterY in
        // pickGapCenterY. It keeps gaps clear of the top cap and the ground.
        gapRange = (fieldCenterY - halfMargin) - (obstaclePipe.getHeight() >> 1) - obstacleTopCap.getHeight() - (gapHeight >> 1);
        // Enough wave tiles to cover the width, plus one for the partial tile at the end.
        waveCount = GameView.screenWidth / waveTiles[0].getWidth() + 1;
        groundTileCount = GameView.screenWidth / groundTile.getWidth() + 3;
        groundTileX = new int[groundTileCount];
        for(int b = 0; b < groundTileCount; b++)
            groundTileX[b] = b * groundTile.getWidth();

        signCount = 1;
        // Wide screens tile signs across the width. Otherwise signCount stays 1 and drawBackground
        // centres a single sign.
        if(GameView.screenWidth > signImage.getWidth() + (signImage.getWidth() >> 1))
            signCount = GameView.screenWidth / signImage.getWidth() + 1;
        bobOffset = 0;
        bobDir = 1;
        bobFrac = 0;
        bobPeriod = 10;
        // Bob speed and height follow the screen class. A 480x640 screen moves 1.5 px per tick up
        // to 8 px each way.
        if(GameView.screenHeight >= 640 && GameView.screenWidth >= 480) {
            bobStep = 15;
            bobAmp = 8;
        } else
        if(GameView.screenHeight >= 320) {
            bobStep = 10;
            bobAmp = 4;
        } else {
            bobStep = 5;
            bobAmp = 2;
        }
        // Menu items are 1.5 menu lines tall and three quarters of the screen's shorter side wide.
        int itemH = fontMenu.lineHeight() + (fontMenu.lineHeight() >> 1);
        int itemW = GameView.screenWidth - (GameView.screenWidth >> 2);
        if(GameView.screenWidth > GameView.screenHeight)
            itemW = GameView.screenHeight - (GameView.screenHeight >> 2);
        // The free height, minus the items, is split into menuCount - 1 gaps plus 6 more. With 300
        // px free, 4 items of 18 px give (300-72)/9 = 25.
        spacing = (((GameView.screenHeight - banner.getHeight()) - bottomBar.getHeight()) - itemH * menuCount) / ((menuCount - 1) + 6);
        if(spacing < 1)
            spacing = 1;
        // The menu block is centred vertically between the banner's rest bottom and the bottom
        // bar.
        int menuTop = bannerRestY + banner.getHeight() + ((((((GameView.screenHeight - bottomBar.getHeight()) - (bannerRestY + banner.getHeight())) - menuCount * itemH) - (menuCount - 1) * spacing) >> 1));
        menuRects = new Rect[menuCount];
        for(int m = 0; m < menuCount; m++)
            menuRects[m] = new Rect((GameView.screenWidth >> 1) - (itemW >> 1), menuTop + m * (itemH + spacing), itemW, itemH);

        int gameMenuOffset;
        // The 3-item in-game menu is pushed down so it sits lower in the same area as the 4- or
        // 5-item main menu. When spacing has hit its 1 px floor, gameMenuStep adds 1 px per item to
        // keep the items apart.
        if(menuCount == 5)
            gameMenuOffset = itemH + spacing;
        else
            gameMenuOffset = (itemH >> 1) + spacing;
        int gameMenuStep = 0;
        if(spacing <= 1)
            gameMenuStep = 1;
        gameMenuRects = new Rect[3];
        for(int m = 0; m < 3; m++)
            gameMenuRects[m] = new Rect(menuRects[m].x, menuRects[m].y + gameMenuOffset + m * gameMenuStep, itemW, itemH);

        // Portuguese and French widen the in-game menu items by an eighth and re-centre them.
        if(Assets.language.compareTo("pt") == 0 || Assets.language.compareTo("fr") == 0) {
            for(int m = 0; m < 3; m++) {
                gameMenuRects[m].width += itemW >> 3;
                gameMenuRects[m].x = (GameView.screenWidth >> 1) - (gameMenuRects[m].width >> 1);
            }

        }
        // The title button sits half an item height below the top. Spanish widens it by a quarter,
        // capped at 15/16 of the screen width.
        titleRect = new Rect((GameView.screenWidth >> 1) - (itemW >> 1), itemH >> 1, itemW, itemH);
        if(Assets.language.compareTo("es") == 0) {
            titleRect.width += itemW >> 2;
            if(titleRect.width > GameView.screenWidth - (GameView.screenWidth >> 4))
                titleRect.width = GameView.screenWidth - (GameView.screenWidth >> 4);
            titleRect.x = (GameView.screenWidth >> 1) - (titleRect.width >> 1);
        }
        textRect = new Rect((GameView.screenWidth >> 1) - (itemW >> 1), menuRects[0].y + (menuRects[0].height >> 1), itemW, itemH);
        // A cell is as wide as the character plus one and a half marker widths, leaving room for
        // the marker on its right.
        cellW = playerRect.width + selectMarker.getWidth() + (selectMarker.getWidth() >> 1);
        // A cell is as tall as the character or the marker, whichever is taller.
        cellH = playerRect.height <= selectMarker.getHeight() ? selectMarker.getHeight() : playerRect.height;
        // The grid frame is 3.5 cells wide but never narrower than a menu item.
        gridW = cellW * 3 + (cellW >> 1);
        if(gridW < itemW)
            gridW = itemW;
        // The character grid frame is 7.5 cell heights tall with three rows inside. rowGap splits
        // what remains into four equal gaps.
        gridH = cellH * 7 + (cellH >> 1);
        // The height left after the hint button and the grid is split into thirds. The grid centre
        // sits 1.25 thirds plus half its height from the top.
        int slotGap = ((GameView.screenHeight - bottomBar.getHeight()) - itemH) - gridH;
        slotGap /= 3;
        gridY = slotGap + (slotGap >> 2) + (gridH >> 1);
        int colGap = (gridW - (cellW << 1)) / 3;
        int rowGap = (gridH - cellH * 3) / 4;
        // The two columns are centred on the screen with colGap between them. The top row starts
        // 1.5 cell heights plus one rowGap above the grid centre.
        int cellX = (GameView.screenWidth >> 1) - cellW - (colGap >> 1);
        int cellY = gridY - cellH - (cellH >> 1) - rowGap;
        for(int r = 0; r < 3; r++) {
            characterRects[r << 1] = new Rect(cellX, cellY, cellW, cellH);
            characterRects[(r << 1) + 1] = new Rect(cellX + cellW + colGap, cellY, cellW, cellH);
            cellY += cellH + rowGap;
        }

        // The hint button sits below the grid, at two thirds of the leftover height plus the grid
        // height from the top.
        hintRect = new Rect((GameView.screenWidth >> 1) - (itemW >> 1), (slotGap << 1) + gridH, itemW, itemH);

        // The result frame holds two title lines and five body lines, and is centred between the
        // title and the hint.
        resultH = (fontTitle.lineHeight() << 1) + fontBody.lineHeight() * 5;

        resultW = gridW;
        resultY = titleRect.bottom() + ((hintRect.y - titleRect.bottom()) >> 1);

        rank = SaveData.rank;
        bestScore = SaveData.bestScore;
        // The about frame and the help box share one centre midway between the title's bottom and
        // the bottom bar. The help box fills that space minus two body lines.
        aboutY = titleRect.bottom() + ((((GameView.screenHeight - bottomBar.getHeight()) - titleRect.bottom()) >> 1));
        aboutW = gridW;
        aboutH = logo.getHeight() + (fontBody.lineHeight() << 2) + fontBody.lineHeight();
        boxY = aboutY;
        boxW = aboutW;
        boxH = ((GameView.screenHeight - bottomBar.getHeight()) - titleRect.bottom()) - (fontBody.lineHeight() << 1);
        setState(1, 0);
        // The sound choice just made is applied. Turning sound on starts the menu track.
        if(SaveData.soundEnabled) {
            enableSound();
            GameView.musicPlayer.stop();
            GameView.musicPlayer.play(0, -1);
        } else {
            disableSound();
        }
        busy = false;
    }

    /**
     * Gap centre height for a recycled or new obstacle. The spread widens with the score: level is
     * score+5, so a score below 5 uses half of gapRange, a score below 15 uses three quarters, and
     * higher scores use the full gapRange around fieldCenterY.
     */
    private int pickGapCenterY() {
        int level = score + 5;
        int range;
        if(level < thresholds[0])
            range = gapRange >> 1;
        else
        if(level < thresholds[1])
            range = gapRange - (gapRange >> 2);
        else
            range = gapRange;
        return fieldCenterY + Random.nextOffset(range);
    }

    private void restartRun() {
        // Each run picks look 0 or 1 at random, and with it the background colour and music track.
        variant = Random.nextInt(2) != 0 ? 1 : 0;
        velocityY = 0;
        velocityFrac = 0;
        score = 0;
        displayedScore = 0;
        // The player box is rebuilt from the chosen character sprite, so a character of a different
        // size gets matching hit boxes.
        playerRect = new Rect(GameView.screenWidth >> 2, (GameView.screenHeight >> 1) - characterSprites[characterIndex].getHeight(), characterSprites[characterIndex].getWidth(), characterSprites[characterIndex].getHeight());
        frameIndex = 0;
        for(int i = 0; i < 5; i++) {
            // Obstacles start off-screen at spawnX and are spaced obstacleSpacing apart.
            obstacleX[i] = spawnX + i * obstacleSpacing;
            // The gap spread depends on the score, which is reset above, so the first five gaps
            // use the narrowest range.
            gapCenterY[i] = pickGapCenterY();
        }

        gameOver = false;
        stage = 0;
        stageTicks = 0;
        // Entering the countdown also loads the 3 s timer and the run's texts.
        setState(2, 0);
        GameView.musicPlayer.stop();
        if(variant == 0)
            GameView.musicPlayer.play(KeyCodes.keyMain, -1);
        else
            GameView.musicPlayer.play(KeyCodes.keyAlt, -1);
    }

    /**
     * Puts the banner one banner height above the screen with a starting fall speed of 20, 10 or 5
     * by screen class. This restarts the drop animation in update.
     */
    private void resetBanner() {
        bannerY = -banner.getHeight();
        landingCount = 0;
        bounceDir = 1;
        if(GameView.screenHeight >= 640 && GameView.screenWidth >= 480)
            bounceVel = 20;
        else
        if(GameView.screenHeight >= 320)
            bounceVel = 10;
        else
            bounceVel = 5;
    }

    /**
     * Rank is the count of thresholds the best score reaches, from 0 to 3. It indexes medalIcons,
     * which has 4 entries. For example, a best score of 25 gives rank 2.
     */
    private int computeRank() {
        for(int i = thresholds.length - 1; i >= 0; i--)
            if(SaveData.bestScore >= thresholds[i])
                return i + 1;

        return 0;
    }

    private void updateTimeText() {
        // Seconds are rounded up, so 2001 ms shows 3, 1 ms shows 1 and 0 shows 0.
        int seconds = (timeLeft + 999) / 1000;
        timeText = seconds + "";
    }

    /**
     * Wraps a message for drawPanel at 7/8 of the panel width. It grows the panel by one menu line
     * per extra line plus 1 px. Three 12 px lines give 18 + 24 + 1 = 43 px.
     */
    private void wrapText(String message) {
        textRect.height = fontMenu.lineHeight() + (fontMenu.lineHeight() >> 1);
        int maxWidth = textRect.width - (textRect.width >> 3);
        wrapper = new TextLines(fontMenu);
        wrapper.wrap(message, maxWidth);
        lineCount = wrapper.totalHeight() / fontMenu.lineHeight();
        if(lineCount > 1)
            textRect.height += (lineCount - 1) * fontMenu.lineHeight() + 1;
    }

    /**
     * Switches screens and prepares the new one. This covers the banner drop, the timers, saving a
     * best score and the texts. lineCount is reset to 1 for screens that do not wrap text.
     */
    private void setState(int newState, int newSubState) {
        boolean dropBanner = false;
        // The main menu drops the banner again unless it is entered from the store or exit
        // screens, which already show it. Likewise the pause menu drops the banner unless it is
        // reached back from the quit prompt.
        if(newState == 1 && newSubState == 0) {
            if(state != 1 || subState != 3 && subState != 4)
                dropBanner = true;
        } else
        if(newState == 2 && newSubState == 3 && (state != 2 || subState != 5)) {
            dropBanner = true;
        }
        if(dropBanner)
            resetBanner();
        state = newState;
        subState = newSubState;
        switch (state) {
        default:
            break;

        case 0:
            switch (subState) {
            case 2:
                timer = 3000;
                break;

            case 4:
                // The chosen slot sets the language, loads its texts and reads the matching store
                // address from the app properties. English is the fallback, and any failure leaves
                // the address null.
                String code = LANG_CODES[menuIndex];
                Assets.setLanguage(code);
                Assets.loadTexts(0);
                try {
                    if(Assets.language.compareTo("pt") == 0)
                        storeUrl = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-pt-PT"));
                    else
                    if(Assets.language.compareTo("es") == 0)
                        storeUrl = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-es-ES"));
                    else
                    if(Assets.language.compareTo("fr") == 0)
                        storeUrl = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-fr-FR"));
                    else
                    if(Assets.language.compareTo("de") == 0)
                        storeUrl = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-de-DE"));
                    else
                        storeUrl = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-en-GB"));
                }
                catch(Exception exception1) {
                    storeUrl = null;
                }
                try {
                    buySetup = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("C2M-BuySetup"));
                }
                catch(Exception exception2) {
                    buySetup = null;
                }
                selection = 0;
                menuCount = 4;
                // Look for a "menu" entry in the comma separated buy setup
                String str = buySetup;
                String s1 = "menu";
                boolean flag1 = false;
                String s2 = str;
                if(str != null) {
                    do {
                        String s3 = s2.trim();
                        if(s3.startsWith(s1)) {
                            flag1 = true;
                            break;
                        }
                        int comma;
                        if((comma = s3.indexOf(",")) < 0)
                            s2 = "";
                        else
                            s2 = s3.substring(comma + 1, s3.length());
                    } while(s2 != "");
                }
                // The fifth menu item and its label appear only when the setup has that entry and
                // a store address was found.
                if(flag1 && storeUrl != null) {
                    menuCount = 5;
                    hasExtraMenu = true;
                }
                break;

            default:
                break;
            }
            break;

        case 1:
            // Menus always use the first look, so the background matches whatever run came before.
            if(variant != 0)
                variant = 0;
            break;

        case 2:
            switch (subState) {
            case 0:
                timeLeft = 3000;
                updateTimeText();
                break;

            case 2:
                // Result entry resets the count-up and stage timers. A new best score is saved
                // together with its rank.
                displayedScore = 0;
                stage = 0;
                stageTicks = 0;
                gameOver = true;
                if(score > SaveData.bestScore) {
                    SaveData.bestScore = score;
                    SaveData.rank = computeRank();
                    SaveData.save();
                }
                break;
            }
            break;
        }
        lineCount = 1;
        switch (state) {
        default:
            break;

        case 0:
            switch (subState) {
            default:
                break;

            case 4:
                title = Assets.texts[0].getText(2);
                wrapText(title);
                break;
            }
            break;

        case 1:
            switch (subState) {
            case 0:
                // Main-menu labels are refreshed each time so a language change shows up.
                // infoLines keeps the on and off texts for the sound item.
                menuLabels[0] = Assets.texts[0].getText(7);
                menuLabels[1] = Assets.texts[0].getText(8);
                menuLabels[2] = Assets.texts[0].getText(9);
                menuLabels[3] = Assets.texts[0].getText(10);
                if(hasExtraMenu)
                    menuLabels[4] = Assets.texts[0].getText(11);
                infoLines[0] = Assets.texts[0].getText(15);
                infoLines[1] = Assets.texts[0].getText(16);
                break;

            case 1:
                title = Assets.texts[0].getText(8);
                busy = true;
                // Help joins two texts with a blank line. scrollMax is the wrapped height minus
                // the visible window, which is inset three arrow heights top and bottom.
                infoLines[0] = Assets.texts[0].getText(25) + "\n\n" + Assets.texts[0].getText(27);
                int wrapWidth = boxW - (boxW >> 3);
                wrapper = new TextLines(fontBody);
                wrapper.wrap(infoLines[0], wrapWidth);
                lineCount = wrapper.totalHeight() / fontBody.lineHeight();
                int viewTop = (boxY - (boxH >> 1)) + arrowSprite.getHeight() * 3;
                int viewHeight = ((boxY + (boxH >> 1)) - arrowSprite.getHeight() * 3) - viewTop;
                scrollPos = 0;
                scrollMax = wrapper.totalHeight() - viewHeight;
                busy = false;
                break;

            case 2:
                title = Assets.texts[0].getText(10);
                // About shows the app name and version from the app properties, upper-cased.
                infoLines[0] = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Name")).toUpperCase();
                infoLines[1] = Assets.texts[0].getText(17) + " " + GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Version")).toUpperCase();
                break;

            case 3:
                title = Assets.texts[0].getText(18);
                wrapText(title);
                break;

            case 4:
                title = Assets.texts[0].getText(12);
                wrapText(title);
                break;

            case 5:
                hint = Assets.texts[0].getText(7);
                break;
            }
            break;

        case 2:
            switch (subState) {
            case 0:
                // Run texts are loaded at the countdown: result title, hint, result column labels
                // and the best-score label, which reuses the third result label.
                title = Assets.texts[0].getText(21);
                hint = Assets.texts[0].getText(7);
                infoLines[0] = Assets.texts[0].getText(22);
                infoLines[1] = Assets.texts[0].getText(23);
                infoLines[2] = Assets.texts[0].getText(24);
                bestLabel = Assets.texts[0].getText(24);
                break;

            case 2:
                if(score > SaveData.bestScore) {
                    SaveData.bestScore = score;
                    SaveData.rank = computeRank();
                    SaveData.save();
                }
                break;

            case 3:
                // Pause menu labels are 0 sound, 1 help and 2 quit. infoLines again holds the on
                // and off texts for the sound item.
                menuLabels[0] = Assets.texts[0].getText(9);
                menuLabels[1] = Assets.texts[0].getText(8);
                menuLabels[2] = Assets.texts[0].getText(13);
                infoLines[0] = Assets.texts[0].getText(15);
                infoLines[1] = Assets.texts[0].getText(16);
                break;

            case 4:
                title = Assets.texts[0].getText(8);
                busy = true;
                infoLines[0] = Assets.texts[0].getText(25) + "\n\n" + Assets.texts[0].getText(27);
                int helpWidth = boxW - (boxW >> 3);
                wrapper = new TextLines(fontBody);
                wrapper.wrap(infoLines[0], helpWidth);
                lineCount = wrapper.totalHeight() / fontBody.lineHeight();
                int helpTop = (boxY - (boxH >> 1)) + arrowSprite.getHeight() * 3;
                int helpHeight = ((boxY + (boxH >> 1)) - arrowSprite.getHeight() * 3) - helpTop;
                scrollPos = 0;
                scrollMax = wrapper.totalHeight() - helpHeight;
                busy = false;
                break;

            case 5:
                title = Assets.texts[0].getText(14);
                wrapText(title);
                break;
            }
            break;
        }
    }

}
