package game.view;

import app.screen.BackdropImages;
import app.screen.GameState;
import app.screen.Gfx;
import app.screen.ScreenCanvas;
import app.screen.ScreenMidlet;
import app.screen.SoundId;
import gfx.BitmapFont;
import game.KeyInput;
import game.ParticlePool;
import game.Random;
import game.Rect;
import game.track.TiledDrawer;
import text.TextLines;
import unnamed.BundleManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Game screen: holds the state, the per-tick update and the drawing of the screen, its HUD and icons.
public class Snake implements Screen {

   ScreenCanvas screen;
   BitmapFont font;
   BitmapFont smallFont;
   ParticlePool camera;

   final byte MODE_INTRO = 0;
   final byte MODE_MENU = 1;
   final byte MODE_GAME = 2;
   final byte INTRO_LOAD = 0;
   final byte INTRO_SETUP = 1;
   final byte INTRO_SPLASH = 2;
   final byte INTRO_TITLE = 3;
   final byte INTRO_PROMPT = 4;
   final byte MENU_MAIN = 0;
   final byte MENU_HELP = 1;
   final byte MENU_SETTINGS = 2;
   final byte MENU_ABOUT = 3;
   final byte GAME_PLAY = 0;
   final byte GAME_RESULT = 1;
   final byte GAME_PAUSE = 2;
   final byte GAME_HELP = 3;
   final byte GAME_SETTINGS = 4;
   final byte GAME_EXIT = 5;
   final byte DIR_UP = 0;
   final byte DIR_RIGHT = 1;
   final byte DIR_DOWN = 2;
   final byte DIR_LEFT = 3;
   final byte AI_IDLE = 0;
   final byte AI_FEED = 1;
   final byte AI_CHASE = 2;
   final byte AI_FLEE = 3;
   final int MENU_ITEMS = 7;
   final int BOT_COUNT = 15;
   final int RIVAL_COUNT = 4;
   final int ITEM_COUNT = 350;
   final int CENTER_X = 15;
   final int PLAYER_COUNT = 20;
   final int decimalPointIndex = 11;
   final int MAX_ENEMIES = 501;
   final int MAX_LEVELS = 5;
   final int MAX_BULLETS = 4;
   final int CENTER_Y = 20;
   final int SPLASH_TIME = 3000;
   final int STAGE_STEP = 500;
   final int BLINK_TIME = 500;
   final int MAX_TIME = 2000;
   final int TURN_DELAY = 300;
   final int BONUS_TIME = 10000;
   final int PAUSE_DELAY = 250;
   final int WAIT_DELAY = 500;
   final int REWARD_LIMIT = 1000;
   final int SCORE_CAP = 5000;
   final int RESPAWN_TIME = 5000;
   final int ROUND_TIME = 15000;
   final int EXIT_DELAY = 200;
   final int FADE_DELAY = 250;

   private int transitionTicks;

   Image backdropImage;
   Image imageBar;
   Image imageFrame;
   Image background;
   Image highlightImage;

   Sprite counterSprite;
   Sprite iconSprite;
   Sprite panelSprite;
   Sprite bodySprite;
   Sprite headSprite;
   Sprite plainSprite;
   Sprite foodSprite;
   Sprite arrowSprite;
   Sprite effectSprite;
   Sprite markSprite;
   Sprite kind3Sprite;
   Sprite kind2Sprite;
   Sprite kind1Sprite;
   Sprite boxFrameSprite;
   Sprite highlightFrameSprite;
   TextLines soundPlayer;

   Rect[] buttonRects;
   Rect[] menuRects;
   Rect[] iconRects = new Rect[2];
   Rect playerBox;
   Rect infoBox;
   Rect pickBox;
   Rect focus;
   Rect itemZone;
   Rect enemyZone;
   Rect goalBox;
   Rect cursorBox;
   Rect[] segments = new Rect[501];
   Rect[][] groups = new Rect[4][501];
   Rect[] enemyBounds = new Rect[350];
   Rect buttonBox;
   Rect listBox;
   Rect markerBox;
   Rect soundButtonRect;

   int mode;
   int subMode;
   int pendingSubState;
   int animFrame;
   int scrollStep;
   int scrollOffset;
   int scrollSpeed;
   int energyAcc;
   int initialGrowth;
   int maxRank;
   int slideCurrent;
   int slideTarget;
   int energy;
   int energyMax;
   int fuel;
   int fuelAlt;
   int modeState;
   int nextSubState;
   int blinkSpeed;
   int blinkDir = 1;
   int blinkPos;
   int fadeAlpha;
   int keyRepeatTimer;
   int keyRepeatCode;
   int lastKey = -1;
   int selectedLevel;
   int shakeOffset;
   int rightOffset;
   /**
    * The three pulse values set positions; pulseLeft is one step left of zero and pulseRight sits
    * just past the highlight image width, the two ends scrollItems slides offsets between.
    */
   int pulseLeft;
   int pulseRight;
   int pulseTimer;
   int baseY;
   int offsetY;
   int rangeHigh;
   int slowLimit;
   int scrollPos;
   int scrollAccel;
   int menuIndex;
   int menuCount;
   int menuTop;
   int itemSpacing;
   int titleX;
   int titleY;
   int listScroll;
   int stage;
   int stageTimer;
   int resultTimer;
   int resultIndex;
   int resultCount;
   int countdown;
   int bonusTimer;
   int spawnTimer;
   int spawnCount;
   int enemyCount;
   int itemCount;
   int baseSpeed;
   int baseSize;
   int bottomMargin;
   int turnSpeed;
   int minSpeed;
   int tickStep;
   int bottomPadding;
   int viewWidth;
   int viewHeight;
   int gridSize;
   int rank;
   int lives;
   int playTime;
   int score;
   int highScore;
   int pressX = -1;
   int pressY = -1;
   int selectedButton = -1;
   int hoverButton = -1;
   int cellWidth = -1;
   int cellHeight = -1;
   int touchX;
   int touchY;
   int dragX;
   int dragY;
   int[] rivalHeadX = new int[4];
   int[] rivalHeadY = new int[4];
   int[] rivalScores = new int[4];
   int[] rivalSpeed = new int[4];
   int[] rivalDirection = new int[4];
   int[] rivalTargetX = new int[4];
   int[] rivalTargetY = new int[4];
   int[] rivalTimer = new int[4];
   int[] rivalState = new int[4];
   int[] rivalLength = new int[4];
   int[] rivalColor = new int[4];
   int[] rivalSkin = new int[4];
   int[] rivalRespawn = new int[4];
   int[] botScores = new int[15];
   int foodCount;
   int eatenCount;
   int bonusCount;
   int comboCount;
   int comboTimer;
   int[] foodValue = new int[350];
   int[] foodTimer = new int[350];
   int boostTimer;
   int boostCharge;
   int turnTimer;
   int direction;
   int[] rivalTurnTimer = new int[4];
   int[] rivalBoostTimer = new int[4];
   int[] rivalGrowth = new int[4];
   int[] rivalAngle = new int[4];
   int killCount;
   int[] rivalKills = new int[4];
   int slowTimer;
   int flashTimer;
   int shakeTimer;
   int[] rivalPrevDirection = new int[4];
   int levelIndex;
   int[] rivalNameIndex = new int[4];
   int lapCount;
   int[] rivalGoal = new int[4];
   int deathTimer;
   int rankOffset;
   int selectedItem;
   int focusIndex;
   int flagD;
   int hitCount;
   int missCount;
   int levelTime;
   int infoTop;
   int infoHeight;
   int infoWidth;
   int textTop;
   int textHeight;
   int panelHeight;
   int panelWidth;
   int cooldown;
   int worldWidth;
   int worldHeight;
   int marginX;
   int marginY;
   int step;
   int headX;
   int headY;
   int moveX;
   int moveY;
   int extraLength;
   int defaultType;
   int hubAX;
   int hubAY;
   int hubBX;
   int hubBY;
   int avatarFrame;
   int trailLen;
   int blinkTimer;
   int shedCooldown;
   int particleChance;
   int levelStep;
   int baseLevel;
   int[] rivalSize = new int[4];
   int[] rivalStep = new int[4];
   int[] rivalEyeAX = new int[4];
   int[] rivalEyeAY = new int[4];
   int[] rivalEyeBX = new int[4];
   int[] rivalEyeBY = new int[4];
   int[] rivalDropTimer = new int[4];
   int[] rivalBlinkTimer = new int[4];

   boolean paused;
   boolean dirty;
   boolean soundOn;
   boolean isDemo;
   boolean exitPending;
   boolean leftHinted;
   boolean rightHinted;
   boolean hintShown;
   boolean scrollDownDone;
   boolean inputLocked = true;
   boolean bossPending;
   boolean countdownActive;
   boolean[] foodVisible = new boolean[350];
   boolean[] foodMoving = new boolean[350];
   boolean[] foodLarge = new boolean[350];
   boolean paused2;
   boolean[] active2 = new boolean[4];
   boolean[] rivalBoosting = new boolean[4];
   boolean growRequested;
   boolean growDone;
   boolean bonusActive;
   boolean[] rivalTurning = new boolean[4];
   boolean blinkOn;
   boolean[] rivalHinted = new boolean[4];

   String titleText;
   String labelOptions;
   String helpText;
   String labelHighScore;
   String labelAbout;
   String labelBack;
   String labelExit;
   String labelResume;
   String labelSound;
   String hintText;
   String buttonText;
   String labelNext;
   String cancelText;
   String footerText;
   String noticeText;

   int centerX2 = ScreenCanvas.screenWidth >> 1;
   int centerY2 = ScreenCanvas.screenHeight >> 1;
   int offsetX;
   int offsetY2;
   int transitionStep;
   int lastSelected = -1;
   int lastLane = -1;
   int roamSteps;
   int selectCount;
   int[] colorPalette = new int[]{
         0xcccccc,
         0xbbbbbb,
         0xaaaaaa
   };

   public Snake(ScreenCanvas screen) {
      this.screen = screen;
   }

