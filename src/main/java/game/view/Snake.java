package game.view;

import app.screen.ScreenCanvas;
import app.screen.SoundId;
import game.track.Painter;
import game.KeyInput;
import game.ParticlePool;
import game.Rect;
import level.LevelData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

// Game screen: holds the state, the per-tick update and the drawing of the screen, its HUD and icons.
public class Snake implements Screen {

   ScreenCanvas screen;
   Painter font;
   Painter smallFont;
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
   LevelData soundPlayer;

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
   int blinkSpeed = 1;
   int blinkDir = 1;
   int blinkPos;
   int fadeAlpha;
   int keyRepeatTimer;
   int keyRepeatCode;
   int lastKey = -1;
   int selectedLevel;
   int shakeOffset;
   int rightOffset;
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
                        update2(elapsed);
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
         energy -= font.getHeight();
         if (energy < 0) {
            energy = 0;
         }
      }
      if ((KeyInput.isActionActive(0x0002) || KeyInput.isKeyHeld(0x0038)) && energy < energyMax) {
         energy += font.getHeight();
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
      // Every food slot is tested each frame, all 350 of them, so each bounds entry must be
      // non-null.
      for (int index = 0; index < 350; ++index) {
         if (itemZone.intersects(enemyBounds[index])) {
            placeUnit(index);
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
            if (enemyZone.intersects(enemyBounds[enemyIndex])) {
               placeUnitInLane(index, enemyIndex);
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
         // The smallest offset rank seen is kept as the best; zero means no value yet, so a best
         // of exactly 0 is replaced every tick.
         if (rank - rankOffset < initialGrowth || initialGrowth == 0) {
            initialGrowth = rank - rankOffset;
         }
         tickScoreboard(elapsed);
      }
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
         ScreenCanvas.spriteLoader.stop();
         ScreenCanvas.spriteLoader.play(SoundId.GAME_OVER, -1);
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
                  drawUnits(graphics);
                  break;
               case 0x0002:
                  drawMap(graphics);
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
                  drawTitleBar(graphics);
                  break;
               case 0x0002:
                  drawSecondaryButtons(graphics);
                  break;
               case 0x0003:
                  drawUnits(graphics);
                  break;
               case 0x0004:
                  drawMap(graphics);
                  break;
               case 0x0005:
                  drawExitPanel(graphics);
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
      font.drawChars(graphics, "* ".toCharArray(), markerBox.x, markerBox.y - (font.getHeight() >> 2), 0x0018);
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

}