   /**
    * Runs one frame: nothing moves while the canvas reports itself paused or the local pause flag
    * is set, and repaint is requested only after a full update.
    */
   public void tick(long elapsed) {
      if (this.screen.isPaused()) {
         return;
      }
      // Scroll, transition, item scroll and timer advance in every mode before the mode-specific
      // step, so menus and the intro animate as well as play.
      if (!paused) {
         updateScroll();
         updateTransition(elapsed);
         scrollItems();
         updateTimer(elapsed);
         switch (mode) {
            case 0:
               switch (subMode) {
                  case 0x0000:
                     loadImages();
                     break;
                  case 0x0001:
                     layoutMenu();
                     break;
                  case 0x0002:
                     // The splash counts down by the real elapsed milliseconds; a long frame can
                     // push it below zero, and the next tick then moves on to the title state.
                     if (transitionTicks > 0) {
                        transitionTicks = (int) (transitionTicks - elapsed);
                        break;
                     }
                     changeState(0, 3, false);
                     break;
                  case 0x0003:
                     updateBlink();
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (subMode) {
                  case 0x0000:
                  case 0x0001:
                     updateBlink();
                     break;
                  case 0x0002:
                     adjustValue();
                     break;
                  default:
                     break;
               }
               break;
            case 2:
               switch (subMode) {
                  case 0x0000: {
                     // While input is locked, play logic is frozen, but the countdown and camera
                     // still advance, so an ending countdown can finish the round even with the
                     // snake stopped.
                     if (!inputLocked) {
                        updateWorld(elapsed);
                        // Hits are checked before the rank is recomputed, so food eaten this frame
                        // counts toward this frame's place.
                        checkHits();
                        updateRank(elapsed);
                        updatePlayTime(elapsed);
                        checkCollisions();
                     }
                     tickCountdown(elapsed);
                     camera.moveAll(cellWidth, cellHeight);
                     break;
                  }
                  case 0x0001:
                     updateStage(elapsed);
                     break;
                  case 0x0002:
                  case 0x0003:
                     updateBlink();
                     break;
                  case 0x0004:
                     adjustValue();
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
         ((Canvas) this.screen).repaint();
      }
   }

   // Slides the panel position towards the target of the current (or next) screen state and
   // sets a small bounce once it gets there.
   public void updateScroll() {
      // The bounce step is computed lazily as 1% of screen height, never below 1; for example a
      // 320-pixel screen gives 3.
      if (tickStep == 0) {
         tickStep = ScreenCanvas.screenHeight / 100;
         if (tickStep < 1) {
            tickStep = 1;
         }
      }
      // The bounce offset lasts only for the frame in which the panel arrives; it is cleared at
      // the start of every following tick.
      if (bottomPadding != 0) {
         bottomPadding = 0;
      }
      // The target also looks at the pending mode and sub-state, so the panel starts sliding
      // towards the next screen's position before the change takes effect.
      int target = 0;
      if (mode == 0x0001 || modeState == 0x0001) {
         if (subMode == 0x0000 || nextSubState == 0x0000 || subMode == 0x0003 || nextSubState == 0x0003) {
            target = 0x0001;
         } else if (subMode == 0x0001 || nextSubState == 0x0001 || subMode == 0x0002 || nextSubState == 0x0002) {
            target = 0x0002;
         }
      } else if (mode == 0x0002 || modeState == 0x0002) {
         if (subMode == 0x0002 || nextSubState == 0x0002 || subMode == 0x0005 || nextSubState == 0x0005) {
            target = 0x0003;
         } else if (subMode == 0x0001 || nextSubState == 0x0001) {
            target = 0x0001;
         } else if (subMode == 0x0003 || nextSubState == 0x0003 || subMode == 0x0004 || nextSubState == 0x0004) {
            target = 0x0002;
         }
      }
      // With no target the panel slides only downward in value towards the rest limit; it never
      // moves up towards it from below.
      if (target == 0x0000) {
         if (scrollPos != slowLimit) {
            // Each frame moves an eighth of the acceleration value; if that value is below 8 the
            // shift gives zero and the panel never moves.
            scrollPos -= scrollAccel >> 3;
            if (scrollPos < slowLimit) {
               scrollPos = slowLimit;
            }
         }
      } else if (target == 0x0001) {
         if (scrollPos != offsetY) {
            if (scrollPos < offsetY) {
               scrollPos += scrollAccel >> 3;
               if (scrollPos > offsetY) {
                  scrollPos = offsetY;
               }
               // The bounce is set only on the frame the target is reached, positive when arriving
               // from below and negative from above.
               if (scrollPos == offsetY) {
                  bottomPadding = tickStep;
               }
            } else {
               scrollPos -= scrollAccel >> 3;
               if (scrollPos < offsetY) {
                  scrollPos = offsetY;
               }
               if (scrollPos == offsetY) {
                  bottomPadding = -tickStep;
               }
            }
         }
      } else if (target == 0x0002) {
         if (scrollPos != rangeHigh) {
            if (scrollPos < rangeHigh) {
               scrollPos += scrollAccel >> 3;
               if (scrollPos > rangeHigh) {
                  scrollPos = rangeHigh;
               }
               if (scrollPos == rangeHigh) {
                  bottomPadding = tickStep;
               }
            } else {
               scrollPos -= scrollAccel >> 3;
               if (scrollPos < rangeHigh) {
                  scrollPos = rangeHigh;
               }
               if (scrollPos == rangeHigh) {
                  bottomPadding = -tickStep;
               }
            }
         }
      } else if (target == 0x0003) {
         // This target is approached only upward; a position already past it is left where it is.
         if (scrollPos != offsetY + baseY) {
            scrollPos += scrollAccel >> 3;
            if (scrollPos > offsetY + baseY) {
               scrollPos = offsetY + baseY;
            }
            if (scrollPos == offsetY + baseY) {
               bottomPadding = tickStep;
            }
         }
      }
   }

   /**
    * Up (action 1 or key code 0x32) lowers the value and down (action 2 or 0x38) raises it, in
    * steps of one font line height, clamped to the range 0 to the maximum.
    */
   public void adjustValue() {
      // Both directions can apply in the same frame; if both are held they cancel out, except at
      // the limits.
      if ((KeyInput.isActionActive(0x0001) || KeyInput.isKeyHeld(0x0032)) && energy > 0) {
         energy -= font.lineHeight();
         if (energy < 0) {
            energy = 0;
         }
      }
      if ((KeyInput.isActionActive(0x0002) || KeyInput.isKeyHeld(0x0038)) && energy < energyMax) {
         energy += font.lineHeight();
         if (energy > energyMax) {
            energy = energyMax;
         }
      }
   }

   public void checkHits() {
      checkItemHits();
      checkEnemyHits();
   }

   /**
    * Food is collected in a box around the head segment, enlarged on every side so near misses
    * still count.
    */
   public void checkItemHits() {
      if (paused2) {
         return;
      }
      if (itemZone == null) {
         itemZone = new Rect(0, 0, 0, 0);
      }
      int hit = 0;
      int margin;
      // Large screens (at least 320x480) use a margin of an eighth of the head width, smaller ones
      // a quarter; for a 16-pixel head that is 2 or 4 pixels, and never less than 1.
      if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
         margin = segments[0].width >> 3;
      } else {
         margin = segments[0].width >> 2;
      }
      if (margin < 1) {
         margin = 1;
      }
      itemZone.x = segments[0].x - margin;
      itemZone.y = segments[0].y - margin;
      itemZone.width = segments[0].width + (margin << 1);
      itemZone.height = segments[0].height + (margin << 1);
      // Only live food slots are tested; an empty slot may have no bounds.
      for (int index = 0; index < 350; ++index) {
         if (foodVisible[index] && itemZone.intersects(enemyBounds[index])) {
            eatItem(index);
         }
      }
      // A grow pickup is taken at most once: growDone has to stay false until the pickup is reset.
      if (growRequested && !growDone && itemZone.intersects(focus)) {
         grow();
      }
   }

   public void checkEnemyHits() {
      if (enemyZone == null) {
         enemyZone = new Rect(0, 0, 0, 0);
      }
      int hit = 0;
      int margin;
      if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
         margin = segments[0].width >> 3;
      } else {
         margin = segments[0].width >> 2;
      }
      if (margin < 1) {
         margin = 1;
      }
      // Same margin rule as the player, applied to each rival's head; entries with the active2
      // flag set are skipped.
      for (int index = 0; index < 4; ++index) {
         if (active2[index]) {
            continue;
         }
         enemyZone.x = groups[index][0].x - margin;
         enemyZone.y = groups[index][0].y - margin;
         enemyZone.width = groups[index][0].width + (margin << 1);
         enemyZone.height = groups[index][0].height + (margin << 1);
         for (int enemyIndex = 0; enemyIndex < 350; ++enemyIndex) {
            if (foodVisible[enemyIndex] && enemyZone.intersects(enemyBounds[enemyIndex])) {
               rivalEatItem(index, enemyIndex);
            }
         }
         // A rival can take the grow pickup only while its centre is on screen, so off-screen
         // rivals cannot take it unseen; the player has no such check.
         if (growRequested && !growDone && focus.centerX() >= 0 && focus.centerX() <= ScreenCanvas.screenWidth &&
               focus.centerY() >= 0 && focus.centerY() <= ScreenCanvas.screenHeight && enemyZone.intersects(focus)) {
            growEnemy(index);
         }
      }
   }

   // Ranks the player among 20 entrants: one place up for every rival or bot with a lower score.
   public void updateRank(long elapsed) {
      // The rank is frozen once the round has ended or the countdown has started.
      if (!paused2 && !countdownActive) {
         // 4 rivals plus 15 bots plus the player make 20 entrants; a tied score does not move the
         // player up.
         int place = 20;
         for (int index = 0; index < 4; index++) {
            if (!active2[index] && rivalScores[index] < score) {
               place--;
            }
         }
         for (int index = 0; index < 15; index++) {
            if (botScores[index] < score) {
               place--;
            }
         }
         if (place < 1) {
            place = 1;
         }
         rank = place;
         tickScoreboard(elapsed);
         // The smallest offset rank seen is kept as the best; zero means no value yet, so a best
         // of exactly 0 is replaced every tick. The offset is counted first, from the same rivals
         // as the place.
         if (rank - rankOffset < initialGrowth || initialGrowth == 0) {
            initialGrowth = rank - rankOffset;
         }
      }
   }

   /**
    * The scoreboard leaves out the rivals that are dead and waiting to respawn: updateRank does not
    * count them among the beaten, and rankOffset takes them off the place, so the place is the one
    * among the snakes still in the field.
    */
   public void tickScoreboard(long elapsed) {
      rankOffset = 0;
      for (int index = 0; index < 4; index++) {
         if (active2[index]) {
            rankOffset++;
         }
      }
   }

   // Adds the frame's time to playTime; tick calls it with the rest of the unlocked play step.
   public void updatePlayTime(long elapsed) {
      playTime = (int) (playTime + elapsed);
   }

   public void updateStage(long elapsed) {
      // The result screen runs in stages: stage 1 slides the counter up to maxRank, stage 2 slides
      // the other counter down to the best place, and stage 3 waits while bossPending is set.
      if (dirty && stage <= 4) {
         if (stage == 1) {
            if (slideCurrent != maxRank) {
               // The slide moves an eighth of the target per frame, at least 1; for example a
               // target of 40 takes 5 frames.
               int step = maxRank >> 3;
               if (step < 1) {
                  step = 1;
               }
               slideCurrent += step;
               if (slideCurrent >= maxRank) {
                  slideCurrent = maxRank;
                  stageTimer = 0;
               }
               // A slide frame returns early, so the 500 ms stage timer runs only once a slide has
               // finished.
               return;
            }
         } else if (stage == 2) {
            if (slideTarget != initialGrowth) {
               int step = initialGrowth >> 3;
               if (step < 1) {
                  step = 1;
               }
               slideTarget -= step;
               if (slideTarget <= initialGrowth) {
                  slideTarget = initialGrowth;
                  stageTimer = 0;
               }
               return;
            }
         } else if (stage == 3 && !bossPending) {
            ++stage;
         }
         // Leftover time carries over, so stages advance every 500 ms even when the frame time is
         // irregular; at most one stage is added per frame.
         stageTimer = (int) (stageTimer + elapsed);
         if (stageTimer >= 500) {
            stageTimer -= 500;
            ++stage;
         }
      }
   }

   public void startCountdown() {
      // The countdown lasts 1000 ms; once it reaches zero or below, endGame runs exactly once.
      countdown = 1000;
      countdownActive = true;
   }

   public void tickCountdown(long elapsed) {
      if (countdownActive && countdown > 0) {
         countdown = (int) (countdown - elapsed);
         if (countdown <= 0) {
            endGame();
         }
      }
   }

   public void endGame() {
      // The dirty flag makes ending idempotent: a second call does not reset the result animation
      // or restart the sound.
      if (!dirty) {
         dirty = true;
         stage = 0;
         stageTimer = 0;
         slideCurrent = 0;
         // The place counter starts at 20, last place, and slides down to the best place reached.
         slideTarget = 20;
         changeState(0x0002, 0x0001, false);
         // The current sound is stopped before the game-over sound is played; the -1 is passed
         // through as the play count.
         ScreenCanvas.musicPlayer.stop();
         ScreenCanvas.musicPlayer.play(SoundId.RESULT, -1);
      }
   }

   private void setupGame() {
      computeLayout();
      layoutButtons();
      reset();
      initLevels();
      initBoard();
   }

   public void paint(Graphics graphics) {
      paintBackground(graphics);
      switch (mode) {
         case 0:
            switch (subMode) {
               case 0x0002:
                  drawBackdrop(graphics);
                  break;
               case 0x0003:
                  drawCounters(graphics);
                  break;
               case 0x0004:
                  drawTitleArea(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 1:
            drawTitleBanner(graphics);
            switch (subMode) {
               case 0x0000:
                  drawPrimaryButtons(graphics);
                  break;
               case 0x0001:
                  drawOptionsMenu(graphics);
                  break;
               case 0x0002:
                  drawTextPanel(graphics);
                  break;
               case 0x0003:
                  drawAboutPanel(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 2:
            // Play mode draws the scene without the banner; every overlay state draws the banner
            // first.
            if (subMode != 0x0000) {
               drawTitleBanner(graphics);
            }
            switch (subMode) {
               case 0x0000:
                  drawScene(graphics);
                  break;
               case 0x0001:
                  drawResultBox(graphics);
                  break;
               case 0x0002:
                  drawSecondaryButtons(graphics);
                  break;
               case 0x0003:
                  drawOptionsMenu(graphics);
                  break;
               case 0x0004:
                  drawTextPanel(graphics);
                  break;
               case 0x0005:
                  drawHelpPanel(graphics);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      // The HUD is painted last so the icons stay above the scene and the panels.
      paintHud(graphics);
   }

   public void paintHud(Graphics graphics) {
      switch (mode) {
         case 0:
            switch (subMode) {
               case 0x0003:
                  paintLeftIcon(graphics);
                  break;
               case 0x0004:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (subMode) {
               case 0x0000:
               case 0x0001:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               case 0x0002:
                  paintRightIcon(graphics);
                  break;
               case 0x0003:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (subMode) {
               case 0x0000:
                  paintMarker(graphics);
                  paintCornerIcon(graphics);
                  break;
               case 0x0001:
                  // On the result screen the left icon appears only once the stages reach 4, after
                  // both counters have finished sliding.
                  if (stage >= 4) {
                     paintLeftIcon(graphics);
                  }
                  break;
               case 0x0002:
               case 0x0003:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               case 0x0004:
                  paintRightIcon(graphics);
                  break;
               case 0x0005:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   public void paintLeftIcon(Graphics graphics) {
      if (!leftHinted && !isDemo) {
         leftHinted = true;
      }
      // The shake offset moves the left icon leftward and rightOffset moves the right icon
      // outward; the icon frame is centred on the highlight image.
      int x = -shakeOffset;
      int y = ScreenCanvas.screenHeight - highlightImage.getHeight() - bottomMargin;
      graphics.drawImage(highlightImage, x, y, 0x0014);
      iconSprite.setFrame(0x0007);
      ((Layer) iconSprite).setPosition(x + (highlightImage.getWidth() >> 1) - (((Layer) iconSprite).getWidth() >> 1),
            y + (highlightImage.getHeight() >> 1) - (((Layer) iconSprite).getHeight() >> 1));
      iconSprite.paint(graphics);
   }

   public void paintRightIcon(Graphics graphics) {
      // The hint flag is set on the first paint outside a finished game, and never during the
      // demo.
      if ((mode != 0x0002 || subMode != 0x0000 || !dirty) && !hintShown && !isDemo) {
         hintShown = true;
      }
      int x = ScreenCanvas.screenWidth - highlightImage.getWidth() + rightOffset;
      int y = ScreenCanvas.screenHeight - highlightImage.getHeight() - bottomMargin;
      graphics.drawImage(highlightImage, x, y, 0x0014);
      switch (mode) {
         case 0:
            iconSprite.setFrame(0x0008);
            break;
         case 1:
            if (subMode == 0x0000) {
               iconSprite.setFrame(0x0005);
            } else if (subMode == 0x0003) {
               iconSprite.setFrame(0x0008);
            } else {
               iconSprite.setFrame(0x0005);
            }
            break;
         case 2:
            if (subMode == 0x0005 || subMode == 0x0001) {
               iconSprite.setFrame(0x0008);
            } else {
               iconSprite.setFrame(0x0005);
            }
            break;
         default:
            break;
      }
      ((Layer) iconSprite).setPosition(x + (highlightImage.getWidth() >> 1) - (((Layer) iconSprite).getWidth() >> 1),
            y + (highlightImage.getHeight() >> 1) - (((Layer) iconSprite).getHeight() >> 1));
      iconSprite.paint(graphics);
   }

   public void paintCornerIcon(Graphics graphics) {
      // Corner and marker controls are hidden once the round has ended or the countdown is
      // running.
      if (dirty || countdownActive) {
         return;
      }
      if ((mode != 0x0002 || subMode != 0x0000 || !dirty) && !hintShown && !isDemo) {
         hintShown = true;
      }
      iconSprite.setFrame(0x000a);
      ((Layer) iconSprite)
            .setPosition(ScreenCanvas.screenWidth - (((Layer) iconSprite).getWidth() + (((Layer) iconSprite).getWidth() >> 1)),
                  ScreenCanvas.screenHeight - (((Layer) iconSprite).getHeight() + (((Layer) iconSprite).getHeight() >> 1)));
      iconSprite.paint(graphics);
   }

   public void paintMarker(Graphics graphics) {
      if (dirty || countdownActive) {
         return;
      }
      graphics.drawImage(highlightImage, markerBox.x, markerBox.y, 0x0014);
      if (bonusActive) {
         iconSprite.setFrame(0x000e);
      } else {
         iconSprite.setFrame(0x000d);
      }
      ((Layer) iconSprite).setPosition(markerBox.centerX() - (((Layer) iconSprite).getWidth() >> 1),
            markerBox.centerY() - (((Layer) iconSprite).getHeight() >> 1));
      iconSprite.paint(graphics);
      // The marker label sits a quarter of a line above the box; anchor 0x18 is right and top in
      // lcdui terms.
      font.drawText(graphics, "* ".toCharArray(), markerBox.x, markerBox.y - (font.lineHeight() >> 2), 0x0018);
   }

   // Tiles the background image around the scrolled centre while playing; plain fill otherwise.
   public void paintBackground(Graphics graphics) {
      if (mode == 0x0002 && (subMode == 0x0000 || subMode == 0x0001)) {
         // The tiles cover from the scrolled centre outward by whole tile widths plus one extra
         // tile on each side; tiles fully off screen are skipped rather than drawn.
         int cols = (centerX2 + offsetX) / background.getWidth() + 1;
         int rows = (centerY2 + offsetY2) / background.getHeight() + 1;
         // For example with a centre of 120, no offset and 64-pixel tiles, cols is 2, drawing
         // starts at -8, and 6 columns are visited.
         int startX = centerX2 + offsetX - cols * background.getWidth();
         int startY = centerY2 + offsetY2 - rows * background.getHeight();
         int countX = (cols << 1) + 2;
         int countY = (rows << 1) + 2;
         int drawX = startX;
         int drawY = startY;
         for (int col = 0; col < countX; col++) {
            for (int row = 0; row < countY; row++) {
               if (drawX + background.getWidth() >= 0 && drawX < ScreenCanvas.screenWidth &&
                     drawY + background.getHeight() >= 0 && drawY < ScreenCanvas.screenHeight) {
                  graphics.drawImage(background, drawX, drawY, 0x0014);
               }
               drawY += background.getHeight();
            }
            drawX += background.getWidth();
            drawY = startY;
         }
      } else {
         graphics.setColor(0x171717);
         graphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
      }
   }

   // Drawing: splash, language tiles, banner, buttons, HUD, snake bodies, food and the grow pickup.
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
				// Only the panel at languageIndex shakes, and only while selectedItem equals
				// focusIndex. Counters with an index above selectedItem are not drawn.
				if (i == Gfx.languageIndex && selectedItem == focusIndex) {
					offsetX = blinkPos;
				}
				counterSprite.setFrame(i);
				((Layer) counterSprite).setPosition(Gfx.languageButtons[i].x + offsetX, Gfx.languageButtons[i].y);
				counterSprite.paint(graphics);
			}
		}
	}

	public void drawTitleArea(Graphics graphics) {
		drawTextLines(graphics, playerBox);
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
		int textX = rect.centerX() - (font.textWidth(label.toCharArray()) >> 1);
		int textY = rect.centerY() - (font.lineHeight() >> 1);
		font.drawText(graphics, label.toCharArray(), textX + offsetX, textY, Graphics.TOP | Graphics.LEFT);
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
		// The results rows appear only when bestPlace is nonzero and bestScore is positive. The level shown
		// is bestScore - 1.
		if (GameState.bestPlace == 0) {
			return;
		}
		if (GameState.bestScore <= 0) {
			return;
		}
		// The line gap is 3/8 of the small font height, at least 1 pixel. Example: height 16 gives
		// 4 + 2 = 6.
		int lineSpace = (smallFont.lineHeight() >> 2) + (smallFont.lineHeight() >> 3);
		if (lineSpace < 1) {
			lineSpace = 1;
		}
		// The three rows, plus four gaps of spacing, end at the bottom of the screen.
		int startY = ScreenCanvas.screenHeight - smallFont.lineHeight() * 3 - (lineSpace << 2);
		String hitsLabel = "";
		String valueLabel = "";
		int unusedCount = 0;
		String hitsText = new StringBuffer().append(labelNext).append(":").toString();
		font.drawText(graphics, hitsText.toCharArray(), ScreenCanvas.screenWidth >> 1,
				startY + smallFont.lineHeight() - font.lineHeight(), Graphics.TOP | Graphics.HCENTER);
		int rowY = startY + (smallFont.lineHeight() + lineSpace);
		String hintLabel = new StringBuffer().append(hintText).append(": ").toString();
		String hitsValue = new StringBuffer().append("#").append(GameState.bestPlace).toString();
		int rowWidth = font.textWidth(hintLabel.toCharArray()) + smallFont.textWidth(hitsValue.toCharArray());
		font.drawText(graphics, hintLabel.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (rowWidth >> 1),
				rowY + smallFont.lineHeight() - font.lineHeight() + hitCount, Graphics.TOP | Graphics.LEFT);
		smallFont.drawText(graphics, hitsValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (rowWidth >> 1), rowY,
				Graphics.TOP | Graphics.RIGHT);
		int rowY2 = rowY + (smallFont.lineHeight() + lineSpace);
		String labelValue = new StringBuffer().append(labelSound).append(": ").toString();
		String levelValue = new StringBuffer().append(GameState.bestScore - 1).append("").toString();
		int rowWidth2 = font.textWidth(labelValue.toCharArray()) + smallFont.textWidth(levelValue.toCharArray());
		font.drawText(graphics, labelValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (rowWidth2 >> 1),
				rowY2 + smallFont.lineHeight() - font.lineHeight() + hitCount, Graphics.TOP | Graphics.LEFT);
		smallFont.drawText(graphics, levelValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (rowWidth2 >> 1),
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
		int boxHeight = font.lineHeight() << 1;
		// The box centre sits just above the bottom edge: half the box height, plus 1/8 of it,
		// plus 1 pixel.
		int boxY = ScreenCanvas.screenHeight - (boxHeight >> 1) - (boxHeight >> 3) - 1;
		drawHighlightFrame(graphics, centerX, boxY, boxWidth, boxHeight);
		font.drawText(graphics, footerText.toCharArray(), centerX, boxY - (font.lineHeight() >> 1),
				Graphics.TOP | Graphics.HCENTER);
		// The clip is reset to the full screen, because drawHighlightFrame may have narrowed it.
		graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
	}

	public void drawSecondaryButtons(Graphics graphics) {
		if (pendingSubState == 0) {
			drawIconButton(graphics, menuRects[0], 0, true);
		} else {
			drawIconButton(graphics, menuRects[0], 0, false);
		}
		if (pendingSubState == 1) {
			drawIconButton(graphics, menuRects[1], 6, true);
		} else {
			drawIconButton(graphics, menuRects[1], 6, false);
		}
		if (pendingSubState == 2) {
			drawIconButton(graphics, menuRects[2], 9, true);
		} else {
			drawIconButton(graphics, menuRects[2], 9, false);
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
				offset = this.offsetY + this.baseY - this.scrollPos + this.smallFont.lineHeight();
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
		int lineY = smallFont.lineHeight() - (smallFont.lineHeight() >> 2) - offset;
		int extraY = 0;
		if ((ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640)) {
			extraY = (font.lineHeight() >> 3) + 2;
		} else if ((ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480)) {
			extraY = font.lineHeight() >> 2;
		}
		String labelText = new StringBuffer().append(labelSound).append(": ").toString();
		int labelX = marginX;
		font.drawText(graphics, labelText.toCharArray(), labelX, lineY + smallFont.lineHeight()
				- font.lineHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		int valueX = labelX + font.textWidth(labelText.toCharArray());
		smallFont.drawText(graphics, new StringBuffer().append(this.score - 1).append("").toString().toCharArray(),
				valueX, lineY, Graphics.TOP | Graphics.LEFT);
		String hintLabel = new StringBuffer().append(hintText).append(": ").toString();
		// The hint field is sized for "#0" so its left edge stays fixed. Wider counts extend past
		// the reserved width toward the right margin.
		int hintWidth = font.textWidth(hintLabel.toCharArray()) + smallFont.textWidth("#0".toCharArray())
				+ (smallFont.spaceWidth() >> 1);
		int hintX = ScreenCanvas.screenWidth - marginX - hintWidth;
		font.drawText(graphics, hintLabel.toCharArray(), hintX, lineY + smallFont.lineHeight()
				- font.lineHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		// The remaining count shown is never below 1.
		int remaining = this.rank - this.rankOffset;
		if (remaining < 1) {
			remaining = 1;
		}
		int remainingX = hintX + font.textWidth(hintLabel.toCharArray());
		smallFont.drawText(graphics, new StringBuffer().append("#").append(remaining).toString().toCharArray(),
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
		for (int s = 1; s < this.score; s++) {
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
		for (int k = this.score - 1; k >= 1; k--) {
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
		// Each of the four groups is drawn like the player body. An active group whose rivalRespawn is
		// not positive is skipped.
		for (int g = 0; g < 4; g++) {
			if (this.active2[g]) {
				if (this.rivalRespawn[g] <= 0) {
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
			int extra = this.rivalScores[g] - this.score;
			if (extra > 0) {
				if (extra > 125) {
					step += extra / 250;
				}
			}
			int dirA = 1;
			int palA = 0;
			// This uses the same bouncing palette walk as drawParticles, over rivalScores[g] segments.
			// Each group therefore starts from index 0 and needs at least 2 segments for
			// groups[g][1].
			for (int n = 1; n < this.rivalScores[g]; n++) {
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
			for (int m = this.rivalScores[g] - 1; m >= 1; m--) {
				// Here the on-screen test includes the edge pixel (<=), unlike the player body
				// test, which uses <.
				if (this.groups[g][m].x <= ScreenCanvas.screenWidth
						&& this.groups[g][m].right() >= 0) {
					if (this.groups[g][m].y <= ScreenCanvas.screenHeight
							&& this.groups[g][m].bottom() >= 0) {
						if (this.rivalBoosting[g] && this.rivalHinted[g]) {
							Gfx.fillRect(graphics, paletteColor(this.rivalColor[g], palA),
									this.groups[g][m].x - step, this.groups[g][m].y - step,
									this.groups[g][m].width + (step << 1), this.groups[g][m].height + (step << 1));
						} else {
							Gfx.fillRect(graphics, paletteColor(this.rivalColor[g], palA),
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
					int segSize = this.rivalSize[g] / 3;
					if (segSize < 4) {
						segSize = 4;
					}
					Gfx.fillRect(graphics, 0xffffff, this.rivalEyeAX[g] - (segSize >> 1),
							this.rivalEyeAY[g] - (segSize >> 1), segSize, segSize);
					Gfx.fillRect(graphics, 0xffffff, this.rivalEyeBX[g] - (segSize >> 1),
							this.rivalEyeBY[g] - (segSize >> 1), segSize, segSize);
					// rivalHeadY and rivalHeadX act as the head y and x of this group when the
					// angle is measured from the centre.
					double gAngle = Gfx.angle(this.rivalHeadY[g] - this.centerY2,
							this.rivalHeadX[g] - this.centerX2);
					int gOffset = (segSize / 3) - 1;
					if (gOffset < 2) {
						gOffset = 2;
					}
					int gAX = this.rivalEyeAX[g] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gAY = this.rivalEyeAY[g] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int gBX = this.rivalEyeBX[g] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gBY = this.rivalEyeBY[g] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int gSize = segSize - (segSize >> 2) - 1;
					if (gSize < 3) {
						gSize = 3;
					}
					// The nudge threshold comes from the player's baseSize, not from rivalSize[g].
					int baseSize = this.baseSize;
					if (Math.abs(this.rivalHeadY[g] - this.centerY2) <= baseSize) {
						if (this.rivalHeadX[g] < this.centerX2) {
							gAX++;
							gBX++;
						} else {
							gAX--;
							gBX--;
						}
					} else if (Math.abs(this.rivalHeadX[g] - this.centerX2) <= baseSize) {
						if (this.rivalHeadY[g] < this.centerY2) {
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
		// The loop covers all 350 slots. The foodVisible, enemyBounds, foodLarge, foodValue and foodTimer
		// arrays must each hold at least 350 entries.
		for (int k = 0; k < 350; k++) {
			if (this.foodVisible[k] && this.enemyBounds[k].x <= ScreenCanvas.screenWidth
					&& this.enemyBounds[k].right() >= 0) {
				if (this.enemyBounds[k].y <= ScreenCanvas.screenHeight
						&& this.enemyBounds[k].bottom() >= 0) {
					// The shake offset persists across loop iterations, but each branch resets the
					// axes it does not set, so no offset is carried over to the next sprite.
					if (this.foodLarge[k]) {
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
					// foodValue chooses the sprite sheet: 1, 2 or 3 for the kind sprites, anything
					// else for plainSprite. foodTimer chooses the frame within it.
					if (this.foodValue[k] == 1) {
						this.kind1Sprite.setFrame(this.foodTimer[k]);
						((Layer) this.kind1Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind1Sprite.paint(graphics);
					} else if (this.foodValue[k] == 2) {
						this.kind2Sprite.setFrame(this.foodTimer[k]);
						((Layer) this.kind2Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind2Sprite.paint(graphics);
					} else if (this.foodValue[k] == 3) {
						this.kind3Sprite.setFrame(this.foodTimer[k]);
						((Layer) this.kind3Sprite).setPosition(this.enemyBounds[k].x + offsetX,
								this.enemyBounds[k].y + offsetY);
						this.kind3Sprite.paint(graphics);
					} else {
						this.plainSprite.setFrame(this.foodTimer[k]);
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

   // Result box, option and text panels, frames, key handling, audio, pause menu and eating food.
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
        int rowGap = font.lineHeight() >> 3;
        int titleY = boxCy - (bonusCount >> 1) - hitCount - rowGap;
        String label = this.titleText;
        font.drawText(graphics, label.toCharArray(), boxCx, titleY, 17);
        int bottomY = boxCy + (bonusCount >> 1) + rowGap;
        // Lines appear as stage rises: 1 adds the level, 2 adds the rank, and 3 adds the notice
        // when bossPending is set.
        if (stage >= 1) {
            String labelText = new StringBuffer().append(labelHighScore).append(": ").toString();
            // The shown level is one less than the slideCurrent field.
            String valueText = new StringBuffer().append(slideCurrent - 1).append("").toString();
            int labelWidth = font.textWidth(labelText.toCharArray()) + smallFont.textWidth(valueText.toCharArray());
            int textX = boxCx - (boxW >> 1) + inset;
            font.drawText(graphics, labelText.toCharArray(), textX, bottomY - font.lineHeight() + hitCount, 20);
            smallFont.drawText(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.lineHeight(), 24);
        }
        if (stage >= 2) {
            String labelText = new StringBuffer().append(labelAbout).append(": ").toString();
            String valueText = new StringBuffer().append("#").append(slideTarget).toString();
            // Room is reserved for a two-digit "#00" value, not the real rank. That way the
            // right-aligned rank label does not shift as the rank gains digits.
            int labelWidth = font.textWidth(labelText.toCharArray()) + smallFont.textWidth("#00".toCharArray());
            int textX = boxCx + (boxW >> 1) - inset - labelWidth;
            font.drawText(graphics, labelText.toCharArray(), textX, bottomY - font.lineHeight() + hitCount, 20);
            smallFont.drawText(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.lineHeight(), 24);
        }
        if (stage >= 3 && bossPending) {
            int spacer = 0;
            int noticeWidth;
            // The notice width depends on the language. For boxW 320 it is 180 for "en", 220 for
            // "fr", and 200 for any other language.
            if (BackdropImages.language.compareTo("en") == 0) {
                noticeWidth = (boxW >> 1) + (boxW >> 4);
            } else if (BackdropImages.language.compareTo("fr") == 0) {
                noticeWidth = boxW - (boxW >> 2) - (boxW >> 4);
            } else {
                noticeWidth = (boxW >> 1) + (boxW >> 3);
            }
            int noticeHeight = font.lineHeight() * 3;
            // noticeHeight / 3 equals one font height. The notice is therefore centred one line
            // below the result box's bottom edge and overlaps it.
            int noticeCenterY = infoBox.bottom() + noticeHeight / 3;
            drawFrame(graphics, boxCx, noticeCenterY, noticeWidth, noticeHeight);
            font.drawText(graphics, noticeText.toCharArray(), boxCx, noticeCenterY - (font.lineHeight() >> 1), 17);
        }
    }

    public void drawOptionsMenu(Graphics graphics) {
        // Nothing is drawn while paused or until the panel slide-in has reached its end position.
        if (!paused && scrollPos == rangeHigh) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            int pad = 0;
            // Slots 0 to 5 are option tiles. The tile under animFrame is shifted sideways by
            // blinkPos, and the tile matching Gfx.languageIndex gets marker frame 7 under it.
            for (int slot = 0; slot < 6; slot++) {
                int shift = 0;
                if (animFrame == slot) {
                    shift = blinkPos;
                }
                counterSprite.setFrame(slot);
                ((Layer) counterSprite).setPosition(Gfx.languageButtons[slot].x + shift, Gfx.languageButtons[slot].y);
                counterSprite.paint(graphics);
                if (Gfx.languageIndex == slot) {
                    iconSprite.setFrame(7);
                    ((Layer) iconSprite).setPosition(Gfx.languageButtons[slot].centerX() - (((Layer) iconSprite).getWidth() >> 1) + shift, Gfx.languageButtons[slot].bottom());
                    iconSprite.paint(graphics);
                }
            }
            // Cursor index 6 stands for the sound button below the six tiles.
            boolean isLastSlot = false;
            if (animFrame == 6) {
                isLastSlot = true;
            }
            // Icon frame 1 is shown when sound is on and frame 2 when it is off.
            if (GameState.soundEnabled) {
                drawIconButton(graphics, soundButtonRect, 1, isLastSlot);
            } else {
                drawIconButton(graphics, soundButtonRect, 2, isLastSlot);
            }
        }
    }

    public void drawTextPanel(Graphics graphics) {
        if (!paused && scrollPos == rangeHigh) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            drawMessageList(graphics);
        }
    }

    public void drawMessageList(Graphics graphics) {
        // The upper arrow appears only when the list is scrolled away from the top. The lower
        // arrow appears only when there is more list below.
        if (energy > 0) {
            arrowSprite.setFrame(1);
            ((Layer) arrowSprite)
                    .setPosition(iconRects[0].centerX() - (((Layer) arrowSprite).getWidth() >> 1),
                    iconRects[0].centerY() - (((Layer) arrowSprite).getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        if (energy < energyMax) {
            arrowSprite.setFrame(0);
            ((Layer) arrowSprite)
                    .setPosition(iconRects[1].centerX() - (((Layer) arrowSprite).getWidth() >> 1),
                    iconRects[1].centerY() - (((Layer) arrowSprite).getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        // Drawing is clipped to the list band, and the clip is set back to the full screen before
        // returning.
        graphics.setClip(0, textTop, ScreenCanvas.screenWidth, textHeight);
        int rowY = 0;
        for (int row = 0; row < fuel; row++) {
            if (font != null) {
                rowY = textTop + row * font.lineHeight() - energy;
                // A row is drawn only when it lies strictly inside infoBox, so a row that touches
                // an edge is skipped instead of being cut in half.
                if (rowY > infoBox.y && rowY + font.lineHeight() < infoBox.bottom()) {
                    font.drawText(graphics, soundPlayer.line(row).toCharArray(), ScreenCanvas.screenWidth >> 1, rowY, 17);
                }
            }
        }
        // The image is placed relative to the last row's position: two line heights plus its own
        // height above it. If fuel is 0, rowY stays 0.
        int imageY = rowY - (font.lineHeight() << 1) - backdropImage.getHeight();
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
        if (selectedItem == focusIndex) {
            drawFrame(graphics, rect.centerX(), rect.centerY(), rect.width, rect.height);
            // The block of lines is centred vertically. For example, 4 lines of height 12 start 24
            // above the rect's centre.
            int textHeight = font.lineHeight() * fuel;
            int lineY = rect.centerY() - (textHeight >> 1);
            for (int line = 0; line < fuel; line++) {
                font.drawText(graphics, soundPlayer.line(line).toCharArray(), rect.centerX(), lineY, 17);
                lineY += font.lineHeight();
            }
        }
    }

    /**
     * One Rect is reused for every frame instead of allocating one per draw. drawHighlightFrame
     * writes to the same pickBox, so callers must not keep a reference to it. With an odd width
     * the frame leans left: width 101 centred at 50 starts at x 0.
     */
    public void drawFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        if (pickBox == null) {
            pickBox = new Rect(centerX - (width >> 1), centerY - (height >> 1), width, height);
        } else {
            if (pickBox.x != centerX - (width >> 1)) {
                pickBox.x = centerX - (width >> 1);
            }
            if (pickBox.y != centerY - (height >> 1)) {
                pickBox.y = centerY - (height >> 1);
            }
            if (pickBox.width != width) {
                pickBox.width = width;
            }
            if (pickBox.height != height) {
                pickBox.height = height;
            }
        }
        TiledDrawer.frameSpriteBorder(graphics, boxFrameSprite, pickBox);
    }

    /**
     * Same reuse of pickBox as drawFrame, but the border is drawn with the highlight sprite.
     */
    public void drawHighlightFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        if (pickBox == null) {
            pickBox = new Rect(centerX - (width >> 1), centerY - (height >> 1), width, height);
        } else {
            if (pickBox.x != centerX - (width >> 1)) {
                pickBox.x = centerX - (width >> 1);
            }
            if (pickBox.y != centerY - (height >> 1)) {
                pickBox.y = centerY - (height >> 1);
            }
            if (pickBox.width != width) {
                pickBox.width = width;
            }
            if (pickBox.height != height) {
                pickBox.height = height;
            }
        }
        TiledDrawer.frameSpriteBorder(graphics, highlightFrameSprite, pickBox);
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
                        if (transitionTicks > 100) {
                            transitionTicks = 100;
                        }
                        break;
                    case 3:
                        // Input is ignored until the menu animation has finished. Select moves on
                        // to the sound prompt, and the direction keys move the slot cursor.
                        if (selectedItem == focusIndex) {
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
                        if (selectedItem == focusIndex && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(5) || KeyInput.isKeyHeld(53))) {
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
                        if (animFrame < 6) {
                            Gfx.languageIndex = animFrame;
                            loadLabels();
                        } else if (animFrame == 6) {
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
                        if (!dirty && !countdownActive && !paused2) {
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
                                    boostTimer = 0;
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
                        if (selectedItem == focusIndex && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(5) || KeyInput.isKeyHeld(53))) {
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
                        if (animFrame < 6) {
                            Gfx.languageIndex = animFrame;
                            loadLabels();
                        } else if (animFrame == 6) {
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
        if (energy < energyMax) {
            // Scrolling moves one line at a time and is clamped to the range 0 to energyMax.
            energy += font.lineHeight();
            if (energy > energyMax) {
                energy = energyMax;
            }
        }
    }

    public void scrollBack() {
        if (energy > 0) {
            energy -= font.lineHeight();
            if (energy < 0) {
                energy = 0;
            }
        }
    }

    /**
     * The six slots form a 2-wide grid, with even indices on the left. Up and down step by 2, and
     * left and right only cross the middle. startBlink runs for any valid direction, even when the
     * cursor is already at an edge.
     */
    public void moveCursor(int dir) {
        if (selectedItem == focusIndex) {
            switch (dir) {
                case 0:
                    if (Gfx.languageIndex >= 2) {
                        Gfx.languageIndex -= 2;
                    }
                    break;
                case 1:
                    if (Gfx.languageIndex <= 3) {
                        Gfx.languageIndex += 2;
                    }
                    break;
                case 2:
                    if (Gfx.languageIndex % 2 == 1) {
                        Gfx.languageIndex--;
                    }
                    break;
                case 3:
                    if (Gfx.languageIndex % 2 == 0) {
                        Gfx.languageIndex++;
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
        GameState.soundEnabled = true;
        GameState.save();
        ScreenCanvas.musicPlayer.setMusicEnabled(true);
        ScreenCanvas.musicPlayer.setEffectsEnabled(true);
    }

    public void disableAudio() {
        GameState.soundEnabled = false;
        GameState.save();
        ScreenCanvas.musicPlayer.setMusicEnabled(false);
        ScreenCanvas.musicPlayer.setEffectsEnabled(false);
    }

    /**
     * Turning sound back on also restarts the menu theme, with -1 as the loop count.
     */
    public void toggleAudio() {
        if (!GameState.soundEnabled) {
            enableAudio();
            ScreenCanvas.musicPlayer.stop();
            ScreenCanvas.musicPlayer.play(SoundId.MENU, -1);
        } else {
            disableAudio();
        }
    }

    public void navigate(int dir) {
        // Navigation is ignored during the menu animation and in demo mode. startBlink runs only
        // if the selection actually changed.
        if (selectedItem == focusIndex && !isDemo) {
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
                int prevCursor = this.animFrame;
                if (dir == 0) {
                    if (this.animFrame > 2) {
                        if (this.animFrame < 6) {
                            this.animFrame -= 3;
                        } else {
                            this.animFrame -= 2;
                        }
                        if (this.animFrame < 0) {
                            this.animFrame = 0;
                        }
                    }
                } else if (dir == 1) {
                    if (this.animFrame < 6) {
                        this.animFrame += 3;
                        if (this.animFrame > 6) {
                            this.animFrame = 6;
                        }
                    }
                } else if (dir == 2) {
                    if (this.animFrame != 0 && this.animFrame != 3 && this.animFrame != 6) {
                        this.animFrame--;
                        if (this.animFrame < 0) {
                            this.animFrame = 0;
                        }
                    } else if (this.animFrame == 6) {
                        this.animFrame -= 3;
                        if (this.animFrame < 0) {
                            this.animFrame = 0;
                        }
                    }
                } else if (dir == 3) {
                    if (this.animFrame != 2 && this.animFrame != 5 && this.animFrame != 6) {
                        this.animFrame++;
                        if (this.animFrame > 6) {
                            this.animFrame = 6;
                        }
                    } else if (this.animFrame == 6) {
                        this.animFrame--;
                        if (this.animFrame < 0) {
                            this.animFrame = 0;
                        }
                    }
                }
                if (this.animFrame != prevCursor) {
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
        if (!dirty && !countdownActive && !paused2) {
            pendingSubState = 0;
            changeState(2, 2, false);
            cooldown = 500;
            bonusActive = false;
            // Held key states are cleared so a key still held does not act again on the new page.
            // The 500 cooldown gives a further delay.
            KeyInput.clearStates();
            if (withSound) {
                ScreenCanvas.musicPlayer.stop();
                ScreenCanvas.musicPlayer.play(SoundId.MENU, -1);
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
        ScreenCanvas.musicPlayer.stop();
        ScreenCanvas.musicPlayer.play(SoundId.GAME, -1);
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
            foodLarge[idx] = false;
            foodVisible[idx] = false;
            foodMoving[idx] = false;
            foodValue[idx] = 0;
        }
        for (int idx = 0; idx < 10; idx++) {
            spawnEnemy(idx, -1);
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
        if (foodVisible[item] && !foodMoving[item]) {
            foodMoving[item] = true;
            int growth = foodValue[item];
            for (int step = 0; step < growth; step++) {
                // Each new segment starts on top of the one before it, so score must be at
                // least 1 before growing. Writes stop at index 500 so the segment array is never
                // indexed past 501 entries.
                if (score + step < 501) {
                    segments[score + step] = new Rect(segments[score + step - 1].x, segments[score + step - 1].y, baseSize, baseSize);
                }
            }
            score += growth;
            extraLength += growth;
            // The count is clamped to 501, and extraLength drops by the same overflow so it still
            // matches the segments actually added. For example, 499 plus growth 5 gives 504, so
            // the count becomes 501 and extraLength rises by only 2.
            if (score > 501) {
                int excess = score - 501;
                score = 501;
                extraLength -= excess;
            }
            // Only the player's snake updates maxRank. Rival growth never touches it.
            if (score > maxRank || maxRank == 0) {
                maxRank = score;
            }
            // The item count is kept from going negative even if more items are eaten than were
            // counted.
            foodCount--;
            if (foodCount < 0) {
                foodCount = 0;
            }
            // pull the eaten item halfway towards the snake's head
            enemyBounds[item].x += segments[1].x - enemyBounds[item].x >> 1;
            enemyBounds[item].y += segments[1].y - enemyBounds[item].y >> 1;
        }
    }

    public void rivalEatItem(int rival, int item) {
        // Eating the same item twice, or eating an inactive one, is ignored. Player and rivals
        // share the same foodMoving flags.
        if (foodVisible[item] && !foodMoving[item]) {
            foodMoving[item] = true;
            int growth = foodValue[item];
            for (int step = 0; step < growth; step++) {
                // Same growth rule as the player's snake. Each rival needs at least one segment,
                // and its arrays are capped at 501 entries.
                if (rivalScores[rival] + step < 501) {
                    groups[rival][rivalScores[rival] + step] = new Rect(groups[rival][rivalScores[rival] + step - 1].x, groups[rival][rivalScores[rival] + step - 1].y, rivalSize[rival], rivalSize[rival]);
                }
            }
            rivalScores[rival] += growth;
            rivalGrowth[rival] += growth;
            // The rival's total is clamped like the player's, so rivalGrowth counts only the
            // segments that were really added.
            if (rivalScores[rival] > 501) {
                int excess = rivalScores[rival] - 501;
                rivalScores[rival] = 501;
                rivalGrowth[rival] -= excess;
            }
            foodCount--;
            if (foodCount < 0) {
                foodCount = 0;
            }
            // This halves the gap between the item and this rival's head. The shift applies to the
            // difference, as in eatItem.
            enemyBounds[item].x += groups[rival][1].x - enemyBounds[item].x >> 1;
            enemyBounds[item].y += groups[rival][1].y - enemyBounds[item].y >> 1;
        }
    }

   // Growth, food spawning, round and rival setup, steering targets, world update and shedding.
    /**
     * Grows the player's snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the focus halfway
     * towards the head.
     */
    public void grow()
    {
        // growDone makes this run once per request; a second call does nothing until growDone is
        // cleared elsewhere.
        if((growRequested) && (!growDone))
            {
                growDone=true;
                int                    grow=20;
                for(int            i=0;i<grow;i++)
                    {
                        // segments holds at most 501 entries (indices 0..500), so slots past 500
                        // are skipped rather than written.
                        if(score+i<501)
                            {
                                // Each new segment copies the position of the one before it, so
                                // the added tail starts stacked on the old last segment and
                                // spreads out as the body follows.
                                segments[score+i]=new Rect(segments[(score+i)-1].x,
                                                                 segments[(score+i)-1].y,baseSize,baseSize);
                            }
                    }
                // The length is raised by the full 20 first and trimmed below. From 495 it goes to
                // 515, is cut back to 501, and extraLength gains 20 - 14 = 6.
                score+=grow;
                extraLength+=grow;
                if(score>501)
                    {
                        int            excess=(score-501);
                        score=501;
                        // This keeps extraLength equal to the number of segments actually added.
                        extraLength-=excess;
                    }
                if((score>maxRank)||(maxRank==0))
                    maxRank=score;
                // The count is floored at 0, so it never goes negative even when no item was
                // counted.
                foodCount--;
                if(foodCount<0)
                    {
                        foodCount=0;
                    }
                // This moves focus halfway towards segment 1. An arithmetic shift of a negative
                // gap rounds towards minus infinity, so -3 >> 1 gives -2.
                focus.x+=(segments[1].x-focus.x)>>1;
                focus.y+=(segments[1].y-focus.y)>>1;
            }
    }//grow
    /**
     * Grows one enemy snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the focus halfway
     * towards that enemy's head.
     * @param index the index of the enemy.
     */
    public void growEnemy(int index)
    {
        // This shares growRequested and growDone with grow(), so one request grows either the
        // player or one enemy, not both.
        if((growRequested) && (!growDone))
            {
                growDone=true;
                int                grow=20;
                for(int                i=0;i<grow;i++)
                    {
                        // The same 501-slot limit as the player's segments applies to each
                        // groups row.
                        if(rivalScores[index]+i<501)
                            {
                                groups[index][(rivalScores[index])+i]=
                                    new Rect(groups[index][(rivalScores[index]+i)-1].x,
                                             groups[index][(rivalScores[index]+i)-1].y,
                                             rivalSize[index],rivalSize[index]);
                            }
                    }
                rivalScores[index]+=grow;
                rivalGrowth[index]+=grow;
                if(rivalScores[index]>501)
                    {
                        int            excess=(rivalScores[index]-501);
                        rivalScores[index]=501;
                        rivalGrowth[index]-=excess;
                    }
                foodCount--;
                if(foodCount<0)
                    {
                        foodCount=0;
                    }
                // The focus moves halfway towards segment 1 of this enemy.
                focus.x+=(groups[index][1].x-focus.x)>>1;
                focus.y+=(groups[index][1].y-focus.y)>>1;
            }
    }//growEnemy
    /**
     * Places an item of type 1 or 2 at a random spot around
     * the centre of the field. Nothing is placed when it
     * would overlap another active item.
     * @param index the slot of the item.
     * @param type the colour of the item, or -1 for a random one.
     */
    public void spawnEnemy(int index,int type)
    {
        // The type argument does not set the sprite type; it is always 1 or 2 here. The argument
        // only sets foodTimer below.
        foodValue[index]=1+Random.nextInt(2);
        // This is half minus an eighth of the field, i.e. 3/8 of it. A width of 320 gives 160 - 40
        // = 120, so x falls within ±120 of the centre before scrolling.
        int            rangeX=(viewWidth>>1)-(viewWidth>>3);
        int            rangeY=(viewHeight>>1)-(viewHeight>>3);
        // Subtracting the scroll offset keeps the item at the same place relative to the visible
        // view.
        int            x=centerX2+Random.nextOffset(rangeX)-cellWidth*marginX;
        int            y=centerY2+Random.nextOffset(rangeY)-cellHeight*marginY;
        int            d=0;
        if(foodValue[index]==1)
            {
                d=kind1Sprite.getHeight();
            }
        else
            if(foodValue[index]==2)
                {
                    d=kind2Sprite.getHeight();
                }
        // The rect is stored before the overlap test, so a rejected call still replaces
        // enemyBounds[index] while foodVisible[index] stays as it was.
        enemyBounds[index]=new Rect(x-(d>>1),y-(d>>1),d,d);
        boolean            s=true;
        // This checks all 350 item slots except the one being filled.
        for(int            i=0;i<350;i++)
            {
                if(index!=i)
                    {
                        if((foodVisible[i])&&(enemyBounds[index].intersects(enemyBounds[i])))
                            {
                                s=false;
                                break;
                            }
                    }
            }
        if(!s)
            return;
    
        if(type!=-1)
            foodTimer[index]=type;
        else
            foodTimer[index]=Random.nextInt(9);
        foodMoving[index]=false;
        foodLarge[index]=false;
        foodVisible[index]=true;
        foodCount++;
    }//spawnEnemy(2)
    /**
     * Places an item centred on the given point. Nothing is
     * placed when it would overlap another active item.
     * @param index the slot of the item.
     * @param type2 the colour of the item, or -1 for a random one.
     * @param rndX x-coordinate of the centre.
     * @param rndY y-coordinate of the centre.
     * @param spriteType1 the sprite type, clamped to 1..4.
     * @param spriteType2 the value of the item's foodLarge flag.
     */
    public void spawnEnemyAt(int index,int type2,int rndX,int rndY,int spriteType1,boolean spriteType2)
    {
        // Sprite types outside 1..4 are clamped, so any int is accepted.
        foodValue[index]=spriteType1;
        if(foodValue[index]<1)
            foodValue[index]=1;
        else
            if(foodValue[index]>4)
                foodValue[index]=4;
        int            x=rndX;
        int            y=rndY;
        int            d=0;
        if(foodValue[index]==1)
            {
                d=kind1Sprite.getHeight();
            }
        else
            if(foodValue[index]==2)
                {
                    d=kind2Sprite.getHeight();
                }
            else
                if(foodValue[index]==3)
                    {
                        d=kind3Sprite.getHeight();
                    }
                else
                    {
                        // Type 4, the clamped upper bound, takes its size from the plainSprite sprite.
                        d=plainSprite.getHeight();
                    }
        enemyBounds[index]=new Rect(x-(d>>1),y-(d>>1),d,d);
        boolean            s=true;
        // The overlap rule is the same as in spawnEnemy: any active item touching the new rect
        // cancels the spawn.
        for(int            i=0;i<350;i++)
            {
                if(index!=i)
                    {
                        if((foodVisible[i])&&(enemyBounds[index].intersects(enemyBounds[i])))
                            {
                                s=false;
                                break;
                            }
                    }
            }
        if(!s)
            return;
    
        if(type2!=-1)
            foodTimer[index]=type2;
        else
            foodTimer[index]=Random.nextInt(9);
        foodMoving[index]=false;
        if(spriteType2)
            foodLarge[index]=true;
        else
            foodLarge[index]=false;
        foodVisible[index]=true;
        foodCount++;
    }//spawnEnemyAt
    /**
     * Resets the player's snake: sizes, length, colour and a
     * random starting direction with its edge target.
     */
    public void reset()
    {
        int            size=(ScreenCanvas.screenWidth<ScreenCanvas.screenHeight)?
            (ScreenCanvas.screenWidth):(ScreenCanvas.screenHeight);
        baseSpeed=5;
        // The segment size is 1/16 of the smaller screen side and at least 1; a 240x320 screen
        // gives 15.
        baseSize=size>>4;
        if(baseSize<1)
            baseSize=1;
        score=11;
        rank=20;
        maxRank=score;
        initialGrowth=rank;
        rankOffset=0;
        extraLength=0;
        defaultType=Random.nextInt(9);
        if(ScreenCanvas.screenHeight<=240)
            {
                step=2;
            }
        else
            if(ScreenCanvas.screenHeight<=360)
                {
                    step=2;
                }
            else
                if(ScreenCanvas.screenHeight<=432)
                    {
                        step=2;
                    }
                else
                    if(ScreenCanvas.screenHeight<=480)
                        {
                            step=3;
                        }
                    else
                        if((ScreenCanvas.screenWidth<=360)&&(ScreenCanvas.screenHeight<=640))
                            {
                                step=3;
                            }
                        else
                            {
                                step=3;
                            }
        // Any screen 480 or wider uses step 3, whatever its height.
        if(ScreenCanvas.screenWidth>=480)
            step=3;
        int            d=Random.nextInt(4);
        int            mid;
        if(ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)
            {
                // mid is the gap between neighbouring segments: the smaller screen side / 240, and
                // at least 1. A 480x800 screen gives 2.
                mid=((ScreenCanvas.screenWidth/240));
            }
        else
            {
                mid=(ScreenCanvas.screenHeight/240);
            }
        if(mid<1)
            {
                mid=1;
            }
        int            hmid=0;
        int            vmid=0;
        if(d==0)
            hmid=mid;
        else
            if(d==1)
                hmid=-mid;
            else
                if(d==2)
                    vmid=mid;
                else
                    if(d==3)
                        vmid=-mid;
        // Segment 0 sits at the centre. The body trails in direction d, and the target is set on
        // the opposite edge, so the head moves away from its own body.
        for(int            i=0;i<score;i++)
            {
                segments[i]=new Rect((centerX2-(baseSize>>1))+(i*hmid),
                                     (centerY2-(baseSize>>1))+(i*vmid),baseSize,baseSize);
            }
        if(d==0)
            {
                // With d == 0 the body extends towards +x, so the target is the middle of the left
                // edge.
                setTarget(0,ScreenCanvas.screenHeight>>1);
            }
        else
            if(d==1)
                {
                    setTarget(ScreenCanvas.screenWidth,ScreenCanvas.screenHeight>>1);
                }
            else
                if(d==2)
                    {
                        setTarget(ScreenCanvas.screenWidth>>1,0);
                    }
                else
                    if(d==3)
                        {
                            setTarget(ScreenCanvas.screenWidth>>1,ScreenCanvas.screenHeight);
                        }
        // The state flags are cleared last, so a reset during shedding ends the blinking as well.
        bonusActive=false;
        blinkOn=false;
        shedCooldown=0;
        blinkTimer=0;
        deathTimer=0;
        paused2=false;
    }//reset()
    /**
     * Initializes the four enemy snakes with growing lengths
     * and fills the table of level lengths.
     */
    public void initLevels()
    {
        // An unset step defaults to 100, giving the four enemies lengths 100, 200, 300 and 400.
        if(baseLevel==0)
            baseLevel=100;
        for(int    i=0;i<4;i++)
            initEnemy(i,(i+1)*baseLevel);
        int            incr=31;
        for(int    i=0;i<15;i++)
        {
            // The level lengths are 31, 62, ... up to 465. With incr 31 the floor of 11 never
            // applies, but it stays as a guard if incr changes.
            botScores[i]=(i+1)*incr;
            if(botScores[i]<11)
                botScores[i]=11;
        }
    }//initLevels()
    /**
     * Initializes an enemy snake at a random spot away from the
     * centre, heading towards the centre.
     * @param index the index of the enemy.
     * @param length the length, or -1 for the minimum of 11.
     */
    public void initEnemy(int index,int length)
    {
        rivalSpeed[index]=5;
        rivalSize[index]=baseSize;
        // -1 selects the minimum length. Any other value below 11 is raised to 11.
        if(length==-1)
            rivalScores[index]=11;
        else
            {
                rivalScores[index]=length;
                if(rivalScores[index]<11)
                    rivalScores[index]=11;
            }
        rivalGrowth[index]=0;
        rivalColor[index]=Random.nextInt(9);
        rivalTimer[index]=0;
        rivalGoal[index]=-1;
        rivalTurning[index]=true;
        int            aux;
        int            x;
        int            y;
        // retry until the point lies outside the central area
        do
            {
                x=(ScreenCanvas.screenWidth>>1)+Random.nextOffset(worldWidth);
                y=(ScreenCanvas.screenHeight>>1)+Random.nextOffset(worldHeight);
            }
        // A point is rejected only when it lies within half the spawn range on both axes, so
        // enemies never start in the central rectangle.
        while((Math.abs((ScreenCanvas.screenWidth>>1)-x)<(worldWidth>>1))&&
              (Math.abs((ScreenCanvas.screenHeight>>1)-y)<(worldHeight>>1)));
        rivalStep[index]=step;
        int            hmid=0;
        int            vmid=0;
        int            mid;
        if(ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)
            {
                mid=(ScreenCanvas.screenWidth/240);
            }
        else
            {
                mid=(ScreenCanvas.screenHeight/240);
            }
        if(mid<1)
            {
                mid=1;
            }
        // Note that the quadrant is chosen relative to centerX2/centerY2, while the spawn point was
        // chosen around the screen's half-size.
        if(x<centerX2)
            {
                if(y<centerY2)
                    {
                        aux=4;
                        // Diagonal spacing is mid minus a quarter of mid, to shorten the diagonal
                        // step. mid 4 gives 3, but mid 1..3 gives mid unchanged because mid >> 2
                        // is 0.
                        hmid=-(mid-(mid>>2));
                        vmid=-(mid-(mid>>2));
                    }
                else if(y>centerY2)
                    {
                        aux=7;
                        hmid=-(mid-(mid>>2));
                        vmid=(mid-(mid>>2));
                    }
                else
                    {
                        aux=1;
                        hmid=-mid;
                    }
            }
        else
            if(x>centerX2)
                {
                    if(y<centerY2)
                        {
                            aux=5;
                            hmid=mid-(mid>>2);
                            vmid=-(mid-(mid>>2));
                        }
                    else if(y>centerY2)
                        {
                            aux=6;
                            hmid=mid-(mid>>2);
                            vmid=(mid-(mid>>2));
                        }
                    else
                        {
                            aux=0;
                            hmid=mid;
                        }
                }
            else
                if(y<centerY2)
                    {
                        aux=3;
                        vmid=-mid;
                    }
                else
                    if(y>centerY2)
                        {
                            aux=2;
                            vmid=mid;
                        }
                    else
                        {
                            // A point exactly at the centre gets no direction; every segment
                            // overlaps the head and the target is left unchanged.
                            aux=-1;
                        }
        groups[index][0]=new Rect(x-(rivalSize[index]>>1),y-(rivalSize[index]>>1),
                                      rivalSize[index],rivalSize[index]);
        for(int            i=1;i<rivalScores[index];i++)
            {
                groups[index][i]=new Rect((x-(rivalSize[index]>>1))+(i*hmid),
                                              (y-(rivalSize[index]>>1))+(i*vmid),
                                              rivalSize[index],rivalSize[index]);
            }
        // Each enemy aims at the screen edge or corner opposite the side its body trails towards.
        if(aux==0)
            {
                setEnemyTarget(index,0,ScreenCanvas.screenHeight>>1);
            }
        else if(aux==1)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,ScreenCanvas.screenHeight>>1);
            }
        else if(aux==2)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth>>1,0);
            }
        else if(aux==3)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth>>1,ScreenCanvas.screenHeight);
            }
        else if(aux==4)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,ScreenCanvas.screenHeight);
            }
        else if(aux==5)
            {
                setEnemyTarget(index,0,ScreenCanvas.screenHeight);
            }
        else if(aux==6)
            {
                setEnemyTarget(index,0,0);
            }
        else if(aux==7)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,0);
            }
        updateLayout(index);
        rivalBoosting[index]=false;
        rivalHinted[index]=false;
        // The first shedding starts after 1250 to 11249 time units.
        rivalBoostTimer[index]=1250+Random.nextInt(10000);
        rivalBlinkTimer[index]=0;
        rivalState[index]=-1;
        rivalRespawn[index]=0;
        active2[index]=false;
    }//initEnemy
    /**
     * Moves the snake's target along the screen border.
     * Near the corners the target moves faster than in the
     * middle of an edge.
     * @param direction 0 or 1, the way round the border.
     */
    public void moveTarget(int direction)
    {
        boolean         d=false;
        // mid is 1/6 of the larger screen side. f is a third larger and is used within edge of a
        // corner. For 240x320: mid 53, f 70, edge 60.
        int             mid=((ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)?(ScreenCanvas.screenHeight/6):(ScreenCanvas.screenWidth/6));
        if(mid<1)
            mid=1;
        int             f=mid+(mid/3);
        int             edge=((ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)?(ScreenCanvas.screenWidth>>2):(ScreenCanvas.screenHeight>>2));
        if(direction==0)
            {
                // The checks need the target to lie exactly on a border. setTarget and the clamps
                // below keep it there, so the target can walk round the edge.
                if((headX==0)&&(headY<ScreenCanvas.screenHeight))
                    {
                        if((headY>=edge)&&(headY<(ScreenCanvas.screenHeight-edge)))
                            headY+=mid;
                        else
                            headY+=f;
                        // Clamping to the border value is what lets the next call match the
                        // adjacent edge's branch and turn the corner.
                        if(headY>ScreenCanvas.screenHeight)
                            headY=ScreenCanvas.screenHeight;
                        d=true;
                    }
                else if((headX==ScreenCanvas.screenWidth)&&(headY>0))
                    {
                        if((headY<=(ScreenCanvas.screenHeight-edge))&&(headY>edge))
                            headY-=mid;
                        else
                            headY-=f;
                        if(headY<0)
                            headY=0;
                        d=true;
                    }
                else if((headY==0)&&(headX>0))
                    {
                        if((headX<=(ScreenCanvas.screenWidth-edge))&&(headX>edge))
                            headX-=mid;
                        else
                            headX-=f;
                        if(headX<0)
                            headX=0;
                        d=true;
                    }
                else if((headY==ScreenCanvas.screenHeight)&&(headX<ScreenCanvas.screenWidth))
                    {
                        if((headX>=edge)&&(headX<(ScreenCanvas.screenWidth-edge)))
                            headX+=mid;
                        else
                            headX+=f;
                        if(headX>ScreenCanvas.screenWidth)
                            headX=ScreenCanvas.screenWidth;
                        d=true;
                    }
            }
        else
            if(direction==1)
                {
                    if((headX==ScreenCanvas.screenWidth)&&(headY<ScreenCanvas.screenHeight))
                        {
                            if((headY>=edge)&&(headY<(ScreenCanvas.screenHeight-edge)))
                                headY+=mid;
                            else
                                headY+=f;
                            if(headY>ScreenCanvas.screenHeight)
                                headY=ScreenCanvas.screenHeight;
                            d=true;
                        }
                    else if((headX==0)&&(headY>0))
                        {
                            if((headY<=(ScreenCanvas.screenHeight-edge))&&(headY>edge))
                                headY-=mid;
                            else
                                headY-=f;
                            if(headY<0)
                                headY=0;
                            d=true;
                        }
                    else if((headY==ScreenCanvas.screenHeight)&&(headX>0))
                        {
                            if((headX<=(ScreenCanvas.screenWidth-edge))&&(headX>edge))
                                headX-=mid;
                            else
                                headX-=f;
                            if(headX<0)
                                headX=0;
                            d=true;
                        }
                    else if((headY==0)&&(headX<ScreenCanvas.screenWidth))
                        {
                            if((headX>=edge)&&(headX<(ScreenCanvas.screenWidth-edge)))
                                headX+=mid;
                            else
                                headX+=f;
                            if(headX>ScreenCanvas.screenWidth)
                                headX=ScreenCanvas.screenWidth;
                            d=true;
                        }
                }
        // The movement is recomputed only when the target moved. It points from target to centre,
        // the opposite sign from setEnemyTarget.
        if(d)
            {
                moveX=centerX2-headX;
                moveY=centerY2-headY;
            }
    }
    /**
     * Converts the specified angle to one of
     * 16 directions.
     * @param angle the angle in radians.
     * @return the corresponding direction.
     */
    public int angleToSector(double angle)
    {
        // The bands are 0.3925 wide (a sixteenth of 2 × 3.14). Sectors count down as the angle
        // rises, so [0, 0.3925) is 15 and [5.8875, ∞) is 0.
        if(angle>=5.8875)
            return 0;
        if(angle>=5.495)
            return 1;
        if(angle>=5.1025)
            return 2;
        if(angle>=4.71)
            return 3;
        if(angle>=4.3175)
            return 4;
        if(angle>=3.925)
            return 5;
        if(angle>=3.5325)
            return 6;
        if(angle>=3.14)
            return 7;
        if(angle>=2.7475)
            return 8;
        if(angle>=2.355)
            return 9;
        if(angle>=1.9625)
            return 10;
        if(angle>=1.57)
            return 11;
        if(angle>=1.1775)
            return 12;
        if(angle>=0.785)
            return 13;
        if(angle>=0.3925)
            return 14;
        if(angle>=0.0)
            return 15;
        // Negative angles map to the same sector as their positive equivalent: -0.2 gives 0, like
        // 6.08.
        if(angle>=-0.3925)
            return 0;
        if(angle>=-0.785)
            return 1;
        if(angle>=-1.1775)
            return 2;
        if(angle>=-1.57)
            return 3;
        if(angle>=-1.9625)
            return 4;
        if(angle>=-2.355)
            return 5;
        if(angle>=-2.7475)
            return 6;
        if(angle>=-3.14)
            return 7;
        if(angle>=-3.5325)
            return 8;
        if(angle>=-3.925)
            return 9;
        if(angle>=-4.3175)
            return 10;
        if(angle>=-4.71)
            return 11;
        if(angle>=-5.1025)
            return 12;
        if(angle>=-5.495)
            return 13;
        if(angle>=-5.8875)
            return 14;
        // Anything below -5.8875 falls into sector 15.
        return 15;
    }//angleToSector
    /**
     * Sets the snake's target to the given point, clamped to
     * the screen, and updates the movement towards it.
     * @param pointX x-coordinate.
     * @param pointY y-coordinate.
     */
    public void setTarget(int pointX,int pointY)
    {
        // The target is clamped to 0..width and 0..height, the inclusive range that moveTarget's
        // border checks rely on.
        headX=pointX;
        headY=pointY;
        if(headX<0)
            headX=0;
        else if(headX>ScreenCanvas.screenWidth)
            headX=ScreenCanvas.screenWidth;
        if(headY<0)
            headY=0;
        else if(headY>ScreenCanvas.screenHeight)
            headY=ScreenCanvas.screenHeight;
        moveX=centerX2-headX;
        moveY=centerY2-headY;
    }//setTarget(2)
    /**
     * Sets an enemy's target coordinates, clamped to the
     * screen. A coordinate of -1 is left unchanged.
     * @param index the enemy.
     * @param pointX the "x"-coordinate.
     * @param pointY the "y"-coordinate.
     */
    public void setEnemyTarget(int index,int pointX,int pointY)
    {
        // -1 is a sentinel for "keep this axis", so a target of x = -1 cannot be set directly; it
        // would have clamped to 0 anyway.
        if(pointX!=-1)
            {
                rivalHeadX[index]=pointX;
                if(rivalHeadX[index]<0)
                    rivalHeadX[index]=0;
                else if(rivalHeadX[index]>ScreenCanvas.screenWidth)
                    rivalHeadX[index]=ScreenCanvas.screenWidth;
                rivalTargetX[index]=rivalHeadX[index]-centerX2;
            }
        if(pointY!=-1)
            {
                rivalHeadY[index]=pointY;
                if(rivalHeadY[index]<0)
                    rivalHeadY[index]=0;
                else if(rivalHeadY[index]>ScreenCanvas.screenHeight)
                    rivalHeadY[index]=ScreenCanvas.screenHeight;
                rivalTargetY[index]=rivalHeadY[index]-centerY2;
            }
    }//setEnemyTarget(3)
    /**
     * Runs all per-frame updates of the running game.
     * @param dt the time elapsed since the last frame.
     */
    public void updateWorld(long dt)
    {
        // The order matters: input and scrolling run before the bodies move, and the timers run
        // after movement, so shed items use this frame's tail positions.
        readInput();
        scroll();
        for(int            i=0;i<4;i++)
            {
                moveGroup(i);
            }
        followSegments(dt);
        updateMovement(dt);
        refreshUnits();
        updateWander(dt);
        updateAim();
        updateGroupAims();
        updateTimers(dt);
        updateEnemies(dt);
    }
    /**
     * Food upkeep. Items and the grow pickup eaten last frame (pulled
     * halfway to the eater and drawn there once) are taken away, items
     * left outside the view are dropped, and while fewer than the 10
     * items of a new board are out, one more is spawned a frame.
     */
    public void refreshUnits()
    {
        int free=-1;
        foodCount=0;
        for(int i=0;i<350;i++)
            {
                if(foodMoving[i])
                    {
                        foodMoving[i]=false;
                        foodVisible[i]=false;
                    }
                else if((foodVisible[i])&&((Math.abs(enemyBounds[i].centerX()-centerX2)>(viewWidth>>1))||
                                            (Math.abs(enemyBounds[i].centerY()-centerY2)>(viewHeight>>1))))
                    {
                        foodVisible[i]=false;
                    }
                if(foodVisible[i])
                    foodCount++;
                else if(free==-1)
                    free=i;
            }
        if(growDone)
            {
                growRequested=false;
                growDone=false;
            }
        if((foodCount<10)&&(free!=-1))
            spawnEnemy(free,-1);
    }//refreshUnits
    /**
     * The grow pickup wanders: each time trailLen (10000 from
     * initBoard) runs out, it is put down afresh at a random spot on
     * the screen, whether or not the last one was taken.
     * @param dt the elapsed time.
     */
    public void updateWander(long dt)
    {
        trailLen-=dt;
        if(trailLen>0)
            return;
        trailLen=10000;
        focus.x=Random.nextInt(ScreenCanvas.screenWidth-focus.width);
        focus.y=Random.nextInt(ScreenCanvas.screenHeight-focus.height);
        growRequested=true;
        growDone=false;
    }//updateWander
    /**
     * Places the player's eyes on the head segment, one on each
     * side of the heading (from the centre to the target point).
     */
    public void updateAim()
    {
        double angle=Gfx.angle(headY-centerY2,headX-centerX2);
        int gap=(baseSize>>2)+1;
        hubAX=segments[1].centerX()-(Gfx.sin(angle)*gap)/1000;
        hubAY=segments[1].centerY()+(Gfx.cos(angle)*gap)/1000;
        hubBX=segments[1].centerX()+(Gfx.sin(angle)*gap)/1000;
        hubBY=segments[1].centerY()-(Gfx.cos(angle)*gap)/1000;
    }//updateAim
    /**
     * Places each rival's eyes on its head segment in the same way.
     * Dead rivals are included, as their bodies are still drawn and
     * scrolled while they wait to respawn.
     */
    public void updateGroupAims()
    {
        for(int i=0;i<4;i++)
            {
                double angle=Gfx.angle(rivalHeadY[i]-centerY2,rivalHeadX[i]-centerX2);
                int gap=(rivalSize[i]>>2)+1;
                rivalEyeAX[i]=groups[i][1].centerX()-(Gfx.sin(angle)*gap)/1000;
                rivalEyeAY[i]=groups[i][1].centerY()+(Gfx.cos(angle)*gap)/1000;
                rivalEyeBX[i]=groups[i][1].centerX()+(Gfx.sin(angle)*gap)/1000;
                rivalEyeBY[i]=groups[i][1].centerY()-(Gfx.cos(angle)*gap)/1000;
            }
    }//updateGroupAims
    /**
     * Updates the player's shedding, blinking and cooldown timers
     * and emits particles along the body.
     * @param a the elapsed time.
     */
    public void updateTimers(long a)
    {
        // While paused, no timers advance and no particles are emitted.
        if(paused2)
            return;
        if(!bonusActive)
            {
                if(shedCooldown>0)
                    {
                        // dt is a long; the compound assignment narrows the result back to int.
                        shedCooldown-=a;
                        if(shedCooldown<0)
                            shedCooldown=0;
                    }
            }
        else
            {
                // Shedding stops on its own once the snake is at the minimum length.
                if(score<=11)
                    {
                        bonusActive=false;
                        return;
                    }
                blinkTimer+=a;
                if(blinkTimer>=200)
                    {
                        blinkTimer=0;
                        blinkOn=!blinkOn;
                    }
                boostTimer+=a;
                if(boostTimer>=500)
                    {
                        boostTimer=0;
                        shrink();
                    }
            }
        boolean	lState=false;
        if(bonusActive)
            {
                // Shedding resets the chance to 1 in 6 per segment. Afterwards it rises by 6 each
                // frame and emission stops once it reaches 60. The increment happens before the
                // draw, so nextInt never sees 0.
                particleChance=6;
                lState=true;
            }
        else if(particleChance<60)
            {
                particleChance+=6;
                lState=true;
            }
        if(lState)
            for(int i=3;i<score-1;i++)
                {
                    if(Random.nextInt(particleChance)==0)
                        spawnParticle(segments[i].centerX(),
                                      segments[i].centerY());
                }
    }//updateTimers()
    /**
     * Drops the player's last segment as an item into the first
     * free slot, ending the shedding at the minimum length of 11.
     */
    public void shrink()
    {
        // Nothing is dropped at or below the minimum length.
        if(score<=11)
            return;
        for(int i=0;i<350;i++)
        {
            if(!foodVisible[i])
            {
                // If spawnEnemyAt rejects the spot because it overlaps another item, no item
                // appears, but the length is still reduced below.
                spawnEnemyAt(i,defaultType,
                             segments[score-1].centerX(),
                             segments[score-1].centerY(),
                             itemTypeFor(score),false);
                score--;
                if(score<=11)
                {
                    score=11;
                    bonusActive=false;
                    blinkOn=false;
                    shedCooldown=0;
                    blinkTimer=0;
                }
                // Only one segment is dropped per call. If all 350 slots are active, nothing
                // happens and the length is kept.
                return;
            }
        }
    }
    /**
     * The type of the items a snake of the given length drops: one
     * more for every baseLevel (100) segments, from 1 up to 4, so the
     * rivals' starting lengths 100 to 400 give types 1 to 4.
     * @param length the snake's length.
     * @return the item type, 1..4.
     */
    public int itemTypeFor(int length)
    {
        int type=length/baseLevel;
        if(type<1)
            type=1;
        else if(type>4)
            type=4;
        return type;
    }//itemTypeFor
    /**
     * Updates the shedding timers of the enemy snakes. While
     * shedding, an enemy blinks and drops its last segment as an
     * item every 500 ms; at most three enemies shed at a time.
     * @param a the elapsed time.
     */
    public void updateEnemies(long a)
    {
        for(int i=0;i<4;i++)
        {
            // Dying enemies keep their timers frozen.
            if(active2[i])
                continue;
            if(!rivalBoosting[i])
            {
                if(rivalBoostTimer[i]>0)
                {
                    rivalBoostTimer[i]-=a;
                    if(rivalBoostTimer[i]<0)
                        rivalBoostTimer[i]=0;
                    if(rivalBoostTimer[i]==0)
                    {
                        int numShedding=0;
                        for(int j=0;j<4;j++)
                        {
                            if(rivalBoosting[j])
                                numShedding++;
                        }
                        // At most three of the four enemies shed at once. Otherwise this one waits
                        // another 5000 to 14999 before trying again.
                        if(numShedding<3)
                        {
                            // Shedding lasts 1000 to 4999. rivalDropTimer is not reset here, so the
                            // first drop may come sooner than 500.
                            rivalBoostTimer[i]=1000+Random.nextInt(4000);
                            rivalBoosting[i]=true;
                        }
                        else
                        {
                            rivalBoostTimer[i]=5000+Random.nextInt(10000);
                        }
                    }
                }
            }
            else
            {
                if(rivalBoostTimer[i]>0)
                {
                    rivalBoostTimer[i]-=a;
                    if(rivalBoostTimer[i]<0)
                        rivalBoostTimer[i]=0;
                    if(rivalBoostTimer[i]==0)
                    {
                        rivalBoosting[i]=false;
                        rivalHinted[i]=false;
                        rivalBoostTimer[i]=5000+Random.nextInt(10000);
                        rivalBlinkTimer[i]=0;
                        // continue skips the blink and drop steps on the frame shedding ends.
                        continue;
                    }
                }
                rivalBlinkTimer[i]+=a;
                if(rivalBlinkTimer[i]>=200)
                {
                    rivalBlinkTimer[i]=0;
                    rivalHinted[i]=!rivalHinted[i];
                }
                rivalDropTimer[i]+=a;
                if(rivalDropTimer[i]>=500)
                {
                    rivalDropTimer[i]=0;
                    // An enemy at the minimum length keeps blinking until its mode time runs out,
                    // but drops nothing.
                    if(rivalScores[i]>11)
                    {
                        for(int j=0;j<350;j++)
                        {
                            if(!foodVisible[j])
                            {
                                spawnEnemyAt(j,rivalColor[i],
                                             groups[i][rivalScores[i]-1].centerX(),
                                             groups[i][rivalScores[i]-1].centerY(),
                                             itemTypeFor(rivalScores[i]),false);
                                rivalScores[i]--;
                                if(rivalScores[i]<=11)
                                {
                                    rivalScores[i]=11;
                                    rivalBoosting[i]=false;
                                    rivalHinted[i]=false;
                                    rivalBoostTimer[i]=5000+Random.nextInt(10000);
                                    rivalBlinkTimer[i]=0;
                                }
                                // One drop per enemy per 500 ms: the first free slot is used, and
                                // the search stops there.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

   // Collision checks, input reading, scrolling, group movement and segment following.
    public void checkCollisions()
    {
        int enemyMargin;
        int k1;
        int l1;
        // Collision slack is one eighth of the head width, added to the sum of the two radii.
        enemyMargin=this.segments[1].width>>3;
        int flag=0;
        int flag2=0;
        if(!this.paused2)
            for(k1=0;k1<4;k1++)
            {
                if(this.active2[k1])
                    continue;
                // Group entries 0 and 1 are skipped; only the trailing entries of a group can hit
                // the snake head.
                for(l1=2;l1<this.rivalScores[k1];l1++)
                {
                    if((this.groups[k1][l1].right()<0)||(this.groups[k1][l1].x>ScreenCanvas.screenWidth)||(this.groups[k1][l1].bottom()<0)||(this.groups[k1][l1].y>ScreenCanvas.screenHeight)||(distance(this.segments[1].centerX(),this.segments[1].centerY(),this.groups[k1][l1].centerX(),this.groups[k1][l1].centerY())>(this.segments[1].width>>1)+(this.groups[k1][l1].width>>1)+enemyMargin))
                        continue;
                    spawnWave();
                    // Setting k1 past the loop bound, together with the break, ends both loops
                    // after the first hit, so spawnWave runs at most once per call.
                    k1=4;
                    break;
                }
            }

        if(!this.paused2)
            for(k1=0;k1<4;k1++){
                    if(this.active2[k1])     continue;
                    // Checks a group head (entry 1) against body segments from index 2 on; the
                    // break limits it to one spawnGroup per group.
                    for(l1=2;l1<this.score;l1++){
                        if(distance(this.groups[k1][1].centerX(),this.groups[k1][1].centerY(),this.segments[l1].centerX(),this.segments[l1].centerY())>(this.groups[k1][1].width>>1)+(this.segments[l1].width>>1)+enemyMargin)
                            continue;
                            spawnGroup(k1);
                            break;
                    }
            }
        // This pass also runs while paused. Group heads collide with the bodies of other live
        // groups; l1=4 moves on to the next k1 after a hit.
        for(k1=0;k1<4;k1++)
        {
            if(this.active2[k1])
                continue;
            for(l1=0;l1<4;l1++)
            {
                if(l1==k1)
                    continue;
                if(this.active2[l1])
                {
                    continue;
                }
                for(int i2=2;i2<this.rivalScores[l1];i2++)
                {
                    if(distance(this.groups[k1][1].centerX(),this.groups[k1][1].centerY(),this.groups[l1][i2].centerX(),this.groups[l1][i2].centerY())>(this.groups[k1][1].width>>1)+(this.groups[l1][i2].width>>1)+enemyMargin)
                        continue;
                    spawnGroup(k1);
                    l1=4;
                    break;
                }
            }
        }
    }

    // The player's head hit a rival body: the snake stops and its body is dropped as shaking food.
    // followSegments then runs the death timer down and starts the countdown that ends the round.
    public void spawnWave()
    {
        this.paused2=true;
        this.deathTimer=2000;
        dropBody(this.segments,this.score,this.defaultType);
    }

    // A rival's head hit a body: it is out, its body is dropped as shaking food, and updateMovement
    // brings it back through initEnemy once the respawn time has run down.
    public void spawnGroup(int index)
    {
        this.active2[index]=true;
        this.rivalRespawn[index]=5000;
        dropBody(this.groups[index],this.rivalScores[index],this.rivalColor[index]);
    }

    // Puts an item of the body's colour on each segment after the invisible lead point, into the
    // free slots in turn; spawnEnemyAt turns down those that overlap an item already out, and their
    // slot is tried again with the next segment.
    public void dropBody(Rect[] body,int count,int color)
    {
        int slot=0;
        for(int k1=1;k1<count;k1++)
        {
            while((slot<350)&&(this.foodVisible[slot]))
                slot++;
            if(slot==350)
                return;
            spawnEnemyAt(slot,color,body[k1].centerX(),body[k1].centerY(),itemTypeFor(count),true);
        }
    }
    
    public void readInput()
    {
        if(this.paused2)
            return;
        // Left acts only when right is not also pressed. Pressing both does nothing, and each key
        // is accepted either as an action or as a raw key code.
        if((KeyInput.isActionActive(3))||(KeyInput.isKeyHeld(52)))
            if((!KeyInput.isActionActive(4))&&(!KeyInput.isKeyHeld(54)))
            {
                moveTarget(0);
                return;
            }
        if((!KeyInput.isActionActive(4))&&(!KeyInput.isKeyHeld(54)))
            return;
        if((!KeyInput.isActionActive(3))&&(!KeyInput.isKeyHeld(52)))
            moveTarget(1);
    }

    public void scroll()
    {
        int shift;
        int newX;
        int newY;
        int dirX;
        int dirY;
        int dirX2=0;
        if(paused2){
            cellWidth=0;cellHeight=0;return;
        }
        shift=this.step;
        newX=this.centerX2+this.moveX;
        newY=this.centerY2+this.moveY;
        dirX=this.moveX;
        dirY=this.moveY;
        int throttleY3=0;
        int i1=distance(this.centerX2,this.centerY2,newX,newY);
        if((this.centerX2!=newX)||(this.centerY2!=newY))
        {
            // Scales the move vector to length 1<<shift on the approximate metric. Example
            // moveX=3, moveY=4, shift=4: i1=5, so dirX2=48/5=9 and dirY=64/5=12. Guarded because
            // i1 is zero when there is no move.
            dirX2=(dirX<<shift)/i1;
            throttleY3=(dirY<<shift)/i1;
        }
        if(this.bonusActive)
        {
            // boost: add three quarters of the step, at least one unit
            int lK=0;
            // Below magnitude 4 the quarter is dropped, so small steps receive their whole value
            // and at least 1 is added. Example 8 becomes 8+6=14, and 1 becomes 2.
            if((dirX2>=4)||(dirX2<=-4))
                lK=dirX2>>2;
            int throttleX2=dirX2-lK;
            if(throttleX2==0)
            {
                if(dirX2<0)
                    throttleX2=-1;
                else if(dirX2>0)
                    throttleX2=1;
            }
            dirX2+=throttleX2;
            lK=0;
            if((throttleY3>=4)||(throttleY3<=-4))
                lK=throttleY3>>2;
            int throttleY2=throttleY3-lK;
            if(throttleY2==0)
            {
                if(throttleY3<0)
                    throttleY2=-1;
                else if(throttleY3>0)
                    throttleY2=1;
            }
            throttleY3+=throttleY2;
        }
        this.offsetX+=dirX2;
        this.offsetY2+=throttleY3;
        // Keeps the background offset within one image size either way so it can tile without
        // growing. Only one wrap is applied, so a step larger than the image would leave it out of
        // range.
        if(this.offsetX>background.getWidth())
        {
            this.offsetX-=background.getWidth();
        }
        else if(this.offsetX<-background.getWidth())
        {
            this.offsetX+=background.getWidth();
        }
        if(this.offsetY2>background.getHeight())
        {
            this.offsetY2-=background.getHeight();
        }
        else if(this.offsetY2<-background.getHeight())
        {
            this.offsetY2+=background.getHeight();
        }
        // The scroll delta is kept in cellWidth/cellHeight for use elsewhere. It is cleared while
        // paused, so nothing drifts.
        this.cellWidth=dirX2;
        this.cellHeight=throttleY3;
        // Segment 0 is not shifted; every other body segment, group rect and active enemy moves by
        // the same delta, so world-relative positions are preserved.
        for(int i2=1;i2<this.score;i2++)
        {
            this.segments[i2].x+=this.cellWidth;
            this.segments[i2].y+=this.cellHeight;
        }
        for(int i2=0;i2<4;i2++)
        {
            for(int j2=0;j2<this.rivalScores[i2];j2++)
            {
                this.groups[i2][j2].x+=this.cellWidth;
                this.groups[i2][j2].y+=this.cellHeight;
            }
        }
        // Walks a fixed 350 slots; foodVisible, enemyBounds must hold at least that many.
        for(int i2=0;i2<350;i2++)
        {
            if(!this.foodVisible[i2])
                continue;
            this.enemyBounds[i2].x+=this.cellWidth;
            this.enemyBounds[i2].y+=this.cellHeight;
        }
        this.focus.x+=this.cellWidth;
        this.focus.y+=this.cellHeight;
    }

    public void moveGroup(int index)
    {
        if(this.active2[index])
            return;
        // rivalStep[index] serves as the shift that sets this group's step length, in the same way
        // step does for the snake.
        int shift=this.rivalStep[index];
        int centerX=groups[index][0].centerX();
        int centerY=groups[index][0].centerY();
        int newX=centerX+rivalTargetX[index];
        int newY=centerY+rivalTargetY[index];
        int dirX=rivalTargetX[index];
        int dirY=rivalTargetY[index];
        int potX=0;int potY=0;
        int mag=distance(centerX,centerY,newX,newY);
        if((centerX!=newX)||(centerY!=newY))
        {
            potX=(dirX<<shift)/mag;
            potY=(dirY<<shift)/mag;
        }
        // The same three-quarters boost as in scroll, applied per group.
        if(this.rivalBoosting[index])
        {
            // boost: add three quarters of the step, at least one unit
            int throttleX2=0;
            if((potX>=4)||(potX<=-4))
                throttleX2=potX>>2;
            int stepX=potX-throttleX2;
            if(stepX==0)
            {
                if(potX<0)
                    stepX=-1;
                else if(potX>0)
                    stepX=1;
            }
            potX+=stepX;
            throttleX2=0;
            if((potY>=4)||(potY<=-4))
                throttleX2=potY>>2;
            int stepY=potY-throttleX2;
            if(stepY==0)
            {
                if(potY<0)
                    stepY=-1;
                else if(potY>0)
                    stepY=1;
            }
            potY+=stepY;
        }
        groups[index][0].x+=potX;
        groups[index][0].y+=potY;
    }

    // Octagonal approximation of the distance between two points.
    public int distance(int x1,int y1,int xt,int yt)
    {
        int l;
        if((l=xt-x1)<0)
            l=-l;
        int l2;
        if((l2=yt-y1)<0)
            l2=-l2;
        // Octagonal estimate: larger delta plus half the smaller. Example dx=6, dy=8 gives
        // 6+8-3=11 against the exact 10; it never exceeds the exact distance by more than about
        // 12%.
        return l+l2-((l<=l2?l:l2)>>1);
    }

    public void followSegments(long deltaFrame)
    {
        if(this.paused2)
        {
            if(this.deathTimer>0)
            {
                // The countdown starts once, on the frame the timer first reaches zero or below.
                this.deathTimer-=deltaFrame;
                if(this.deathTimer<=0)
                {
                    startCountdown();
                }
            }
            return;
        }
        // Walks from the tail down so each segment copies its predecessor before that one moves.
        // The last extraLength segments stay in place while extraLength counts down, which lets
        // new segments grow out one per frame.
        for(int k1=score-1;k1>=1;k1--)
        {
            if(k1<score-extraLength)
            {
                segments[k1].x=segments[k1-1].x;
                segments[k1].y=segments[k1-1].y;
            }
            else if(k1==score-1)
            {
                extraLength--;
                if(extraLength<0)
                    extraLength=0;
            }
        }
        // Then pulls each moving segment halfway toward its predecessor's center. The shift binds
        // after the subtraction, so the whole difference is halved.
        for(int k1=score-1;k1>=1;k1--){
            if(k1<score-extraLength){
                segments[k1].x+=segments[k1-1].centerX()-segments[k1].centerX()>>1;
                segments[k1].y+=segments[k1-1].centerY()-segments[k1].centerY()>>1;
            }
        }
    }

   // Rival movement: following, range leash and border routes; rival size levels.
	public void updateMovement(long dt) {
		int i, j;
		int tx = -1;
		int ty = -1;
		int limitOffsetX;
		int limitOffsetY;

		// how far a head may stray from the center depends on the screen size
		if (ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640) {
			// The allowed offset is a fraction of worldWidth and worldHeight, and larger screens keep a
			// smaller one. For example, worldWidth 200 gives 150 at 480x640 or more, 175 at 360x640,
			// and 188 at 320x480. The smallest screens get the full value.
			limitOffsetX = worldWidth - (worldWidth >> 2);
			limitOffsetY = worldHeight - (worldHeight >> 2);
		} else if (ScreenCanvas.screenWidth >= 360 && ScreenCanvas.screenHeight >= 640) {
			limitOffsetX = worldWidth - (worldWidth >> 3);
			limitOffsetY = worldHeight - (worldHeight >> 3);
		} else if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
			limitOffsetX = worldWidth - (worldWidth >> 4);
			limitOffsetY = worldHeight - (worldHeight >> 4);
		} else if (ScreenCanvas.screenWidth >= 240 && ScreenCanvas.screenHeight >= 320) {
			limitOffsetX = worldWidth - (worldWidth >> 5);
			limitOffsetY = worldHeight - (worldHeight >> 5);
		} else {
			limitOffsetX = worldWidth;
			limitOffsetY = worldHeight;
		}

		// Only four units are updated; every per-unit array here is indexed 0..3. An active2 unit
		// only counts down rivalRespawn by dt and is re-created by initEnemy once the age reaches 0 or
		// below.
		for (j = 0; j < 4; j++) {
			if (active2[j]) {
				if (rivalRespawn[j] > 0) {
					rivalRespawn[j] -= dt;
					if (rivalRespawn[j] <= 0) {
						initEnemy(j, (j + 1) * baseLevel);
					}
				}
				continue;
			}

			// Each segment takes its predecessor's old position, walking tail to head so no
			// segment copies a value already overwritten this frame. The last rivalGrowth[j]
			// segments stay put, and each held-back row lowers rivalGrowth[j] by one, never below
			// 0, so a grown tail unfolds over later frames.
			for (int row = rivalScores[j] - 1; row >= 1; row--) {
				if (row < rivalScores[j] - rivalGrowth[j]) {
					groups[j][row].x = groups[j][row - 1].x;
					groups[j][row].y = groups[j][row - 1].y;
				} else {
					rivalGrowth[j]--;
					if (rivalGrowth[j] < 0) {
						rivalGrowth[j] = 0;
					}
				}
			}

			// Second pass pulls each moved segment half the gap toward its predecessor's center.
			// It must run after the copy pass, because it reads the positions that pass just
			// wrote.
			for (int row = rivalScores[j] - 1; row >= 1; row--) {
				if (row < rivalScores[j] - rivalGrowth[j]) {
					// The shift binds looser than the subtraction, so this adds (prevCenter -
					// center) / 2 rounded toward minus infinity. A gap of 7 moves 3; a gap of -7
					// moves -4.
					groups[j][row].x += groups[j][row - 1].centerX() - groups[j][row].centerX() >> 1;
					groups[j][row].y += groups[j][row - 1].centerY() - groups[j][row].centerY() >> 1;
				}
			}

			boolean withinEngage2 = true;

			// A head counts as out of range only when it is too far on an axis. rivalState records
			// which case (0 both axes, 1 X only, 2 Y only), so setEnemyTarget runs once when the
			// case changes, not on every frame.
			if (Math.abs(groups[j][0].centerX() - centerX2) > limitOffsetX) {
				if (Math.abs(groups[j][0].centerY() - centerY2) > limitOffsetY) {
					withinEngage2 = false;
					if (rivalState[j] != 0) {
						rivalState[j] = 0;
						// The target is the screen corner across from the head's quadrant relative
						// to the center. Exact equality on an axis falls through to corner (0,0).
						if (groups[j][0].centerX() < centerX2 && groups[j][0].centerY() < centerY2) {
							tx = ScreenCanvas.screenWidth;
							ty = ScreenCanvas.screenHeight;
						} else if (groups[j][0].centerX() < centerX2 && groups[j][0].centerY() > centerY2) {
							tx = ScreenCanvas.screenWidth;
							ty = 0;
						} else if (groups[j][0].centerX() > centerX2 && groups[j][0].centerY() < centerY2) {
							tx = 0;
							ty = ScreenCanvas.screenHeight;
						} else {
							tx = ty = 0;
						}
						setEnemyTarget(j, tx, ty);
					}
				} else {
					withinEngage2 = false;
					if (rivalState[j] != 1) {
						rivalState[j] = 1;
						if (groups[j][0].centerX() < centerX2) {
							tx = ScreenCanvas.screenWidth;
						} else {
							tx = 0;
						}

						if (groups[j][0].centerY() < centerY2) {
							if (groups[j][0].centerY() < 0) {
								ty = ScreenCanvas.screenHeight;
							} else {
								// A head above the center but still on screen aims at three
								// quarters of the height. Only a head above the top edge aims at
								// the full height.
								ty = ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 2);
							}
						} else {
							if (groups[j][0].centerY() > centerY2) {
								if (groups[j][0].centerY() > ScreenCanvas.screenHeight) {
									ty = 0;
								} else {
									ty = ScreenCanvas.screenHeight >> 2;
								}
							} else {
								ty = ScreenCanvas.screenHeight >> 1;
							}

						}
						setEnemyTarget(j, tx, ty);
					}
				}
			} else {
				if (Math.abs(groups[j][0].centerY() - centerY2) > limitOffsetY) {
					withinEngage2 = false;
					if (rivalState[j] != 2) {
						rivalState[j] = 2;

						if (groups[j][0].centerY() < centerY2) {
							ty = ScreenCanvas.screenHeight;
						} else {
							ty = 0;
						}

						if (groups[j][0].centerX() < centerX2) {
							if (groups[j][0].centerX() < 0) {
								tx = ScreenCanvas.screenWidth;
							} else {
								tx = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2);
							}
						} else {
							if (groups[j][0].centerX() > centerX2) {
								if (groups[j][0].centerX() > ScreenCanvas.screenWidth) {
									tx = 0;
								} else {
									tx = ScreenCanvas.screenWidth >> 2;
								}
							} else {
								tx = ScreenCanvas.screenWidth >> 1;
							}

						}
						setEnemyTarget(j, tx, ty);
					}
				} else {
					// -1 means in range, so the next time the head leaves range it always picks a
					// new target.
					rivalState[j] = -1;
				}
			}

			// Leaving range cancels any patrol target and resets the 2000 ms timer. It also sets a
			// random respawn delay of 1000 to 5999 ms and freezes the unit.
			if (!withinEngage2) {
				rivalBoostTimer[j] = 1000 + Random.nextInt(5000);
				rivalBoosting[j] = true;
				rivalGoal[j] = -1;
				rivalTimer[j] = 2000;
				rivalTurning[j] = false;
			}

			if (withinEngage2) {
				// One step is 1/16 of the screen on each axis, clamped to at least 1 so a tiny
				// screen still moves. For example, a 240x320 screen gives steps of 15 and 20.
				int cellWidth = 16;
				int intelStep = ScreenCanvas.screenWidth / cellWidth;
				if (intelStep < 1) {
					intelStep = 1;
				}

				int phase = ScreenCanvas.screenHeight / cellWidth;
				if (phase < 1) {
					phase = 1;
				}

				int flag = -1;

				// flag records which branch fired this frame: 0 hit the player unit, 1 hit another
				// live group, 2 timer running, 3 new patrol picked. Any collision resets the 2000
				// ms timer and turns rivalTurning off.
				if (rivalTurning[j]) {
					// The player-hit test is skipped only while both paused2 and countdownActive
					// are true.
					if ((!paused2 || !countdownActive) && hitTestUnit(j)) {
						flag = 0;
						rivalTimer[j] = 2000;
						rivalTurning[j] = false;
					}

					if (flag == -1) {
						for (i = 0; i < 4; i++) {
							if (i != j && !active2[i] && hitTestGroup(j, i)) {
								flag = 1;
								rivalTimer[j] = 2000;
								rivalTurning[j] = false;
								break;
							}
						}
					}
				}

				if (flag == -1 && rivalTimer[j] > 0) {
					flag = 2;
					rivalTimer[j] -= dt;

					// rivalTurning comes back on once 250 ms have passed since a reset to 2000.
					if (!rivalTurning[j] && rivalTimer[j] <= 1750) {
						rivalTurning[j] = true;
					}
				}

				// With the timer spent, a new route 0..7 starts with a 1-in-20 chance per frame,
				// and the timer is set to 1000.
				if (flag == -1 && rivalTimer[j] <= 0 && Random.nextInt(20) == 0) {
					flag = 3;
					rivalGoal[j] = Random.nextInt(8);
					rivalTimer[j] = 1000;
					rivalTurning[j] = false;
				}

				if (flag != -1) {
					// movement
					tx = -1;
					ty = -1;

					// rivalHeadX and rivalHeadY act as the head's x and y here. Routes 0-3 lead to
					// the middle of the left, right, top and bottom edges. Routes 4-7 lead to the
					// corners (0,0), (0,H), (W,0) and (W,H). Each moves one step per frame along
					// the border and clamps to the screen.
					switch (rivalGoal[j]) {
					case 0:
						// Away from the target half, the head first moves straight to the top or
						// bottom edge, then walks along it.
						if (rivalHeadX[j] > ScreenCanvas.screenWidth >> 1) {
							if (rivalHeadY[j] != 0 && rivalHeadY[j] != ScreenCanvas.screenHeight) {
								tx = rivalHeadX[j];

								if (rivalHeadY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalHeadY[j] - phase;
								} else {
									ty = rivalHeadY[j] + phase;
								}

							} else {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							}
						} else {
							if (rivalHeadX[j] != 0) {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								if (rivalHeadY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalHeadY[j] + phase;
									// On the final edge, y is clamped at the midline so the head
									// stops exactly there and the target-reached check can match.
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = rivalHeadY[j] - phase;
									if (ty < ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == ScreenCanvas.screenHeight >> 1) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 1:
						if (rivalHeadX[j] < ScreenCanvas.screenWidth >> 1) {
							if (rivalHeadY[j] != 0 && rivalHeadY[j] != ScreenCanvas.screenHeight) {
								tx = rivalHeadX[j];

								if (rivalHeadY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalHeadY[j] - phase;
								} else {
									ty = rivalHeadY[j] + phase;
								}

							} else {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							}
						} else {
							if (rivalHeadX[j] != ScreenCanvas.screenWidth) {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								if (rivalHeadY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalHeadY[j] + phase;
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = rivalHeadY[j] - phase;
									if (ty < ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == ScreenCanvas.screenHeight >> 1) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 2:
						if (rivalHeadY[j] > ScreenCanvas.screenHeight >> 1) {
							if (rivalHeadX[j] != 0 && rivalHeadX[j] != ScreenCanvas.screenWidth) {
								if (rivalHeadX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalHeadX[j] - intelStep;
								} else {
									tx = rivalHeadX[j] + intelStep;
								}
								ty = rivalHeadY[j];

							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							}
						} else {
							if (rivalHeadY[j] != 0) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							} else {
								if (rivalHeadX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalHeadX[j] + intelStep;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = rivalHeadX[j] - intelStep;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = rivalHeadY[j];
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth >> 1 && ty == 0) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 3:
						if (rivalHeadY[j] < ScreenCanvas.screenHeight >> 1) {
							if (rivalHeadX[j] != 0 && rivalHeadX[j] != ScreenCanvas.screenWidth) {
								if (rivalHeadX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalHeadX[j] - intelStep;
								} else {
									tx = rivalHeadX[j] + intelStep;
								}
								ty = rivalHeadY[j];

							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							}
						} else {
							if (rivalHeadY[j] != ScreenCanvas.screenHeight) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							} else {
								if (rivalHeadX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalHeadX[j] + intelStep;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = rivalHeadX[j] - intelStep;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = rivalHeadY[j];
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth >> 1 && ty == ScreenCanvas.screenHeight) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 4:
						if (rivalHeadX[j] >= ScreenCanvas.screenWidth && rivalHeadY[j] <= ScreenCanvas.screenHeight) {
							if (rivalHeadY[j] != 0) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							} else {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							}

						} else if (rivalHeadX[j] <= ScreenCanvas.screenWidth && rivalHeadY[j] >= ScreenCanvas.screenHeight) {
							if (rivalHeadX[j] != 0) {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							}
						} else {
							if (rivalHeadX[j] != 0) {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							} else {
								if (rivalHeadY[j] != 0) {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j] - phase;
								} else {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j];
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == 0) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 5:
						if (rivalHeadX[j] >= ScreenCanvas.screenWidth && rivalHeadY[j] >= 0) {
							if (rivalHeadY[j] != ScreenCanvas.screenHeight) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							} else {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							}
						} else if (rivalHeadX[j] <= ScreenCanvas.screenWidth && rivalHeadY[j] <= 0) {
							if (rivalHeadX[j] != 0) {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							}
						} else {
							if (rivalHeadX[j] != 0) {
								tx = rivalHeadX[j] - intelStep;
								ty = rivalHeadY[j];
							} else {
								if (rivalHeadY[j] != ScreenCanvas.screenHeight) {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j] + phase;
								} else {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == ScreenCanvas.screenHeight) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 6:
						if (rivalHeadX[j] <= 0 && rivalHeadY[j] <= ScreenCanvas.screenHeight) {
							if (rivalHeadY[j] != 0) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							} else {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							}

						} else if (rivalHeadX[j] >= 0 && rivalHeadY[j] >= ScreenCanvas.screenHeight) {
							if (rivalHeadX[j] != ScreenCanvas.screenWidth) {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] - phase;
							}
						} else {
							if (rivalHeadX[j] != ScreenCanvas.screenWidth) {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							} else {
								if (rivalHeadY[j] != 0) {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j] - phase;
								} else {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == 0) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 7:
						if (rivalHeadX[j] <= 0 && rivalHeadY[j] >= 0) {
							if (rivalHeadY[j] != ScreenCanvas.screenHeight) {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							} else {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							}

						} else if (rivalHeadX[j] >= 0 && rivalHeadY[j] <= 0) {
							if (rivalHeadX[j] != ScreenCanvas.screenWidth) {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							} else {
								tx = rivalHeadX[j];
								ty = rivalHeadY[j] + phase;
							}
						} else {
							if (rivalHeadX[j] != ScreenCanvas.screenWidth) {
								tx = rivalHeadX[j] + intelStep;
								ty = rivalHeadY[j];
							} else {
								if (rivalHeadY[j] != ScreenCanvas.screenHeight) {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j] + phase;
								} else {
									tx = rivalHeadX[j];
									ty = rivalHeadY[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == ScreenCanvas.screenHeight) {
							rivalTimer[j] = 0;
							rivalTurning[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					default:
						break;
					}

					// The default case leaves both at -1, so no target is sent.
					if (tx != -1 || ty != -1) {
						setEnemyTarget(j, tx, ty);
					}

					// A spent timer also drops the route, even if the destination was not reached.
					if (rivalTimer[j] <= 0) {
						rivalGoal[j] = -1; // stop moving to the destination
						if (!rivalTurning[j]) {
							rivalTurning[j] = true;
						}
					}
				}
			}

			updateLayout(j);
		}
	}

	/**
	 * Whether rival index is about to run into the player's body. See hitTestBody.
	 */
	public boolean hitTestUnit(int index) {
		return hitTestBody(index, segments, score);
	}

	/**
	 * Whether rival index is about to run into the body of rival other. See hitTestBody.
	 */
	public boolean hitTestGroup(int index, int other) {
		return hitTestBody(index, groups[other], rivalScores[other]);
	}

	/**
	 * Looks four segment sizes ahead of the rival's head (segment 1) along its heading. If a body
	 * segment from index 2 on lies there, the rival takes the route 0-3 that leads away from that
	 * segment on its larger axis, and the hit is reported so updateMovement follows it.
	 */
	public boolean hitTestBody(int index, Rect[] body, int count) {
		int length = distance(0, 0, rivalTargetX[index], rivalTargetY[index]);
		if (length == 0) {
			return false;
		}
		int reach = rivalSize[index] << 2;
		int aheadX = groups[index][1].centerX() + rivalTargetX[index] * reach / length;
		int aheadY = groups[index][1].centerY() + rivalTargetY[index] * reach / length;
		for (int row = 2; row < count; row++) {
			if (distance(aheadX, aheadY, body[row].centerX(), body[row].centerY()) > (body[row].width >> 1)
					+ (rivalSize[index] >> 1)) {
				continue;
			}
			int dx = body[row].centerX() - groups[index][1].centerX();
			int dy = body[row].centerY() - groups[index][1].centerY();
			if (Math.abs(dx) > Math.abs(dy)) {
				rivalGoal[index] = dx > 0 ? 0 : 1;
			} else {
				rivalGoal[index] = dy > 0 ? 2 : 3;
			}
			return true;
		}
		return false;
	}

	/**
	 * Recomputes the size level of group oldIdx from its length and resizes its segments around
	 * their own centers.
	 */
	public void updateLayout(int oldIdx) {
		// Guards the divisions below against a zero levelStep.
		if (levelStep == 0) {
			levelStep = 10;
		}

		int oldv = rivalSpeed[oldIdx];

		// the size level follows how far the length is from score
		if (rivalScores[oldIdx] == score) {
			rivalSpeed[oldIdx] = 5;
		} else if (rivalScores[oldIdx] < score) {
			int elapse = (score - rivalScores[oldIdx]) / levelStep;
			rivalSpeed[oldIdx] = 5 - elapse >= 0 ? 5 - elapse : 0;
		} else if (rivalScores[oldIdx] > score) {
			int elapse = (rivalScores[oldIdx] - score) / (levelStep + (levelStep >> 1));
			rivalSpeed[oldIdx] = 5 + elapse;
		}

		// Each level away from baseSpeed changes the size by baseSize/8, at least 1. For example,
		// baseSize 16 gives steps of 2.
		int decrease = baseSize / 8;
		if (decrease < 1) {
			decrease = 1;
		}

		int increase = baseSize / 8;
		if (increase < 1) {
			increase = 1;
		}

		int size = 0;

		if (rivalSpeed[oldIdx] == baseSpeed) {
			size = baseSize;
		} else if (rivalSpeed[oldIdx] < baseSpeed) {
			size = baseSize - (baseSpeed - rivalSpeed[oldIdx]) * decrease;
		} else if (rivalSpeed[oldIdx] > baseSpeed) {
			size = baseSize + (rivalSpeed[oldIdx] - baseSpeed) * increase;
		}

		// Size never drops below 2 pixels.
		if (size < 2) {
			size = 2;
		}

		int centerX, centerY;
		int row;

		// A changed level resizes every segment. Otherwise only segments whose size differs from
		// the head's are fixed, such as new tail pieces. The head itself is never fixed in that
		// branch, since it always matches its own width.
		if (rivalSpeed[oldIdx] != oldv) {
			rivalSize[oldIdx] = size;
			for (row = 0; row < rivalScores[oldIdx]; row++) {
				centerX = groups[oldIdx][row].centerX();
				centerY = groups[oldIdx][row].centerY();
				groups[oldIdx][row].x = centerX - (size >> 1);
				groups[oldIdx][row].y = centerY - (size >> 1);
				groups[oldIdx][row].width = size;
				groups[oldIdx][row].height = size;
			}
		} else {
			for (row = 0; row < rivalScores[oldIdx]; row++) {
				if (groups[oldIdx][row].width != groups[oldIdx][0].width || groups[oldIdx][row].height != groups[oldIdx][0].height) {
					centerX = groups[oldIdx][row].centerX();
					centerY = groups[oldIdx][row].centerY();
					groups[oldIdx][row].x = centerX - (size >> 1);
					groups[oldIdx][row].y = centerY - (size >> 1);
					groups[oldIdx][row].width = size;
					groups[oldIdx][row].height = size;
				}
			}
		}

	}

   // State changes, menu layout, label text, selection handling, timers and particles.
    public void start()
    {
      GameState.load();
      this.camera = new ParticlePool();
      this.mode = 0;
      this.subMode = 0;
    }

    /**
     * ScreenCanvas calls this on the top screen as it leaves the stack (replaceTopScreen,
     * popScreen). The game is the canvas's only screen and is never removed, and it holds nothing
     * that must be let go here, so there is nothing to do.
     */
    public void stop()
    {
    }

    // Left soft key on the quit prompt (1,3): exit() releases the sound player and ends the MIDlet.
    public void releaseAssets()
    {
      ScreenMidlet.exit();
    }

    public void pause()
    {
      if (this.mode == 0)
        return;
      ScreenCanvas.musicPlayer.stop();
      this.inputLocked = true;
      if (this.mode != 2)
        return;
      if ((this.subMode == 0) && (!this.dirty) && (!this.countdownActive))
      {
        this.pendingSubState = 0;
        this.subMode = 2;
        this.modeState = this.mode;
        this.nextSubState = 2;
        enterState();
        resetLayout();
      }
    }

    public void resume()
    {
      if (this.mode == 0)
        return;
      if (GameState.soundEnabled)
      {
        ScreenCanvas.musicPlayer.stop();
        if ((this.mode == 2) && ((this.subMode == 0) || (this.subMode == 1)))
        {
          if (this.subMode == 0)
          {
            ScreenCanvas.musicPlayer.play(SoundId.GAME, -1);
          }
          else if (this.subMode == 1)
          {
            ScreenCanvas.musicPlayer.play(SoundId.RESULT, -1);
          }
        }
        else
        {
          ScreenCanvas.musicPlayer.play(SoundId.MENU, -1);
        }
      }
      this.inputLocked = true;
      if ((this.mode == 2) && (this.subMode == 0))
        this.inputLocked = false;
    }

    public void loadImages()
    {
      if ((this.isDemo == true) || (this.paused == true))
        return;
      // paused doubles as a reentry guard, so a second call while loading returns at once; it is
      // cleared only at the end, so an exception here leaves later loads blocked.
      this.paused = true;
      BackdropImages.loadFonts(new int[] { 0, 1 });
      this.font = BackdropImages.fonts[0];
      this.smallFont = BackdropImages.fonts[1];
      // hitCount is about three sixteenths of the font height plus one, clamped to at least 1 so
      // later spacing never collapses to zero.
      this.hitCount = ((this.font.lineHeight() >> 3) + (this.font.lineHeight() >> 4) + 1);
      if (this.hitCount < 1)
        this.hitCount = 1;
      BackdropImages.loadImages(new int[] { 1, 2, 3, 4, 5 });
      this.backdropImage = BackdropImages.images[1];
      this.imageBar = BackdropImages.images[2];
      this.imageFrame = BackdropImages.images[3];
      this.background = BackdropImages.images[4];
      this.highlightImage = BackdropImages.images[5];
      // The index order is not ascending, so slot 4 of the loaded sprite array is read as
      // panelSprite and slots 2 and 3 as boxFrameSprite and arrowSprite; the assignments below must keep
      // matching these indices.
      BackdropImages.loadSprites(new int[] { 0, 1, 4, 2, 3, 5, 6, 7, 8, 9 });
      this.counterSprite = BackdropImages.sprites[0];
      this.iconSprite = BackdropImages.sprites[1];
      this.panelSprite = BackdropImages.sprites[4];
      this.boxFrameSprite = BackdropImages.sprites[2];
      this.arrowSprite = BackdropImages.sprites[3];
      this.plainSprite = BackdropImages.sprites[5];
      this.kind3Sprite = BackdropImages.sprites[6];
      this.kind2Sprite = BackdropImages.sprites[7];
      this.kind1Sprite = BackdropImages.sprites[8];
      this.highlightFrameSprite = BackdropImages.sprites[9];
      // Queues the move to mode 0, sub-state 1; changeState sets isDemo, which in turn blocks
      // reentry into this method until the transition finishes.
      changeState(0, 1, false);
      this.paused = false;
    }

    public void layoutMenu()
    {
      if ((this.isDemo == true) || (this.paused == true))
        return;
      this.paused = true;
      Gfx.languageIndex = 0;
      // Horizontal gap k splits the width left after two buttons into three equal margins; for a
      // 240 wide screen with 60 wide buttons, k = (240 - 120) / 3 = 40.
      int k = (ScreenCanvas.screenWidth - (this.counterSprite.getWidth() << 1)) / 3;
      // Vertical gap m splits the height left after the highlight image and three button rows into
      // four gaps, one above each row and one below.
      int m = (ScreenCanvas.screenHeight - this.highlightImage.getHeight() - this.counterSprite.getHeight() * 3) / 4;
      int n = 0;
      int i = 0;
      // two columns, three rows of language buttons
      for (int row = 0; row < 3; row++)
      {
        int y = m + row * (this.counterSprite.getHeight() + m);
        Gfx.languageButtons[n] = new Rect(k, y, this.counterSprite.getWidth(), this.counterSprite.getHeight());
        Gfx.languageButtons[(n + 1)] = new Rect((k << 1) + this.counterSprite.getWidth(), y, this.counterSprite.getWidth(), this.counterSprite.getHeight());
        n += 2;
      }
      this.scrollAccel = (this.imageBar.getHeight() + this.imageFrame.getHeight());
      this.offsetY = (this.scrollAccel >> 3);
      // rangeHigh is the bar height pulled back by one sixteenth, so the header rests slightly
      // above the top edge; a 64 high bar gives -60.
      this.rangeHigh = (-this.imageBar.getHeight() + (this.imageBar.getHeight() >> 4));
      // slowLimit and scrollPos both start one full header height above the screen, so the header
      // begins fully hidden.
      this.slowLimit = (-this.scrollAccel);
      this.scrollPos = (-this.scrollAccel);
      this.panelHeight = (this.panelSprite.getHeight() * 3);
      // The panel width is the shorter screen side minus one sixteenth of it, so it fits in both
      // portrait and landscape.
      this.panelWidth = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 4) : ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 4));
      int j = (ScreenCanvas.screenHeight >> 1) - (this.panelHeight >> 1);
      this.playerBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.panelWidth >> 1), j, this.panelWidth, this.panelHeight);
      // One more tile than needed to cover the height, so a scrolling background never shows a
      // gap; for a 320 high screen and 64 high tiles this is 6 tiles, 384 pixels.
      this.missCount = (ScreenCanvas.screenHeight / this.background.getHeight() + 1);
      this.spawnTimer = (this.missCount * this.background.getHeight());
      this.spawnCount = 0;
      this.enemyCount = (-this.spawnTimer);
      resetLayout();
      this.scrollStep = 1;
      this.scrollOffset = 0;
      // Speed scales with screen width, or with height on landscape screens; integer division
      // gives 0 on screens narrower than 120 (or lower than 160 in landscape), which stops this
      // scroll.
      this.scrollSpeed = (ScreenCanvas.screenWidth / 120);
      if (ScreenCanvas.screenWidth > ScreenCanvas.screenHeight)
        this.scrollSpeed = (ScreenCanvas.screenHeight / 160);
      changeState(0, 2, false);
      this.paused = false;
    }

    public void layoutScreen()
    {
      if (this.paused == true)
        return;
      this.paused = true;
      // Layout allocates many Rect objects, so a collection first lowers the chance of running out
      // of memory on small heaps.
      System.gc();
      // pulseTimer is the vertical centre of the free band below the header (offsetY + scrollAccel)
      // and above the highlight image plus bottom margin; for example, a 320 high screen with
      // header 80, image 40 and margin 5 gives 80 + (320 - 80 - 40 - 5 >> 1) = 177.
      this.pulseTimer = (this.offsetY + this.scrollAccel + (ScreenCanvas.screenHeight - this.offsetY - this.scrollAccel - this.highlightImage.getHeight() - this.bottomMargin >> 1));
      int k = ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 3 : ScreenCanvas.screenHeight / 3;
      int m = this.panelSprite.getHeight() * 3;
      int i1 = this.highlightImage.getWidth();
      int i2 = this.highlightImage.getHeight();
      int n = (ScreenCanvas.screenWidth >> 1) - (k >> 1);
      int i3 = (i2 << 1) + (i2 >> 2 << 1);
      int j = this.pulseTimer - (i3 >> 1);
      this.buttonRects = new Rect[3];
      this.buttonRects[0] = new Rect(n, j, k, m);
      // A small inset that shrinks as the panel width k grows; it can be negative, which pushes
      // the two side buttons outward.
      int i4 = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth >> 7 : ScreenCanvas.screenHeight >> 7) - (k >> 4);
      int i5 = (ScreenCanvas.screenWidth >> 2) - (i1 >> 1) + i4;
      int i6 = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2) - (i1 >> 1) - i4;
      int i7 = this.pulseTimer + (i3 >> 1) - i2;
      // Screen-size specific nudges; 480x800 and up, 360x640 and up below 480 wide, and 240 wide
      // with at least 400 height move the lower buttons down by half a button height.
      if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800))
        i7 += (i2 >> 1);
      else if ((ScreenCanvas.screenWidth < 480) || (ScreenCanvas.screenHeight < 640))
      {
        if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          i7 += (i2 >> 1);
        else if ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400))
          i7 += (i2 >> 1);
      }
      this.buttonRects[1] = new Rect(i5, i7, i1, i2);
      this.buttonRects[2] = new Rect(i6, i7, i1, i2);
      // On the largest and the 240x400-class screens the whole button group is then lifted by half
      // a button, partly undoing the shift above.
      if (((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800)) || ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400)))
        for (int idx = 0; idx < 3; idx++)
          this.buttonRects[idx].y -= (i2 >> 1);
      int i8 = (ScreenCanvas.screenWidth >> 1) - (i1 >> 1);
      int i9 = this.font.lineHeight() > this.smallFont.lineHeight() ? this.font.lineHeight() : this.smallFont.lineHeight();
      this.baseY = (i9 + (i9 >> 1));
      this.menuRects = new Rect[3];
      this.menuRects[0] = new Rect(this.buttonRects[1].x, this.buttonRects[0].y + this.baseY, i1, i2);
      this.menuRects[1] = new Rect(this.buttonRects[2].x, this.buttonRects[0].y + this.baseY, i1, i2);
      this.menuRects[2] = new Rect(i8, this.buttonRects[1].y + this.baseY, i1, i2);
      // In landscape the two upper items are pulled toward the centre by one item width each.
      if (ScreenCanvas.screenWidth > ScreenCanvas.screenHeight)
      {
        this.menuRects[0].x += i1;
        this.menuRects[1].x -= i1;
      }
      this.menuRects[2].y -= (i2 >> 2);
      for (int idx = 0; idx < 3; idx++)
        this.menuRects[idx].y -= (i2 >> 3);
      if ((ScreenCanvas.screenWidth == 480) && (ScreenCanvas.screenHeight == 640))
      {
        this.menuRects[0].y -= (i2 >> 3);
        this.menuRects[1].y -= (i2 >> 3);
        this.menuRects[2].y -= (i2 >> 3);
      }
      int i10 = this.panelHeight >> 1;
      this.infoTop = (this.rangeHigh + this.scrollAccel + i10);
      int bottomSpace = this.highlightImage.getHeight() + this.bottomMargin + i10;
      this.infoHeight = (ScreenCanvas.screenHeight - this.infoTop - bottomSpace);
      int i11 = this.arrowSprite.getHeight();
      if (i11 < 1)
        i11 = 1;
      // Height left inside the info box after room for the two arrow icons and four gaps; it can
      // turn negative when the box is short, and nothing here clamps it.
      this.textHeight = (this.infoHeight - (this.arrowSprite.getHeight() << 1) - (i11 << 2));
      // Top of the scrollable text area, centred in the info box; the up icon goes just above it
      // and the down icon just below.
      this.textTop = (this.infoTop + (this.infoHeight >> 1) - (this.textHeight >> 1));
      this.infoWidth = this.panelWidth;
      int i12 = (ScreenCanvas.screenWidth >> 1) - (this.arrowSprite.getWidth() >> 1);
      int i13 = this.textTop - this.arrowSprite.getHeight() - i11;
      // iconRects is allocated with the field and filled here.
      this.iconRects[0] = new Rect(i12, i13, this.arrowSprite.getWidth(), this.arrowSprite.getHeight());
      i13 = this.textTop + this.textHeight + i11;
      this.iconRects[1] = new Rect(i12, i13, this.arrowSprite.getWidth(), this.arrowSprite.getHeight());
      this.infoBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.infoWidth >> 1), this.infoTop, this.infoWidth, this.infoHeight);
      this.playerBox.y = (this.pulseTimer - this.playerBox.height + (this.playerBox.height >> 2));
      this.playerBox.y += (this.playerBox.height >> 2);
      int i14 = this.counterSprite.getHeight();
      int i15 = (this.counterSprite.getHeight() << 1) + i14;
      int i16 = this.highlightImage.getHeight();
      int i17 = i15 + i16 + i14;
      if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800))
        i17 += (i14 >> 1);
      else if ((ScreenCanvas.screenWidth < 480) || (ScreenCanvas.screenHeight < 640))
      {
        if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          i17 += (i14 >> 1);
        else if ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400))
          i17 += (i14 >> 1);
      }
      // Spacing between three counter-wide buttons split into four equal gaps across the info box
      // width.
      int i18 = this.infoBox.width - this.counterSprite.getWidth() * 3 >> 2;
      int i19 = this.infoBox.centerX() - (this.counterSprite.getWidth() + (this.counterSprite.getWidth() >> 1)) - i18;
      int i20 = this.counterSprite.getWidth() + i18;
      int rowY = this.infoBox.centerY() - (i17 >> 1);
      int i = 0;
      // three columns, two rows of language buttons inside the info box
      for (int row = 0; row < 2; row++)
      {
        Gfx.languageButtons[i] = new Rect(i19, rowY, this.counterSprite.getWidth(), this.counterSprite.getHeight());
        Gfx.languageButtons[(i + 1)] = new Rect(i19 + i20, rowY, this.counterSprite.getWidth(), this.counterSprite.getHeight());
        Gfx.languageButtons[(i + 2)] = new Rect(i19 + (i20 << 1), rowY, this.counterSprite.getWidth(), this.counterSprite.getHeight());
        i += 3;
        rowY += this.counterSprite.getHeight() + i14;
      }
      int i22 = this.infoBox.centerY() + (i17 >> 1) - i16;
      int i23 = (ScreenCanvas.screenWidth >> 1) - (i1 >> 1);
      this.soundButtonRect = new Rect(i23, i22, i1, i2);
      // Audio is switched on or off here to match the saved sound setting, and menu music is
      // restarted when sound is on.
      if (GameState.soundEnabled)
      {
        enableAudio();
        ScreenCanvas.musicPlayer.stop();
        ScreenCanvas.musicPlayer.play(SoundId.MENU, -1);
      }
      else
      {
        disableAudio();
      }
      this.paused = false;
    }

    public void loadLabels()
    {
      // Text lookups below depend on the string table indices of the loaded language; changing the
      // language file order shifts every label.
      BackdropImages.setLanguage(Gfx.languages[Gfx.languageIndex]);
      BackdropImages.loadTexts(0);
      this.pendingSubState = 0;
      this.titleText = BackdropImages.texts[0].getText(7);
      this.labelOptions = BackdropImages.texts[0].getText(10);
      this.helpText = BackdropImages.texts[0].getText(8);
      this.labelHighScore = (BackdropImages.texts[0].getText(9) + " " + BackdropImages.texts[0].getText(15));
      this.labelAbout = (BackdropImages.texts[0].getText(9) + " " + BackdropImages.texts[0].getText(16));
      this.labelBack = BackdropImages.texts[0].getText(20);
      this.labelExit = BackdropImages.texts[0].getText(13);
      this.labelResume = BackdropImages.texts[0].getText(21);
      this.labelSound = BackdropImages.texts[0].getText(23);
      this.hintText = BackdropImages.texts[0].getText(24);
      this.buttonText = BackdropImages.texts[0].getText(11);
      this.labelNext = BackdropImages.texts[0].getText(25);
      this.noticeText = BackdropImages.texts[0].getText(26);
      this.footerText = BackdropImages.texts[0].getText(22);
    }

    /**
     * fuel is reset to a single line before each state; the dialog branch and setMessage overwrite
     * it with the wrapped line count.
     */
    public void applySelection()
    {
      this.fuel = 1;
      int showDialog = 0;
      switch (this.mode)
      {
      case 0:
        switch (this.subMode)
        {
        case 4:
          setMessage(BackdropImages.texts[0].getText(2));
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        }
        break;
      case 1:
        switch (this.subMode)
        {
        case 2:
          showDialog = 1;
          break;
        case 3:
          setMessage(BackdropImages.texts[0].getText(12));
          break;
        case 1:
          this.infoBox.width = this.infoWidth;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.infoHeight;
          this.infoBox.y = this.infoTop;
          break;
        case 0:
        default:
          break;
        }
        break;
      case 2:
        switch (this.subMode)
        {
        case 3:
          this.infoBox.width = this.infoWidth;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.infoHeight;
          this.infoBox.y = this.infoTop;
          break;
        case 5:
          setMessage(BackdropImages.texts[0].getText(14));
          break;
        case 4:
          showDialog = 1;
          break;
        case 2:
        default:
          break;
        case 1:
          this.infoBox.width = this.comboTimer;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.comboTimer >> 1));
          this.infoBox.height = this.bonusTimer;
          this.infoBox.y = (this.pulseTimer - (this.bonusTimer >> 1));
          break;
        case 0:
        }
        break;
      }
      if (showDialog != 0)
      {
        this.paused = true;
        String login = BackdropImages.texts[0].getText(35);
        // The dialog text is built with triple newlines as paragraph breaks, then padded with
        // enough blank lines to clear the backdrop image height before the name and version lines.
        String message = login + '\n' + '\n' + '\n';
        message = message + BackdropImages.texts[0].getText(37);
        // The optional line 27 is added only when it is not empty.
        if (BackdropImages.texts[0].getText(27).compareTo("") != 0)
          message = message + '\n' + '\n' + '\n' + BackdropImages.texts[0].getText(27);
        message = message + '\n' + '\n' + '\n';
        // Number of blank lines equals how many font rows fit in the backdrop image, plus two.
        int i = this.backdropImage.getHeight() / this.font.lineHeight() + 2;
        for (int j = 0; j < i; j++)
          message = message + '\n';
        message = message + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name")).toUpperCase() + '\n' + BackdropImages.texts[0].getText(17) + " " + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase();
        this.infoBox.width = this.infoWidth;
        this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
        this.infoBox.height = this.infoHeight;
        this.infoBox.y = this.infoTop;
        int m = this.infoBox.width - (this.infoBox.width >> 3);
        if (this.soundPlayer == null)
          this.soundPlayer = new TextLines(this.font);
        this.soundPlayer.wrap(message, m);
        // energy is the current scroll position and energyMax the most it can scroll: wrapped text
        // height minus the visible area height; it is negative when the text fits.
        this.fuel = (this.soundPlayer.totalHeight() / this.font.lineHeight());
        this.energy = 0;
        this.energyMax = (this.soundPlayer.totalHeight() - this.textHeight);
        this.soundOn = false;
        this.paused = false;
      }
    }

    public void restart(boolean paramBoolean)
    {
      setupGame();
      this.transitionStep = 60;
      this.camera.reset();
      this.countdownActive = false;
      this.dirty = false;
      ScreenCanvas.musicPlayer.stop();
      ScreenCanvas.musicPlayer.play(SoundId.GAME, -1);
    }

    public void changeState(int paramInt1, int paramInt2, boolean paramBoolean)
    {
      // isDemo marks a transition in progress; while it is set, new state changes are ignored.
      if (this.isDemo == true)
        return;
      this.inputLocked = true;
      // The countdown before the switch is one tick from mode 0 and five ticks otherwise.
      if (this.mode == 0)
        this.selectCount = 1;
      else
        this.selectCount = 5;
      if ((this.mode == 0) && (paramInt1 == 1))
        startBlink();
      // When exitPending is set, only audio toggles and the target state is not changed;
      // updateTransition then clears both flags without entering a state.
      this.exitPending = paramBoolean;
      if (this.exitPending == true)
      {
        toggleAudio();
      }
      else
      {
        this.modeState = paramInt1;
        this.nextSubState = paramInt2;
        if (this.mode == 0)
          updateScrollFlags();
        else
          updateScrollFlags();
      }
      // Stays set until enterState or the exit path in updateTransition clears it.
      this.isDemo = true;
    }

    public void updateTransition(long paramLong)
    {
      if (this.isDemo == false)
        return;
      // The transition waits out selectCount, then also waits while any slide flag is still set,
      // and only then enters the new state.
      if (this.selectCount > 0)
      {
        this.selectCount -= 1;
      }
      else if (this.exitPending == true)
      {
        this.exitPending = false;
        this.isDemo = false;
      }
      else if ((this.leftHinted == true) || (this.hintShown == true) || (this.rightHinted == true) || (this.scrollDownDone == true));
    else enterState();
    }

    public void enterState()
    {
      System.gc();
      // Leaving the first startup state for sub-state 0 builds the full screen layout once before
      // the switch.
      if ((this.mode == 0) && (this.modeState == 1) && (this.nextSubState == 0))
        layoutScreen();
      this.mode = this.modeState;
      this.subMode = this.nextSubState;
      switch (this.mode)
      {
      case 0:
        switch (this.subMode)
        {
        case 0:
          break;
        case 4:
          loadLabels();
          break;
        case 3:
          startTimer(6);
          break;
        case 2:
          this.transitionTicks = 3000;
          break;
        case 1:
        default:
          break;
        }
        break;
      case 1:
        switch (this.subMode)
        {
        case 1:
          this.animFrame = 0;
          break;
        case 0:
          startTimer(3);
          break;
        }
        break;
      case 2:
        switch (this.subMode)
        {
        case 0:
          this.dirty = false;
          this.inputLocked = false;
          break;
        case 3:
          this.animFrame = 0;
          break;
        case 1:
          // store new records and save them if any changed
          this.bossPending = false;
          // A higher score or a shorter time is a new record; bestPlace of zero means none is
          // stored yet, so any time counts; the save runs only if something changed.
          if (this.maxRank > GameState.bestScore)
          {
            this.bossPending = true;
            GameState.bestScore = this.maxRank;
          }
          if ((this.initialGrowth < GameState.bestPlace) || (GameState.bestPlace == 0))
          {
            this.bossPending = true;
            GameState.bestPlace = this.initialGrowth;
          }
          if (this.bossPending == true)
            GameState.save();
          break;
        case 2:
          startTimer(3);
          break;
        }
        break;
      }
      // Panel geometry and messages for the new state are set after mode and subMode are updated,
      // since applySelection branches on them.
      applySelection();
      this.isDemo = false;
    }

    public void resetLayout()
    {
      // The slide step is set only once, larger on bigger screens, so panels cross the screen in a
      // similar number of frames.
      if (this.itemCount == 0)
        if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 640))
          this.itemCount = 15;
        else if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          this.itemCount = 14;
        else if ((ScreenCanvas.screenWidth >= 320) && (ScreenCanvas.screenHeight >= 480))
          this.itemCount = 13;
        else if ((ScreenCanvas.screenWidth >= 240) && (ScreenCanvas.screenHeight >= 260))
          this.itemCount = 12;
        else if ((ScreenCanvas.screenWidth >= 176) && (ScreenCanvas.screenHeight >= 220))
          this.itemCount = 11;
        else
          this.itemCount = 10;
      this.levelTime = (this.highlightImage.getWidth() >> 3);
      this.bottomMargin = (this.highlightImage.getHeight() >> 3);
      // Small screens use half the margins.
      if ((ScreenCanvas.screenWidth < 240) || (ScreenCanvas.screenHeight < 260))
      {
        this.levelTime = (this.highlightImage.getWidth() >> 4);
        this.bottomMargin = (this.highlightImage.getHeight() >> 4);
      }
      this.pulseLeft = (-this.levelTime);
      this.pulseRight = (this.highlightImage.getWidth() + this.levelTime);
      this.shakeOffset = this.pulseRight;
      this.rightOffset = this.pulseRight;
      this.leftHinted = false;
      this.rightHinted = false;
      this.hintShown = false;
      this.scrollDownDone = false;
    }

    public void updateScrollFlags()
    {
      this.leftHinted = false;
      this.hintShown = false;
      if (this.shakeOffset != this.pulseRight)
        this.rightHinted = true;
      else
        this.rightHinted = false;
      if (this.rightOffset != this.pulseRight)
        this.scrollDownDone = true;
      else
        this.scrollDownDone = false;
    }

    public void scrollItems()
    {
      // Does nothing unless a slide is active; rightHinted and scrollDownDone move offsets right
      // toward pulseRight, leftHinted and hintShown move them left toward pulseLeft.
      if ((this.leftHinted == false) && (this.hintShown == false) && (this.rightHinted == false) && (this.scrollDownDone == false))
        return;
      if (this.highlightImage == null)
      {
        if (this.scrollDownDone == true)
          this.scrollDownDone = false;
        if (this.hintShown == true)
        this.hintShown = false;
      }
      else if ((this.rightHinted == true) || (this.scrollDownDone == true))
      {
        // Each offset moves by itemCount per call and is clamped at the end; when both reach
        // pulseRight the matching flags clear.
        if (this.shakeOffset != this.pulseRight)
        {
          this.shakeOffset += this.itemCount;
          if (this.shakeOffset >= this.pulseRight)
            this.shakeOffset = this.pulseRight;
        }
        else
        {
          this.rightHinted = false;
          this.leftHinted = false;
        }
        if (this.rightOffset != this.pulseRight)
        {
          this.rightOffset += this.itemCount;
          if (this.rightOffset >= this.pulseRight)
            this.rightOffset = this.pulseRight;
        }
        else
        {
          this.scrollDownDone = false;
          this.hintShown = false;
        }
      }
      else if ((this.leftHinted == true) || (this.hintShown == true))
      {
        // In mode 2, sub-state 1 the slide left waits until stage reaches 4.
        if ((this.mode == 2) && (this.subMode == 1) && (this.stage < 4))
          return;
        if ((this.leftHinted == true) && (this.shakeOffset != this.pulseLeft))
        {
          this.shakeOffset -= this.itemCount;
          if (this.shakeOffset <= this.pulseLeft)
            this.shakeOffset = this.pulseLeft;
        }
        if ((this.hintShown == true) && (this.rightOffset != this.pulseLeft))
        {
          this.rightOffset -= this.itemCount;
          if (this.rightOffset <= this.pulseLeft)
            this.rightOffset = this.pulseLeft;
        }
      }
    }

    /**
     * selectedItem starts at -1 and steps up to paramInt, so paramInt + 1 steps are revealed one
     * at a time.
     */
    public void startTimer(int paramInt)
    {
      this.flagD = 0;
      this.selectedItem = -1;
      this.focusIndex = paramInt;
    }

    public void updateTimer(long paramLong)
    {
      if ((this.isDemo == true) || (this.selectCount > 0))
        return;
      // One step every 60 time units; leftover time is kept, so a long frame only advances one
      // step and the remainder carries over.
      int i = 60;
      if (this.selectedItem < this.focusIndex)
      {
        this.flagD = ((int)(this.flagD + paramLong));
        if (this.flagD >= i)
        {
          this.flagD -= i;
          this.selectedItem += 1;
          if (this.selectedItem > this.focusIndex)
            this.selectedItem = this.focusIndex;
        }
      }
    }

    public void startBlink()
    {
      if (this.blinkSpeed == 0)
      {
        this.blinkSpeed = (ScreenCanvas.screenWidth / 120);
        if (this.blinkSpeed < 1)
          this.blinkSpeed = 1;
      }
      this.blinkDir = 1;
      this.blinkPos = 0;
    }

    public void updateBlink()
    {
      if (this.blinkDir > 0)
      {
        // Swings blinkPos between -2 and +2 times blinkSpeed; for blinkSpeed 2 the values run 0,
        // 2, 4, 2, 0, -2, -4 and back.
        if (this.blinkPos < this.blinkSpeed << 1)
          this.blinkPos += this.blinkSpeed;
        else
          this.blinkDir = -1;
      }
      else if (this.blinkPos > -(this.blinkSpeed << 1))
        this.blinkPos -= this.blinkSpeed;
      else
        this.blinkDir = 1;
    }

    public void setMessage(String paramString)
    {
      this.playerBox.height = this.panelHeight;
      int i = this.playerBox.width - (this.playerBox.width >> 3);
      if (this.soundPlayer == null)
        this.soundPlayer = new TextLines(this.font);
      this.soundPlayer.wrap(paramString, i);
      this.fuel = (this.soundPlayer.totalHeight() / this.font.lineHeight());
      // Each extra wrapped line adds one font height to the box, and the box is never shorter than
      // one and a half boxFrameSprite heights.
      if (this.fuel > 1)
        this.playerBox.height += (this.fuel - 1) * this.font.lineHeight();
      if (this.playerBox.height < this.boxFrameSprite.getHeight() + (this.boxFrameSprite.getHeight() >> 1))
        this.playerBox.height = (this.boxFrameSprite.getHeight() + (this.boxFrameSprite.getHeight() >> 1));
    }

    public void computeLayout()
    {
      // The result panel is six smallFont lines tall and as wide as the info box.
      this.bonusCount = (this.smallFont.lineHeight() * 3);
      this.bonusTimer = (this.bonusCount + this.smallFont.lineHeight() * 3);
      this.comboTimer = this.infoWidth;
    }

    public void spawnParticle(int paramInt1, int paramInt2)
    {
      int i = paramInt1;
      int j = paramInt2;
      int k = 0;
      int m = ScreenCanvas.screenWidth >= 480 ? 2 : 1;
      int n = 0;
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      int i4 = 0;
      int i5;
      if (this.defaultType == 3)
      {
        // Type 3 picks a random palette colour; all other types use white (0xFFFFFF).
        int i6 = Random.nextInt(this.colorPalette.length);
        i5 = this.colorPalette[i6];
      }
      else
      {
        i5 = 16777215;
      }
      int i7 = 0;
      int i8 = 1;
      int i9 = 1;
      // Particles scatter within about five eighths of half the segment width around the given
      // point.
      int i10 = (this.segments[1].width >> 1) + (this.segments[1].width >> 3) + 1;
      int i11 = i + Random.nextOffset(i10);
      int i12 = j + Random.nextOffset(i10);
      i8 += Random.nextInt(i9);
      this.camera.spawnRaw(i11, i12, n, i1, i2, i3, m, i5, i8);
    }

}
