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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Game screen: holds the state, the per-tick update and the drawing of the screen, its HUD and icons.
public class Snake implements Screen {

   ScreenCanvas screen;
   BitmapFont font;
   BitmapFont smallFont;
   ParticlePool particles;

   final byte MODE_INTRO = 0;
   final byte MODE_MENU = 1;
   final byte MODE_GAME = 2;
   final byte INTRO_LOAD = 0;
   final byte INTRO_SETUP = 1;
   final byte INTRO_SPLASH = 2;
   final byte INTRO_LANGUAGE = 3;
   final byte INTRO_PROMPT = 4;
   final byte MENU_MAIN = 0;
   final byte MENU_SETTINGS = 1;
   final byte MENU_HELP = 2;
   final byte MENU_QUIT = 3;
   final byte GAME_PLAY = 0;
   final byte GAME_RESULT = 1;
   final byte GAME_PAUSE = 2;
   final byte GAME_SETTINGS = 3;
   final byte GAME_HELP = 4;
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

   private int splashTime;

   Image backdropImage;
   Image imageBar;
   Image imageFrame;
   Image background;
   Image highlightImage;

   Sprite languageSprite;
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
   TextLines textLines;

   Rect[] buttonRects;
   Rect[] menuRects;
   Rect[] arrowRects = new Rect[2];
   Rect messageBox;
   Rect infoBox;
   Rect frameBox;
   Rect pickupBox;
   Rect itemZone;
   Rect enemyZone;
   Rect goalBox;
   Rect cursorBox;
   Rect[] segments = new Rect[501];
   Rect[][] rivalSegments = new Rect[4][501];
   Rect[] foodBounds = new Rect[ITEM_COUNT];
   Rect buttonBox;
   Rect listBox;
   Rect markerBox;
   Rect soundButtonRect;

   int mode;
   int subMode;
   int menuCursor;
   int optionCursor;
   int scrollStep;
   int scrollOffset;
   int scrollSpeed;
   int energyAcc;
   int bestPlace;
   int maxLength;
   int shownLength;
   int shownPlace;
   int textScroll;
   int textScrollMax;
   int lineCount;
   int fuelAlt;
   int nextMode;
   int nextSubState;
   int blinkSpeed;
   int blinkDir = 1;
   int blinkPos;
   int fadeAlpha;
   int keyRepeatTimer;
   int keyRepeatCode;
   int lastKey = -1;
   int selectedLevel;
   int leftIconOffset;
   int rightIconOffset;
   /**
    * The three layout values set positions; iconShownOffset is one step left of zero and iconHiddenOffset sits
    * just past the highlight image width, the two ends slideIcons slides offsets between.
    */
   int iconShownOffset;
   int iconHiddenOffset;
   int contentCenterY;
   int hudRowHeight;
   int headerRestY;
   int headerRaisedY;
   int headerHiddenY;
   int headerY;
   int headerHeight;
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
   int resultBoxHeight;
   int tiledHeight;
   int spawnCount;
   int enemyCount;
   int slideStep;
   int playerSizeLevel;
   int baseSize;
   int bottomMargin;
   int turnSpeed;
   int minSpeed;
   int bounceStep;
   int headerBounce;
   int viewWidth;
   int viewHeight;
   int gridSize;
   int rank;
   int lives;
   int playTime;
   int playerLength;
   int highScore;
   int pressX = -1;
   int pressY = -1;
   int selectedButton = -1;
   int hoverButton = -1;
   int scrollDeltaX = -1;
   int scrollDeltaY = -1;
   int touchX;
   int touchY;
   int dragX;
   int dragY;
   int[] rivalTargetX = new int[RIVAL_COUNT];
   int[] rivalTargetY = new int[RIVAL_COUNT];
   int[] rivalLengths = new int[RIVAL_COUNT];
   int[] rivalSizeLevel = new int[RIVAL_COUNT];
   int[] rivalDirection = new int[RIVAL_COUNT];
   int[] rivalMoveX = new int[RIVAL_COUNT];
   int[] rivalMoveY = new int[RIVAL_COUNT];
   int[] rivalTimer = new int[RIVAL_COUNT];
   int[] rivalState = new int[RIVAL_COUNT];
   int[] rivalLength = new int[RIVAL_COUNT];
   int[] rivalColor = new int[RIVAL_COUNT];
   int[] rivalSkin = new int[RIVAL_COUNT];
   int[] rivalRespawn = new int[RIVAL_COUNT];
   int[] botLengths = new int[BOT_COUNT];
   int foodCount;
   int eatenCount;
   int resultBandHeight;
   int comboCount;
   int resultBoxWidth;
   int[] foodType = new int[ITEM_COUNT];
   int[] foodColor = new int[ITEM_COUNT];
   int boostTimer;
   int boostCharge;
   int turnTimer;
   int direction;
   int[] rivalTurnTimer = new int[RIVAL_COUNT];
   int[] rivalBoostTimer = new int[RIVAL_COUNT];
   int[] rivalGrowth = new int[RIVAL_COUNT];
   int[] rivalAngle = new int[RIVAL_COUNT];
   int killCount;
   int[] rivalKills = new int[RIVAL_COUNT];
   int slowTimer;
   int flashTimer;
   int shakeTimer;
   int[] rivalPrevDirection = new int[RIVAL_COUNT];
   int levelIndex;
   int[] rivalNameIndex = new int[RIVAL_COUNT];
   int lapCount;
   int[] rivalGoal = new int[RIVAL_COUNT];
   int deathTimer;
   int rankOffset;
   int revealStep;
   int revealEnd;
   int revealTime;
   int labelOffsetY;
   int tileRows;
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
   int targetX;
   int targetY;
   int moveX;
   int moveY;
   int extraLength;
   int playerColor;
   int eyeAX;
   int eyeAY;
   int eyeBX;
   int eyeBY;
   int pickupFrame;
   int pickupTimer;
   int blinkTimer;
   int shedCooldown;
   int particleChance;
   int levelStep;
   int lengthStep;
   int[] rivalSize = new int[RIVAL_COUNT];
   int[] rivalStep = new int[RIVAL_COUNT];
   int[] rivalEyeAX = new int[RIVAL_COUNT];
   int[] rivalEyeAY = new int[RIVAL_COUNT];
   int[] rivalEyeBX = new int[RIVAL_COUNT];
   int[] rivalEyeBY = new int[RIVAL_COUNT];
   int[] rivalDropTimer = new int[RIVAL_COUNT];
   int[] rivalBlinkTimer = new int[RIVAL_COUNT];

   boolean busy;
   boolean roundOver;
   boolean soundOn;
   boolean transitionActive;
   boolean exitPending;
   boolean leftSlideIn;
   boolean leftSlideOut;
   boolean rightSlideIn;
   boolean rightSlideOut;
   boolean inputLocked = true;
   boolean newRecord;
   boolean countdownActive;
   boolean[] foodVisible = new boolean[ITEM_COUNT];
   boolean[] foodEaten = new boolean[ITEM_COUNT];
   boolean[] foodShaking = new boolean[ITEM_COUNT];
   boolean playerDead;
   boolean[] rivalDead = new boolean[RIVAL_COUNT];
   boolean[] rivalBoosting = new boolean[RIVAL_COUNT];
   boolean growRequested;
   boolean growDone;
   boolean boostActive;
   boolean[] rivalReady = new boolean[RIVAL_COUNT];
   boolean blinkOn;
   boolean[] rivalBlinkOn = new boolean[RIVAL_COUNT];

   String labelPlay;
   String labelOptions;
   String labelHelp;
   String labelTopSize;
   String labelTopRank;
   String labelBack;
   String labelExit;
   String labelResume;
   String labelSize;
   String labelRank;
   String labelOk;
   String labelBest;
   String cancelText;
   String footerText;
   String noticeText;

   int screenCenterX = ScreenCanvas.screenWidth >> 1;
   int screenCenterY = ScreenCanvas.screenHeight >> 1;
   int backgroundOffsetX;
   int backgroundOffsetY;
   int transitionStep;
   int lastSelected = -1;
   int lastLane = -1;
   int roamSteps;
   int transitionDelay;
   int[] colorPalette = new int[]{
         0xcccccc,
         0xbbbbbb,
         0xaaaaaa
   };

   public Snake(ScreenCanvas screen) {
      this.screen = screen;
   }

   /**
    * Runs one frame: nothing moves while the canvas reports itself paused or the local busy flag
    * is set, and repaint is requested only after a full update.
    */
   public void tick(long elapsed) {
      if (this.screen.isPaused()) {
         return;
      }
      // Scroll, transition, item scroll and timer advance in every mode before the mode-specific
      // step, so menus and the intro animate as well as play.
      if (!busy) {
         updateHeader();
         updateTransition(elapsed);
         slideIcons();
         updateReveal(elapsed);
         switch (mode) {
            case MODE_INTRO:
               switch (subMode) {
                  case INTRO_LOAD:
                     loadImages();
                     break;
                  case INTRO_SETUP:
                     layoutMenu();
                     break;
                  case INTRO_SPLASH:
                     // The splash counts down by the real elapsed milliseconds; a long frame can
                     // push it below zero, and the next tick then moves on to the language state.
                     if (splashTime > 0) {
                        splashTime = (int) (splashTime - elapsed);
                        break;
                     }
                     changeState(MODE_INTRO, INTRO_LANGUAGE, false);
                     break;
                  case INTRO_LANGUAGE:
                     updateBlink();
                     break;
                  default:
                     break;
               }
               break;
            case MODE_MENU:
               switch (subMode) {
                  case MENU_MAIN:
                  case MENU_SETTINGS:
                     updateBlink();
                     break;
                  case MENU_HELP:
                     scrollText();
                     break;
                  default:
                     break;
               }
               break;
            case MODE_GAME:
               switch (subMode) {
                  case GAME_PLAY: {
                     // While input is locked, play logic is frozen, but the countdown and particles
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
                     particles.moveAll(scrollDeltaX, scrollDeltaY);
                     break;
                  }
                  case GAME_RESULT:
                     updateStage(elapsed);
                     break;
                  case GAME_PAUSE:
                  case GAME_SETTINGS:
                     updateBlink();
                     break;
                  case GAME_HELP:
                     scrollText();
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
         this.screen.repaint();
      }
   }

   // Slides the panel position towards the target of the current (or next) screen state and
   // sets a small bounce once it gets there.
   public void updateHeader() {
      // The bounce step is computed lazily as 1% of screen height, never below 1; for example a
      // 320-pixel screen gives 3.
      if (bounceStep == 0) {
         bounceStep = ScreenCanvas.screenHeight / 100;
         if (bounceStep < 1) {
            bounceStep = 1;
         }
      }
      // The bounce offset lasts only for the frame in which the panel arrives; it is cleared at
      // the start of every following tick.
      if (headerBounce != 0) {
         headerBounce = 0;
      }
      // The target also looks at the pending mode and sub-state, so the panel starts sliding
      // towards the next screen's position before the change takes effect.
      int target = 0;
      if (mode == MODE_MENU || nextMode == MODE_MENU) {
         if (subMode == MENU_MAIN || nextSubState == MENU_MAIN || subMode == MENU_QUIT || nextSubState == MENU_QUIT) {
            target = 0x0001;
         } else if (subMode == MENU_SETTINGS || nextSubState == MENU_SETTINGS || subMode == MENU_HELP || nextSubState == MENU_HELP) {
            target = 0x0002;
         }
      } else if (mode == MODE_GAME || nextMode == MODE_GAME) {
         if (subMode == GAME_PAUSE || nextSubState == GAME_PAUSE || subMode == GAME_EXIT || nextSubState == GAME_EXIT) {
            target = 0x0003;
         } else if (subMode == GAME_RESULT || nextSubState == GAME_RESULT) {
            target = 0x0001;
         } else if (subMode == GAME_SETTINGS || nextSubState == GAME_SETTINGS || subMode == GAME_HELP || nextSubState == GAME_HELP) {
            target = 0x0002;
         }
      }
      // With no target the panel slides only downward in value towards the rest limit; it never
      // moves up towards it from below.
      if (target == 0x0000) {
         if (headerY != headerHiddenY) {
            // Each frame moves an eighth of the header height; if that value is below 8 the
            // shift gives zero and the panel never moves.
            headerY -= headerHeight >> 3;
            if (headerY < headerHiddenY) {
               headerY = headerHiddenY;
            }
         }
      } else if (target == 0x0001) {
         if (headerY != headerRestY) {
            if (headerY < headerRestY) {
               headerY += headerHeight >> 3;
               if (headerY > headerRestY) {
                  headerY = headerRestY;
               }
               // The bounce is set only on the frame the target is reached, positive when arriving
               // from below and negative from above.
               if (headerY == headerRestY) {
                  headerBounce = bounceStep;
               }
            } else {
               headerY -= headerHeight >> 3;
               if (headerY < headerRestY) {
                  headerY = headerRestY;
               }
               if (headerY == headerRestY) {
                  headerBounce = -bounceStep;
               }
            }
         }
      } else if (target == 0x0002) {
         if (headerY != headerRaisedY) {
            if (headerY < headerRaisedY) {
               headerY += headerHeight >> 3;
               if (headerY > headerRaisedY) {
                  headerY = headerRaisedY;
               }
               if (headerY == headerRaisedY) {
                  headerBounce = bounceStep;
               }
            } else {
               headerY -= headerHeight >> 3;
               if (headerY < headerRaisedY) {
                  headerY = headerRaisedY;
               }
               if (headerY == headerRaisedY) {
                  headerBounce = -bounceStep;
               }
            }
         }
      } else if (target == 0x0003) {
         // This target is approached only upward; a position already past it is left where it is.
         if (headerY != headerRestY + hudRowHeight) {
            headerY += headerHeight >> 3;
            if (headerY > headerRestY + hudRowHeight) {
               headerY = headerRestY + hudRowHeight;
            }
            if (headerY == headerRestY + hudRowHeight) {
               headerBounce = bounceStep;
            }
         }
      }
   }

   /**
    * Up (action 1 or key code 0x32) lowers the value and down (action 2 or 0x38) raises it, in
    * steps of one font line height, clamped to the range 0 to the maximum.
    */
   public void scrollText() {
      // Both directions can apply in the same frame; if both are held they cancel out, except at
      // the limits.
      if ((KeyInput.isActionActive(KeyInput.ACTION_UP) || KeyInput.isKeyHeld(KeyInput.KEY_2)) && textScroll > 0) {
         textScroll -= font.lineHeight();
         if (textScroll < 0) {
            textScroll = 0;
         }
      }
      if ((KeyInput.isActionActive(KeyInput.ACTION_DOWN) || KeyInput.isKeyHeld(KeyInput.KEY_8)) && textScroll < textScrollMax) {
         textScroll += font.lineHeight();
         if (textScroll > textScrollMax) {
            textScroll = textScrollMax;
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
      if (playerDead) {
         return;
      }
      if (itemZone == null) {
         itemZone = new Rect(0, 0, 0, 0);
      }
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
      for (int index = 0; index < ITEM_COUNT; ++index) {
         if (foodVisible[index] && itemZone.intersects(foodBounds[index])) {
            eatItem(index);
         }
      }
      // A grow pickup is taken at most once: growDone has to stay false until the pickup is reset.
      if (growRequested && !growDone && itemZone.intersects(pickupBox)) {
         grow();
      }
   }

   public void checkEnemyHits() {
      if (enemyZone == null) {
         enemyZone = new Rect(0, 0, 0, 0);
      }
      int margin;
      if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
         margin = segments[0].width >> 3;
      } else {
         margin = segments[0].width >> 2;
      }
      if (margin < 1) {
         margin = 1;
      }
      // Same margin rule as the player, applied to each rival's head; entries with the rivalDead
      // flag set are skipped.
      for (int rival = 0; rival < RIVAL_COUNT; ++rival) {
         if (rivalDead[rival]) {
            continue;
         }
         enemyZone.x = rivalSegments[rival][0].x - margin;
         enemyZone.y = rivalSegments[rival][0].y - margin;
         enemyZone.width = rivalSegments[rival][0].width + (margin << 1);
         enemyZone.height = rivalSegments[rival][0].height + (margin << 1);
         for (int item = 0; item < ITEM_COUNT; ++item) {
            if (foodVisible[item] && enemyZone.intersects(foodBounds[item])) {
               rivalEatItem(rival, item);
            }
         }
         // A rival can take the grow pickup only while its centre is on screen, so off-screen
         // rivals cannot take it unseen; the player has no such check.
         if (growRequested && !growDone && pickupBox.centerX() >= 0 && pickupBox.centerX() <= ScreenCanvas.screenWidth &&
               pickupBox.centerY() >= 0 && pickupBox.centerY() <= ScreenCanvas.screenHeight && enemyZone.intersects(pickupBox)) {
            growEnemy(rival);
         }
      }
   }

   // Ranks the player among 20 entrants: one place up for every rival or bot with a shorter length.
   public void updateRank(long elapsed) {
      // The rank is frozen once the round has ended or the countdown has started.
      if (!playerDead && !countdownActive) {
         // 4 rivals plus 15 bots plus the player make 20 entrants; a tied length does not move the
         // player up.
         int place = PLAYER_COUNT;
         for (int index = 0; index < RIVAL_COUNT; index++) {
            if (!rivalDead[index] && rivalLengths[index] < playerLength) {
               place--;
            }
         }
         for (int index = 0; index < BOT_COUNT; index++) {
            if (botLengths[index] < playerLength) {
               place--;
            }
         }
         if (place < 1) {
            place = 1;
         }
         rank = place;
         countRivalsOut(elapsed);
         // The smallest offset rank seen is kept as the best; zero means no value yet, so a best
         // of exactly 0 is replaced every tick. The offset is counted first, from the same rivals
         // as the place.
         if (rank - rankOffset < bestPlace || bestPlace == 0) {
            bestPlace = rank - rankOffset;
         }
      }
   }

   /**
    * The scoreboard leaves out the rivals that are dead and waiting to respawn: updateRank does not
    * count them among the beaten, and rankOffset takes them off the place, so the place is the one
    * among the snakes still in the field.
    */
   public void countRivalsOut(long elapsed) {
      rankOffset = 0;
      for (int index = 0; index < RIVAL_COUNT; index++) {
         if (rivalDead[index]) {
            rankOffset++;
         }
      }
   }

   // Adds the frame's time to playTime; tick calls it with the rest of the unlocked play step.
   public void updatePlayTime(long elapsed) {
      playTime = (int) (playTime + elapsed);
   }

   public void updateStage(long elapsed) {
      // The result screen runs in stages: stage 1 slides the counter up to maxLength, stage 2 slides
      // the other counter down to the best place, and stage 3 waits while newRecord is set.
      if (roundOver && stage <= 4) {
         if (stage == 1) {
            if (shownLength != maxLength) {
               // The slide moves an eighth of the target per frame, at least 1; for example a
               // target of 40 takes 5 frames.
               int step = maxLength >> 3;
               if (step < 1) {
                  step = 1;
               }
               shownLength += step;
               if (shownLength >= maxLength) {
                  shownLength = maxLength;
                  stageTimer = 0;
               }
               // A slide frame returns early, so the 500 ms stage timer runs only once a slide has
               // finished.
               return;
            }
         } else if (stage == 2) {
            if (shownPlace != bestPlace) {
               int step = bestPlace >> 3;
               if (step < 1) {
                  step = 1;
               }
               shownPlace -= step;
               if (shownPlace <= bestPlace) {
                  shownPlace = bestPlace;
                  stageTimer = 0;
               }
               return;
            }
         } else if (stage == 3 && !newRecord) {
            ++stage;
         }
         // Leftover time carries over, so stages advance every 500 ms even when the frame time is
         // irregular; at most one stage is added per frame.
         stageTimer = (int) (stageTimer + elapsed);
         if (stageTimer >= STAGE_STEP) {
            stageTimer -= STAGE_STEP;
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
      // The roundOver flag makes ending idempotent: a second call does not reset the result animation
      // or restart the sound.
      if (!roundOver) {
         roundOver = true;
         stage = 0;
         stageTimer = 0;
         shownLength = 0;
         // The place counter starts at 20, last place, and slides down to the best place reached.
         shownPlace = PLAYER_COUNT;
         changeState(MODE_GAME, GAME_RESULT, false);
         // The current sound is stopped before the game-over sound is played; the -1 is passed
         // through as the play count.
         ScreenCanvas.musicPlayer.stop();
         ScreenCanvas.musicPlayer.play(SoundId.RESULT, -1);
      }
   }

   private void setupGame() {
      layoutResultBox();
      layoutButtons();
      resetPlayer();
      initLevels();
      initBoard();
   }

   public void paint(Graphics graphics) {
      paintBackground(graphics);
      switch (mode) {
         case MODE_INTRO:
            switch (subMode) {
               case INTRO_SPLASH:
                  drawBackdrop(graphics);
                  break;
               case INTRO_LANGUAGE:
                  drawLanguageTiles(graphics);
                  break;
               case INTRO_PROMPT:
                  drawSoundPrompt(graphics);
                  break;
               default:
                  break;
            }
            break;
         case MODE_MENU:
            drawTitleBanner(graphics);
            switch (subMode) {
               case MENU_MAIN:
                  drawPrimaryButtons(graphics);
                  break;
               case MENU_SETTINGS:
                  drawOptionsMenu(graphics);
                  break;
               case MENU_HELP:
                  drawTextPanel(graphics);
                  break;
               case MENU_QUIT:
                  drawQuitPanel(graphics);
                  break;
               default:
                  break;
            }
            break;
         case MODE_GAME:
            // Play mode draws the scene without the banner; every overlay state draws the banner
            // first.
            if (subMode != GAME_PLAY) {
               drawTitleBanner(graphics);
            }
            switch (subMode) {
               case GAME_PLAY:
                  drawScene(graphics);
                  break;
               case GAME_RESULT:
                  drawResultBox(graphics);
                  break;
               case GAME_PAUSE:
                  drawSecondaryButtons(graphics);
                  break;
               case GAME_SETTINGS:
                  drawOptionsMenu(graphics);
                  break;
               case GAME_HELP:
                  drawTextPanel(graphics);
                  break;
               case GAME_EXIT:
                  drawLeavePanel(graphics);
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
         case MODE_INTRO:
            switch (subMode) {
               case INTRO_LANGUAGE:
                  paintLeftIcon(graphics);
                  break;
               case INTRO_PROMPT:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               default:
                  break;
            }
            break;
         case MODE_MENU:
            switch (subMode) {
               case MENU_MAIN:
               case MENU_SETTINGS:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               case MENU_HELP:
                  paintRightIcon(graphics);
                  break;
               case MENU_QUIT:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               default:
                  break;
            }
            break;
         case MODE_GAME:
            switch (subMode) {
               case GAME_PLAY:
                  paintMarker(graphics);
                  paintCornerIcon(graphics);
                  break;
               case GAME_RESULT:
                  // On the result screen the left icon appears only once the stages reach 4, after
                  // both counters have finished sliding.
                  if (stage >= 4) {
                     paintLeftIcon(graphics);
                  }
                  break;
               case GAME_PAUSE:
               case GAME_SETTINGS:
                  paintLeftIcon(graphics);
                  paintRightIcon(graphics);
                  break;
               case GAME_HELP:
                  paintRightIcon(graphics);
                  break;
               case GAME_EXIT:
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
      if (!leftSlideIn && !transitionActive) {
         leftSlideIn = true;
      }
      // The leftIconOffset value moves the left icon leftward and rightIconOffset moves the right icon
      // outward; the icon frame is centred on the highlight image.
      int x = -leftIconOffset;
      int y = ScreenCanvas.screenHeight - highlightImage.getHeight() - bottomMargin;
      graphics.drawImage(highlightImage, x, y, 0x0014);
      iconSprite.setFrame(0x0007);
      iconSprite.setPosition(x + (highlightImage.getWidth() >> 1) - (iconSprite.getWidth() >> 1),
            y + (highlightImage.getHeight() >> 1) - (iconSprite.getHeight() >> 1));
      iconSprite.paint(graphics);
   }

   public void paintRightIcon(Graphics graphics) {
      // The rightSlideIn flag is set on the first paint outside a finished game, and never during the
      // transition.
      if ((mode != MODE_GAME || subMode != GAME_PLAY || !roundOver) && !rightSlideIn && !transitionActive) {
         rightSlideIn = true;
      }
      int x = ScreenCanvas.screenWidth - highlightImage.getWidth() + rightIconOffset;
      int y = ScreenCanvas.screenHeight - highlightImage.getHeight() - bottomMargin;
      graphics.drawImage(highlightImage, x, y, 0x0014);
      switch (mode) {
         case MODE_INTRO:
            iconSprite.setFrame(0x0008);
            break;
         case MODE_MENU:
            if (subMode == MENU_MAIN) {
               iconSprite.setFrame(0x0005);
            } else if (subMode == MENU_QUIT) {
               iconSprite.setFrame(0x0008);
            } else {
               iconSprite.setFrame(0x0005);
            }
            break;
         case MODE_GAME:
            if (subMode == GAME_EXIT || subMode == GAME_RESULT) {
               iconSprite.setFrame(0x0008);
            } else {
               iconSprite.setFrame(0x0005);
            }
            break;
         default:
            break;
      }
      iconSprite.setPosition(x + (highlightImage.getWidth() >> 1) - (iconSprite.getWidth() >> 1),
            y + (highlightImage.getHeight() >> 1) - (iconSprite.getHeight() >> 1));
      iconSprite.paint(graphics);
   }

   public void paintCornerIcon(Graphics graphics) {
      // Corner and marker controls are hidden once the round has ended or the countdown is
      // running.
      if (roundOver || countdownActive) {
         return;
      }
      if ((mode != MODE_GAME || subMode != GAME_PLAY || !roundOver) && !rightSlideIn && !transitionActive) {
         rightSlideIn = true;
      }
      iconSprite.setFrame(0x000a);
      iconSprite
            .setPosition(ScreenCanvas.screenWidth - (iconSprite.getWidth() + (iconSprite.getWidth() >> 1)),
                  ScreenCanvas.screenHeight - (iconSprite.getHeight() + (iconSprite.getHeight() >> 1)));
      iconSprite.paint(graphics);
   }

   public void paintMarker(Graphics graphics) {
      if (roundOver || countdownActive) {
         return;
      }
      graphics.drawImage(highlightImage, markerBox.x, markerBox.y, 0x0014);
      if (boostActive) {
         iconSprite.setFrame(0x000e);
      } else {
         iconSprite.setFrame(0x000d);
      }
      iconSprite.setPosition(markerBox.centerX() - (iconSprite.getWidth() >> 1),
            markerBox.centerY() - (iconSprite.getHeight() >> 1));
      iconSprite.paint(graphics);
      // The marker label sits a quarter of a line above the box; anchor 0x18 is right and top in
      // lcdui terms.
      font.drawText(graphics, "* ".toCharArray(), markerBox.x, markerBox.y - (font.lineHeight() >> 2), 0x0018);
   }

   // Tiles the background image around the scrolled centre while playing; plain fill otherwise.
   public void paintBackground(Graphics graphics) {
      if (mode == MODE_GAME && (subMode == GAME_PLAY || subMode == GAME_RESULT)) {
         // The tiles cover from the scrolled centre outward by whole tile widths plus one extra
         // tile on each side; tiles fully off screen are skipped rather than drawn.
         int cols = (screenCenterX + backgroundOffsetX) / background.getWidth() + 1;
         int rows = (screenCenterY + backgroundOffsetY) / background.getHeight() + 1;
         // For example with a centre of 120, no offset and 64-pixel tiles, cols is 2, drawing
         // starts at -8, and 6 columns are visited.
         int startX = screenCenterX + backgroundOffsetX - cols * background.getWidth();
         int startY = screenCenterY + backgroundOffsetY - rows * background.getHeight();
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

	public void drawLanguageTiles(Graphics graphics) {
		for (int i = 0; i < 6; i++) {
			if (revealStep >= i) {
				int offsetX = 0;
				// Only the panel at languageIndex shakes, and only while revealStep equals
				// revealEnd. Tiles with an index above revealStep are not drawn.
				if (i == Gfx.languageIndex && revealStep == revealEnd) {
					offsetX = blinkPos;
				}
				languageSprite.setFrame(i);
				languageSprite.setPosition(Gfx.languageButtons[i].x + offsetX, Gfx.languageButtons[i].y);
				languageSprite.paint(graphics);
			}
		}
	}

	public void drawSoundPrompt(Graphics graphics) {
		drawMessage(graphics, messageBox);
	}

	public void drawTitleBanner(Graphics graphics) {
		graphics.drawImage(imageBar, (ScreenCanvas.screenWidth >> 1) - (imageBar.getWidth() >> 1),
				headerY + headerBounce, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imageFrame, (ScreenCanvas.screenWidth >> 1) - (imageFrame.getWidth() >> 1),
				headerY + imageBar.getHeight() + headerBounce, Graphics.TOP | Graphics.LEFT);
		// The bar and frame are always drawn. The HUD is drawn only in mode 2 with nextMode 1 or
		// 2, and not when nextMode is 2 and subMode or nextSubState is 1.
		if ((mode == MODE_GAME && nextMode == MODE_GAME && (subMode == GAME_RESULT || nextSubState == GAME_RESULT))) {
			return;
		}
		if (mode != MODE_GAME || (nextMode != MODE_GAME && nextMode != MODE_MENU)) {
			return;
		}
		drawHud(graphics, true);
	}

	public void drawLabelButton(Graphics graphics, Rect rect, String label, boolean pressed) {
		int offsetX = 0;
		if (pressed) {
			offsetX = blinkPos;
		}
		// frameBox is replaced on every call, so it holds the rectangle of the last label button
		// drawn.
		frameBox = new Rect(rect.x + offsetX, rect.y, rect.width, rect.height);
		TiledDrawer.frameSpriteBorder(graphics, panelSprite, frameBox);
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
		iconSprite.setPosition(rect.centerX() - (iconSprite.getWidth() >> 1) + offsetX,
				rect.centerY() - (iconSprite.getHeight() >> 1));
		iconSprite.paint(graphics);
	}

	public void drawPrimaryButtons(Graphics graphics) {
		if (menuCursor == 0) {
			drawLabelButton(graphics, buttonRects[0], labelPlay, true);
		} else {
			drawLabelButton(graphics, buttonRects[0], labelPlay, false);
		}
		if (menuCursor == 1) {
			drawIconButton(graphics, buttonRects[1], 0, true);
		} else {
			drawIconButton(graphics, buttonRects[1], 0, false);
		}
		if (menuCursor == 2) {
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
		String bestLabel = new StringBuffer().append(labelBest).append(":").toString();
		font.drawText(graphics, bestLabel.toCharArray(), ScreenCanvas.screenWidth >> 1,
				startY + smallFont.lineHeight() - font.lineHeight(), Graphics.TOP | Graphics.HCENTER);
		int rankRowY = startY + (smallFont.lineHeight() + lineSpace);
		String rankLabel = new StringBuffer().append(labelRank).append(": ").toString();
		String rankValue = new StringBuffer().append("#").append(GameState.bestPlace).toString();
		int rankWidth = font.textWidth(rankLabel.toCharArray()) + smallFont.textWidth(rankValue.toCharArray());
		font.drawText(graphics, rankLabel.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (rankWidth >> 1),
				rankRowY + smallFont.lineHeight() - font.lineHeight() + labelOffsetY, Graphics.TOP | Graphics.LEFT);
		smallFont.drawText(graphics, rankValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (rankWidth >> 1), rankRowY,
				Graphics.TOP | Graphics.RIGHT);
		int sizeRowY = rankRowY + (smallFont.lineHeight() + lineSpace);
		String sizeLabel = new StringBuffer().append(labelSize).append(": ").toString();
		String sizeValue = new StringBuffer().append(GameState.bestScore - 1).append("").toString();
		int sizeWidth = font.textWidth(sizeLabel.toCharArray()) + smallFont.textWidth(sizeValue.toCharArray());
		font.drawText(graphics, sizeLabel.toCharArray(), (ScreenCanvas.screenWidth >> 1) - (sizeWidth >> 1),
				sizeRowY + smallFont.lineHeight() - font.lineHeight() + labelOffsetY, Graphics.TOP | Graphics.LEFT);
		smallFont.drawText(graphics, sizeValue.toCharArray(), (ScreenCanvas.screenWidth >> 1) + (sizeWidth >> 1),
				sizeRowY, Graphics.TOP | Graphics.RIGHT);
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
		if (menuCursor == 0) {
			drawIconButton(graphics, menuRects[0], 0, true);
		} else {
			drawIconButton(graphics, menuRects[0], 0, false);
		}
		if (menuCursor == 1) {
			drawIconButton(graphics, menuRects[1], 6, true);
		} else {
			drawIconButton(graphics, menuRects[1], 6, false);
		}
		if (menuCursor == 2) {
			drawIconButton(graphics, menuRects[2], 9, true);
		} else {
			drawIconButton(graphics, menuRects[2], 9, false);
		}
		drawFooter(graphics);
	}

	public void drawScene(Graphics graphics) {
		drawFood(graphics);
		drawPlayer(graphics);
		drawRivals(graphics);
		particles.renderRects(graphics);
		drawPickup(graphics);
		drawHud(graphics, false);
	}

	public void drawHud(Graphics graphics, boolean leftAligned) {
		int offset = 0;
		if (leftAligned) {
			if ((mode == MODE_GAME && nextMode == MODE_GAME)) {
				// In the title banner the HUD row scrolls with the banner. It moves up by how far
				// the content sits below headerY, and then down by headerBounce. Mode 2 with
				// nextMode 1 adds one small font height.
				offset = (this.headerRestY + this.hudRowHeight) - this.headerY;
			} else if ((mode == MODE_GAME && nextMode == MODE_MENU)) {
				offset = this.headerRestY + this.hudRowHeight - this.headerY + this.smallFont.lineHeight();
			}
			offset -= this.headerBounce;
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
		String sizeLabel = new StringBuffer().append(labelSize).append(": ").toString();
		font.drawText(graphics, sizeLabel.toCharArray(), marginX, lineY + smallFont.lineHeight()
				- font.lineHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		int valueX = marginX + font.textWidth(sizeLabel.toCharArray());
		smallFont.drawText(graphics, new StringBuffer().append(this.playerLength - 1).append("").toString().toCharArray(),
				valueX, lineY, Graphics.TOP | Graphics.LEFT);
		String rankLabel = new StringBuffer().append(labelRank).append(": ").toString();
		// The rank field is sized for "#0" so its left edge stays fixed. Wider counts extend past
		// the reserved width toward the right margin.
		int rankWidth = font.textWidth(rankLabel.toCharArray()) + smallFont.textWidth("#0".toCharArray())
				+ (smallFont.spaceWidth() >> 1);
		int rankX = ScreenCanvas.screenWidth - marginX - rankWidth;
		font.drawText(graphics, rankLabel.toCharArray(), rankX, lineY + smallFont.lineHeight()
				- font.lineHeight() + extraY, Graphics.TOP | Graphics.LEFT);
		// The place number shown is never below 1.
		int place = this.rank - this.rankOffset;
		if (place < 1) {
			place = 1;
		}
		int placeX = rankX + font.textWidth(rankLabel.toCharArray());
		smallFont.drawText(graphics, new StringBuffer().append("#").append(place).toString().toCharArray(),
				placeX, lineY, Graphics.TOP | Graphics.LEFT);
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

	public void drawPlayer(Graphics graphics) {
		if (this.playerDead && this.countdownActive) {
			return;
		}
		// the palette index bounces between 0 and 8 along the body
		int stepDir = 1;
		int paletteIdx = 0;
		// Walk the palette index forward once per body segment, bouncing between 0 and 8, so the
		// tail ends on the index the head would reach. Example: length 12 gives 11 steps: up to 8,
		// then back to 5, with stepDir now -1.
		for (int s = 1; s < this.playerLength; s++) {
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
		// Outline growth for the blinking boost effect is the shorter screen side divided by 200,
		// at least 1 pixel. Example: a 240x320 screen gives 240/200 = 1.
		int step = ScreenCanvas.screenWidth <= ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 200
				: ScreenCanvas.screenHeight / 200;
		if (step < 1) {
			step = 1;
		}
		// The body is painted tail first with the direction reversed, so the index walks back down
		// and the segment next to the head, index 1, gets palette index 1.
		int dir = -stepDir;
		for (int k = this.playerLength - 1; k >= 1; k--) {
			// Only segments that overlap the screen are filled, but the palette index still
			// advances for skipped segments so the colours stay fixed to their segments.
			if (this.segments[k].x < ScreenCanvas.screenWidth
					&& this.segments[k].right() >= 0) {
				if (this.segments[k].y < ScreenCanvas.screenHeight
						&& this.segments[k].bottom() >= 0) {
					if (this.boostActive && this.blinkOn) {
						Gfx.fillRect(graphics, paletteColor(this.playerColor, paletteIdx),
								this.segments[k].x - step, this.segments[k].y - step,
								this.segments[k].width + (step << 1), this.segments[k].height + (step << 1));
					} else {
						Gfx.fillRect(graphics, paletteColor(this.playerColor, paletteIdx),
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
		Gfx.fillRect(graphics, 0xffffff, this.eyeAX - (headSize >> 1),
				this.eyeAY - (headSize >> 1), headSize, headSize);
		Gfx.fillRect(graphics, 0xffffff, this.eyeBX - (headSize >> 1),
				this.eyeBY - (headSize >> 1), headSize, headSize);
		// The head direction is the angle from the centre point to the target, with y passed first.
		// The dots move along it by offset pixels, using cos and sin scaled by 1000.
		double angle = Gfx.angle(this.targetY - this.screenCenterY, this.targetX - this.screenCenterX);
		int offset = (headSize / 3) - 1;
		if (offset < 2) {
			offset = 2;
		}
		// Example: cos 1000 and offset 2 move the dot 2 pixels right of eyeAX.
		int dotAX = this.eyeAX + ((Gfx.cos(angle) * offset) / 1000);
		int dotAY = this.eyeAY + ((Gfx.sin(angle) * offset) / 1000);
		int dotBX = this.eyeBX + ((Gfx.cos(angle) * offset) / 1000);
		int dotBY = this.eyeBY + ((Gfx.sin(angle) * offset) / 1000);
		int dotSize = headSize - (headSize >> 2) - 1;
		if (dotSize < 3) {
			dotSize = 3;
		}
		// When the target is within baseSize of the centre row or column, the dots are nudged one
		// pixel toward the centre on that axis.
		if (Math.abs(this.targetY - this.screenCenterY) <= baseSize) {
			if (this.targetX < this.screenCenterX) {
				dotAX++;
				dotBX++;
			} else {
				dotAX--;
				dotBX--;
			}
		} else if (Math.abs(this.targetX - this.screenCenterX) <= baseSize) {
			if (this.targetY < this.screenCenterY) {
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

	public void drawRivals(Graphics graphics) {
		// Each of the four rivals is drawn like the player body. A dead rival whose rivalRespawn is
		// not positive is skipped.
		for (int rival = 0; rival < RIVAL_COUNT; rival++) {
			if (this.rivalDead[rival]) {
				if (this.rivalRespawn[rival] <= 0) {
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
			int extra = this.rivalLengths[rival] - this.playerLength;
			if (extra > 0) {
				if (extra > 125) {
					step += extra / 250;
				}
			}
			int dirA = 1;
			int palA = 0;
			// This uses the same bouncing palette walk as drawPlayer, over rivalLengths[rival] segments.
			// Each rival therefore starts from index 0 and needs at least 2 segments for
			// rivalSegments[rival][1].
			for (int n = 1; n < this.rivalLengths[rival]; n++) {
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
			for (int row = this.rivalLengths[rival] - 1; row >= 1; row--) {
				// Here the on-screen test includes the edge pixel (<=), unlike the player body
				// test, which uses <.
				if (this.rivalSegments[rival][row].x <= ScreenCanvas.screenWidth
						&& this.rivalSegments[rival][row].right() >= 0) {
					if (this.rivalSegments[rival][row].y <= ScreenCanvas.screenHeight
							&& this.rivalSegments[rival][row].bottom() >= 0) {
						if (this.rivalBoosting[rival] && this.rivalBlinkOn[rival]) {
							Gfx.fillRect(graphics, paletteColor(this.rivalColor[rival], palA),
									this.rivalSegments[rival][row].x - step, this.rivalSegments[rival][row].y - step,
									this.rivalSegments[rival][row].width + (step << 1), this.rivalSegments[rival][row].height + (step << 1));
						} else {
							Gfx.fillRect(graphics, paletteColor(this.rivalColor[rival], palA),
									this.rivalSegments[rival][row].x, this.rivalSegments[rival][row].y, this.rivalSegments[rival][row].width,
									this.rivalSegments[rival][row].height);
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
			if (this.rivalSegments[rival][1].x <= ScreenCanvas.screenWidth
					&& this.rivalSegments[rival][1].right() >= 0) {
				if (this.rivalSegments[rival][1].y <= ScreenCanvas.screenHeight
						&& this.rivalSegments[rival][1].bottom() >= 0) {
					int eyeSize = this.rivalSize[rival] / 3;
					if (eyeSize < 4) {
						eyeSize = 4;
					}
					Gfx.fillRect(graphics, 0xffffff, this.rivalEyeAX[rival] - (eyeSize >> 1),
							this.rivalEyeAY[rival] - (eyeSize >> 1), eyeSize, eyeSize);
					Gfx.fillRect(graphics, 0xffffff, this.rivalEyeBX[rival] - (eyeSize >> 1),
							this.rivalEyeBY[rival] - (eyeSize >> 1), eyeSize, eyeSize);
					// rivalTargetY and rivalTargetX act as the target y and x of this rival when the
					// angle is measured from the centre.
					double gAngle = Gfx.angle(this.rivalTargetY[rival] - this.screenCenterY,
							this.rivalTargetX[rival] - this.screenCenterX);
					int gOffset = (eyeSize / 3) - 1;
					if (gOffset < 2) {
						gOffset = 2;
					}
					int gAX = this.rivalEyeAX[rival] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gAY = this.rivalEyeAY[rival] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int gBX = this.rivalEyeBX[rival] + ((Gfx.cos(gAngle) * gOffset) / 1000);
					int gBY = this.rivalEyeBY[rival] + ((Gfx.sin(gAngle) * gOffset) / 1000);
					int dotSize = eyeSize - (eyeSize >> 2) - 1;
					if (dotSize < 3) {
						dotSize = 3;
					}
					// The nudge threshold comes from the player's baseSize, not from rivalSize[rival].
					if (Math.abs(this.rivalTargetY[rival] - this.screenCenterY) <= baseSize) {
						if (this.rivalTargetX[rival] < this.screenCenterX) {
							gAX++;
							gBX++;
						} else {
							gAX--;
							gBX--;
						}
					} else if (Math.abs(this.rivalTargetX[rival] - this.screenCenterX) <= baseSize) {
						if (this.rivalTargetY[rival] < this.screenCenterY) {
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
					Gfx.fillRect(graphics, 0, gAX - (dotSize >> 1), gAY - (dotSize >> 1), dotSize, dotSize);
					Gfx.fillRect(graphics, 0, gBX - (dotSize >> 1), gBY - (dotSize >> 1), dotSize, dotSize);
				}
			}
		}
	}

	public void drawFood(Graphics graphics) {
		int offsetX = 0;
		int offsetY = 0;
		int speed = ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 240
				: ScreenCanvas.screenHeight / 240;
		if (speed < 1) {
			speed = 1;
		}
		// The loop covers all 350 slots. The foodVisible, foodBounds, foodShaking, foodType and foodColor
		// arrays must each hold at least 350 entries.
		for (int k = 0; k < ITEM_COUNT; k++) {
			if (this.foodVisible[k] && this.foodBounds[k].x <= ScreenCanvas.screenWidth
					&& this.foodBounds[k].right() >= 0) {
				if (this.foodBounds[k].y <= ScreenCanvas.screenHeight
						&& this.foodBounds[k].bottom() >= 0) {
					// The shake offset persists across loop iterations, but each branch resets the
					// axes it does not set, so no offset is carried over to the next sprite.
					if (this.foodShaking[k]) {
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
					// foodType chooses the sprite sheet: 1, 2 or 3 for the kind sprites, anything
					// else for plainSprite. foodColor chooses the frame within it.
					if (this.foodType[k] == 1) {
						this.kind1Sprite.setFrame(this.foodColor[k]);
						this.kind1Sprite.setPosition(this.foodBounds[k].x + offsetX,
								this.foodBounds[k].y + offsetY);
						this.kind1Sprite.paint(graphics);
					} else if (this.foodType[k] == 2) {
						this.kind2Sprite.setFrame(this.foodColor[k]);
						this.kind2Sprite.setPosition(this.foodBounds[k].x + offsetX,
								this.foodBounds[k].y + offsetY);
						this.kind2Sprite.paint(graphics);
					} else if (this.foodType[k] == 3) {
						this.kind3Sprite.setFrame(this.foodColor[k]);
						this.kind3Sprite.setPosition(this.foodBounds[k].x + offsetX,
								this.foodBounds[k].y + offsetY);
						this.kind3Sprite.paint(graphics);
					} else {
						this.plainSprite.setFrame(this.foodColor[k]);
						this.plainSprite.setPosition(this.foodBounds[k].x + offsetX,
								this.foodBounds[k].y + offsetY);
						this.plainSprite.paint(graphics);
					}
				}
			}
		}
	}

	public void drawPickup(Graphics graphics) {
		if (!this.growRequested) {
			return;
		}
		this.plainSprite.setFrame(this.pickupFrame);
		this.plainSprite.setPosition(this.pickupBox.x, this.pickupBox.y);
		this.plainSprite.paint(graphics);
	}

   // Result box, option and text panels, frames, key handling, audio, pause menu and eating food.
    public void drawResultBox(Graphics graphics) {
        int boxW = infoBox.width;
        int boxCx = infoBox.centerX();
        int boxCy = infoBox.centerY();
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
        drawFrame(graphics, boxCx, boxCy, boxW, infoBox.height);
        int rowGap = font.lineHeight() >> 3;
        int titleY = boxCy - (resultBandHeight >> 1) - labelOffsetY - rowGap;
        font.drawText(graphics, labelPlay.toCharArray(), boxCx, titleY, 17);
        int bottomY = boxCy + (resultBandHeight >> 1) + rowGap;
        // Lines appear as stage rises: 1 adds the level, 2 adds the rank, and 3 adds the notice
        // when newRecord is set.
        if (stage >= 1) {
            String labelText = new StringBuffer().append(labelTopSize).append(": ").toString();
            // The shown length is one less than the shownLength field.
            String valueText = new StringBuffer().append(shownLength - 1).append("").toString();
            int labelWidth = font.textWidth(labelText.toCharArray()) + smallFont.textWidth(valueText.toCharArray());
            int textX = boxCx - (boxW >> 1) + inset;
            font.drawText(graphics, labelText.toCharArray(), textX, bottomY - font.lineHeight() + labelOffsetY, 20);
            smallFont.drawText(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.lineHeight(), 24);
        }
        if (stage >= 2) {
            String labelText = new StringBuffer().append(labelTopRank).append(": ").toString();
            String valueText = new StringBuffer().append("#").append(shownPlace).toString();
            // Room is reserved for a two-digit "#00" value, not the real rank. That way the
            // right-aligned rank label does not shift as the rank gains digits.
            int labelWidth = font.textWidth(labelText.toCharArray()) + smallFont.textWidth("#00".toCharArray());
            int textX = boxCx + (boxW >> 1) - inset - labelWidth;
            font.drawText(graphics, labelText.toCharArray(), textX, bottomY - font.lineHeight() + labelOffsetY, 20);
            smallFont.drawText(graphics, valueText.toCharArray(), textX + labelWidth, bottomY - smallFont.lineHeight(), 24);
        }
        if (stage >= 3 && newRecord) {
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
        // Nothing is drawn while busy or until the panel slide-in has reached its end position.
        if (!busy && headerY == headerRaisedY) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            // Slots 0 to 5 are option tiles. The tile under optionCursor is shifted sideways by
            // blinkPos, and the tile matching Gfx.languageIndex gets marker frame 7 under it.
            for (int slot = 0; slot < 6; slot++) {
                int shift = 0;
                if (optionCursor == slot) {
                    shift = blinkPos;
                }
                languageSprite.setFrame(slot);
                languageSprite.setPosition(Gfx.languageButtons[slot].x + shift, Gfx.languageButtons[slot].y);
                languageSprite.paint(graphics);
                if (Gfx.languageIndex == slot) {
                    iconSprite.setFrame(7);
                    iconSprite.setPosition(Gfx.languageButtons[slot].centerX() - (iconSprite.getWidth() >> 1) + shift, Gfx.languageButtons[slot].bottom());
                    iconSprite.paint(graphics);
                }
            }
            // Cursor index 6 stands for the sound button below the six tiles.
            boolean soundSelected = false;
            if (optionCursor == 6) {
                soundSelected = true;
            }
            // Icon frame 1 is shown when sound is on and frame 2 when it is off.
            if (GameState.soundEnabled) {
                drawIconButton(graphics, soundButtonRect, 1, soundSelected);
            } else {
                drawIconButton(graphics, soundButtonRect, 2, soundSelected);
            }
        }
    }

    public void drawTextPanel(Graphics graphics) {
        if (!busy && headerY == headerRaisedY) {
            drawFrame(graphics, infoBox.centerX(), infoBox.centerY(), infoBox.width, infoBox.height);
            drawScrollingText(graphics);
        }
    }

    public void drawScrollingText(Graphics graphics) {
        // The upper arrow appears only when the list is scrolled away from the top. The lower
        // arrow appears only when there is more list below.
        if (textScroll > 0) {
            arrowSprite.setFrame(1);
            arrowSprite
                    .setPosition(arrowRects[0].centerX() - (arrowSprite.getWidth() >> 1),
                    arrowRects[0].centerY() - (arrowSprite.getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        if (textScroll < textScrollMax) {
            arrowSprite.setFrame(0);
            arrowSprite
                    .setPosition(arrowRects[1].centerX() - (arrowSprite.getWidth() >> 1),
                    arrowRects[1].centerY() - (arrowSprite.getHeight() >> 1));
            arrowSprite.paint(graphics);
        }
        // Drawing is clipped to the list band, and the clip is set back to the full screen before
        // returning.
        graphics.setClip(0, textTop, ScreenCanvas.screenWidth, textHeight);
        int rowY = 0;
        for (int row = 0; row < lineCount; row++) {
            if (font != null) {
                rowY = textTop + row * font.lineHeight() - textScroll;
                // A row is drawn only when it lies strictly inside infoBox, so a row that touches
                // an edge is skipped instead of being cut in half.
                if (rowY > infoBox.y && rowY + font.lineHeight() < infoBox.bottom()) {
                    font.drawText(graphics, textLines.line(row).toCharArray(), ScreenCanvas.screenWidth >> 1, rowY, 17);
                }
            }
        }
        // The image is placed relative to the last row's position: two line heights plus its own
        // height above it. If lineCount is 0, rowY stays 0.
        int imageY = rowY - (font.lineHeight() << 1) - backdropImage.getHeight();
        // Anchor 20 is LEFT|TOP, so this centres the image horizontally.
        graphics.drawImage(backdropImage, (ScreenCanvas.screenWidth >> 1) - (backdropImage.getWidth() >> 1), imageY, 20);
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    public void drawLeavePanel(Graphics graphics) {
        drawTitleBanner(graphics);
        drawMessage(graphics, messageBox);
    }

    public void drawQuitPanel(Graphics graphics) {
        drawTitleBanner(graphics);
        drawMessage(graphics, messageBox);
    }

    public void drawMessage(Graphics graphics, Rect rect) {
        if (revealStep == revealEnd) {
            drawFrame(graphics, rect.centerX(), rect.centerY(), rect.width, rect.height);
            // The block of lines is centred vertically. For example, 4 lines of height 12 start 24
            // above the rect's centre.
            int blockHeight = font.lineHeight() * lineCount;
            int lineY = rect.centerY() - (blockHeight >> 1);
            for (int line = 0; line < lineCount; line++) {
                font.drawText(graphics, textLines.line(line).toCharArray(), rect.centerX(), lineY, 17);
                lineY += font.lineHeight();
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
        TiledDrawer.frameSpriteBorder(graphics, boxFrameSprite, frameBox);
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
            case MODE_INTRO:
                switch (subMode) {
                    case INTRO_SPLASH:
                        // A key press cuts the remaining splash time to 100, which shortens the
                        // wait without restarting it.
                        if (splashTime > 100) {
                            splashTime = 100;
                        }
                        break;
                    case INTRO_LANGUAGE:
                        // Input is ignored until the menu animation has finished. Select moves on
                        // to the sound prompt, and the direction keys move the slot cursor.
                        if (revealStep == revealEnd) {
                            if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(KeyInput.ACTION_FIRE) && !KeyInput.isKeyHeld(KeyInput.KEY_5)) {
                                if (!KeyInput.isActionActive(KeyInput.ACTION_UP) && !KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                                    if (!KeyInput.isActionActive(KeyInput.ACTION_DOWN) && !KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                                        if (!KeyInput.isActionActive(KeyInput.ACTION_LEFT) && !KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                                            if (!KeyInput.isActionActive(KeyInput.ACTION_RIGHT) && !KeyInput.isKeyHeld(KeyInput.KEY_6)) {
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
                            changeState(MODE_INTRO, INTRO_PROMPT, false);
                            return;
                        }
                        break;
                    case INTRO_PROMPT:
                        // The left soft key turns sound on and the right one turns it off. Either
                        // choice is saved and leads to the main menu.
                        if (KeyInput.isLeftSoftKey(key)) {
                            enableAudio();
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        if (KeyInput.isRightSoftKey(key)) {
                            disableAudio();
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODE_MENU:
                switch (subMode) {
                    case MENU_MAIN:
                        // From the main menu, the right soft key opens page 3, where the left soft
                        // key calls exitApp and the right soft key returns.
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_MENU, MENU_QUIT, false);
                            return;
                        }
                        if (revealStep == revealEnd && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))) {
                            // menuCursor is the highlighted main menu entry: 0 starts a new
                            // game, 1 opens options, and 2 opens page 2.
                            switch (menuCursor) {
                                case 0:
                                    restart(false);
                                    changeState(MODE_GAME, GAME_PLAY, false);
                                    break;
                                case 1:
                                    changeState(MODE_MENU, MENU_SETTINGS, false);
                                    break;
                                case 2:
                                    changeState(MODE_MENU, MENU_HELP, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (!KeyInput.isActionActive(KeyInput.ACTION_UP) && !KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                            if (!KeyInput.isActionActive(KeyInput.ACTION_DOWN) && !KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                                if (!KeyInput.isActionActive(KeyInput.ACTION_LEFT) && !KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                                    if (!KeyInput.isActionActive(KeyInput.ACTION_RIGHT) && !KeyInput.isKeyHeld(KeyInput.KEY_6)) {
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
                    case MENU_SETTINGS:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(KeyInput.ACTION_FIRE) && !KeyInput.isKeyHeld(KeyInput.KEY_5)) {
                            if (!KeyInput.isActionActive(KeyInput.ACTION_UP) && !KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                                if (!KeyInput.isActionActive(KeyInput.ACTION_DOWN) && !KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                                    if (!KeyInput.isActionActive(KeyInput.ACTION_LEFT) && !KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                                        if (!KeyInput.isActionActive(KeyInput.ACTION_RIGHT) && !KeyInput.isKeyHeld(KeyInput.KEY_6)) {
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
                            Gfx.languageIndex = optionCursor;
                            loadLabels();
                        } else if (optionCursor == 6) {
                            toggleAudio();
                        }
                        return;
                    case MENU_HELP:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        break;
                    case MENU_QUIT:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        if (KeyInput.isLeftSoftKey(key)) {
                            exitApp();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODE_GAME:
                switch (subMode) {
                    case GAME_PLAY:
                        // In-game keys are ignored while roundOver, during the countdown, or while
                        // dead.
                        if (!roundOver && !countdownActive && !playerDead) {
                            if (KeyInput.isRightSoftKey(key)) {
                                openPauseMenu(true);
                                return;
                            }
                            // The star key toggles the boost. Turning it off also clears the blink
                            // and calls shrink.
                            if (KeyInput.isKeyHeld(KeyInput.KEY_STAR)) {
                                if (boostActive) {
                                    boostActive = false;
                                    blinkOn = false;
                                    blinkTimer = 0;
                                    shrink();
                                } else if (!boostActive) {
                                    boostActive = true;
                                    boostTimer = 0;
                                }
                            }
                        }
                        break;
                    case GAME_RESULT:
                        // The result screen can be left only once stage has reached 4, after every
                        // line of drawResultBox has been revealed.
                        if (stage >= 4 && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))) {
                            menuCursor = 0;
                            changeState(MODE_MENU, MENU_MAIN, false);
                            return;
                        }
                        break;
                    case GAME_PAUSE:
                        if (KeyInput.isRightSoftKey(key)) {
                            resumeGame();
                            return;
                        }
                        if (revealStep == revealEnd && (KeyInput.isLeftSoftKey(key) || KeyInput.isActionActive(KeyInput.ACTION_FIRE) || KeyInput.isKeyHeld(KeyInput.KEY_5))) {
                            // Pause menu entries 0, 1 and 2 open in-game pages 3, 4 and 5. Those
                            // pages return to the pause menu with the right soft key.
                            switch (menuCursor) {
                                case 0:
                                    changeState(MODE_GAME, GAME_SETTINGS, false);
                                    break;
                                case 1:
                                    changeState(MODE_GAME, GAME_HELP, false);
                                    break;
                                case 2:
                                    changeState(MODE_GAME, GAME_EXIT, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (!KeyInput.isActionActive(KeyInput.ACTION_UP) && !KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                            if (!KeyInput.isActionActive(KeyInput.ACTION_DOWN) && !KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                                if (!KeyInput.isActionActive(KeyInput.ACTION_LEFT) && !KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                                    if (!KeyInput.isActionActive(KeyInput.ACTION_RIGHT) && !KeyInput.isKeyHeld(KeyInput.KEY_6)) {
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
                    case GAME_SETTINGS:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_GAME, GAME_PAUSE, false);
                            return;
                        }
                        if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isActionActive(KeyInput.ACTION_FIRE) && !KeyInput.isKeyHeld(KeyInput.KEY_5)) {
                            if (!KeyInput.isActionActive(KeyInput.ACTION_UP) && !KeyInput.isKeyHeld(KeyInput.KEY_2)) {
                                if (!KeyInput.isActionActive(KeyInput.ACTION_DOWN) && !KeyInput.isKeyHeld(KeyInput.KEY_8)) {
                                    if (!KeyInput.isActionActive(KeyInput.ACTION_LEFT) && !KeyInput.isKeyHeld(KeyInput.KEY_4)) {
                                        if (!KeyInput.isActionActive(KeyInput.ACTION_RIGHT) && !KeyInput.isKeyHeld(KeyInput.KEY_6)) {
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
                            Gfx.languageIndex = optionCursor;
                            loadLabels();
                        } else if (optionCursor == 6) {
                            toggleAudio();
                        }
                        return;
                    case GAME_HELP:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_GAME, GAME_PAUSE, false);
                            return;
                        }
                        break;
                    case GAME_EXIT:
                        if (KeyInput.isRightSoftKey(key)) {
                            changeState(MODE_GAME, GAME_PAUSE, false);
                            return;
                        }
                        // On page 5, the left soft key leaves the game for the main menu, with the
                        // menu highlight reset to its first entry.
                        if (KeyInput.isLeftSoftKey(key)) {
                            menuCursor = 0;
                            changeState(MODE_MENU, MENU_MAIN, false);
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
        if (textScroll < textScrollMax) {
            // Scrolling moves one line at a time and is clamped to the range 0 to textScrollMax.
            textScroll += font.lineHeight();
            if (textScroll > textScrollMax) {
                textScroll = textScrollMax;
            }
        }
    }

    public void scrollBack() {
        if (textScroll > 0) {
            textScroll -= font.lineHeight();
            if (textScroll < 0) {
                textScroll = 0;
            }
        }
    }

    /**
     * The six slots form a 2-wide grid, with even indices on the left. Up and down step by 2, and
     * left and right only cross the middle. startBlink runs for any valid direction, even when the
     * cursor is already at an edge.
     */
    public void moveCursor(int dir) {
        if (revealStep == revealEnd) {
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
        // Navigation is ignored during the menu animation and in a transition. startBlink runs only
        // if the selection actually changed.
        if (revealStep == revealEnd && !transitionActive) {
            int gridNav = 0;
            switch (mode) {
                case MODE_MENU:
                    // Main menu layout: entry 0 on top, with 1 and 2 side by side below it. Left
                    // always picks 1 and right picks 2.
                    if (subMode == MENU_MAIN) {
                        int prevMenuCursor = this.menuCursor;
                        if (dir == 0) {
                            if (this.menuCursor > 0) {
                                this.menuCursor = 0;
                            }
                        } else if (dir == 1) {
                            if (this.menuCursor == 0) {
                                this.menuCursor = 1;
                            }
                        } else if (dir == 2) {
                            if (this.menuCursor != 1) {
                                this.menuCursor = 1;
                            }
                        } else if (dir == 3 && this.menuCursor != 2) {
                            this.menuCursor = 2;
                        }
                        if (this.menuCursor != prevMenuCursor) {
                            startBlink();
                        }
                        break;
                    }
                    if (subMode == MENU_SETTINGS) {
                        gridNav = 1;
                    }
                    break;
                case MODE_GAME:
                    // Pause menu layout: 0 and 1 side by side on top, with 2 below. Up returns to
                    // 0 and left picks 0.
                    if (subMode == GAME_PAUSE) {
                        int prevMenuCursor = this.menuCursor;
                        if (dir == 0) {
                            if (this.menuCursor > 1) {
                                this.menuCursor = 0;
                            }
                        } else if (dir == 1) {
                            if (this.menuCursor < 2) {
                                this.menuCursor = 2;
                            }
                        } else if (dir == 2) {
                            if (this.menuCursor != 0) {
                                this.menuCursor = 0;
                            }
                        } else if (dir == 3 && this.menuCursor != 1) {
                            this.menuCursor = 1;
                        }
                        if (this.menuCursor != prevMenuCursor) {
                            startBlink();
                        }
                        break;
                    }
                    if (subMode == GAME_SETTINGS) {
                        gridNav = 1;
                    }
                    break;
                default:
                    break;
            }
            // Option grid: indices 0 to 5 form 3 columns in 2 rows, and 6 is the sound button
            // below them. Down from 3, 4 or 5 is clamped to 6. Up from 6 goes to 4, left from 6
            // goes to 3, and right from 6 goes to 5.
            if (gridNav != 0) {
                int prevOptionCursor = this.optionCursor;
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
                if (this.optionCursor != prevOptionCursor) {
                    startBlink();
                }
            }
        }
    }

    public void tickCooldown(long elapsed) {
        if (cooldown > 0) {
            // The cooldown is counted down only while positive, so it can end below zero. elapsed
            // is in the same units as the 500 set on pause and resume.
            cooldown = (int) (cooldown - elapsed);
        }
    }

    public void openPauseMenu(boolean withSound) {
        if (!roundOver && !countdownActive && !playerDead) {
            menuCursor = 0;
            changeState(MODE_GAME, GAME_PAUSE, false);
            cooldown = 500;
            boostActive = false;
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
        changeState(MODE_GAME, GAME_PLAY, false);
        cooldown = 500;
        boostActive = false;
        // Clearing keys and the boost on resume matches openPauseMenu, so returning to play does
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
        for (int idx = 0; idx < ITEM_COUNT; idx++) {
            foodShaking[idx] = false;
            foodVisible[idx] = false;
            foodEaten[idx] = false;
            foodType[idx] = 0;
        }
        for (int idx = 0; idx < 10; idx++) {
            spawnFood(idx, -1);
        }
        growRequested = false;
        growDone = false;
        pickupTimer = 10000;
        pickupFrame = 0;
        // pickupBox takes the plain sprite's size at the origin. Its position is set elsewhere.
        pickupBox = new Rect(0, 0, plainSprite.getWidth(), plainSprite.getHeight());
    }

    public void eatItem(int item) {
        // An item that is inactive or already eaten gives nothing, so a repeated call for the same
        // item has no effect.
        if (foodVisible[item] && !foodEaten[item]) {
            foodEaten[item] = true;
            int growth = foodType[item];
            for (int added = 0; added < growth; added++) {
                // Each new segment starts on top of the one before it, so playerLength must be at
                // least 1 before growing. Writes stop at index 500 so the segment array is never
                // indexed past 501 entries.
                if (playerLength + added < 501) {
                    segments[playerLength + added] = new Rect(segments[playerLength + added - 1].x, segments[playerLength + added - 1].y, baseSize, baseSize);
                }
            }
            playerLength += growth;
            extraLength += growth;
            // The count is clamped to 501, and extraLength drops by the same overflow so it still
            // matches the segments actually added. For example, 499 plus growth 5 gives 504, so
            // the count becomes 501 and extraLength rises by only 2.
            if (playerLength > 501) {
                int excess = playerLength - 501;
                playerLength = 501;
                extraLength -= excess;
            }
            // Only the player's snake updates maxLength. Rival growth never touches it.
            if (playerLength > maxLength || maxLength == 0) {
                maxLength = playerLength;
            }
            // The item count is kept from going negative even if more items are eaten than were
            // counted.
            foodCount--;
            if (foodCount < 0) {
                foodCount = 0;
            }
            // pull the eaten item halfway towards the snake's head
            foodBounds[item].x += segments[1].x - foodBounds[item].x >> 1;
            foodBounds[item].y += segments[1].y - foodBounds[item].y >> 1;
        }
    }

    public void rivalEatItem(int rival, int item) {
        // Eating the same item twice, or eating an inactive one, is ignored. Player and rivals
        // share the same foodEaten flags.
        if (foodVisible[item] && !foodEaten[item]) {
            foodEaten[item] = true;
            int growth = foodType[item];
            for (int added = 0; added < growth; added++) {
                // Same growth rule as the player's snake. Each rival needs at least one segment,
                // and its arrays are capped at 501 entries.
                if (rivalLengths[rival] + added < 501) {
                    rivalSegments[rival][rivalLengths[rival] + added] = new Rect(rivalSegments[rival][rivalLengths[rival] + added - 1].x, rivalSegments[rival][rivalLengths[rival] + added - 1].y, rivalSize[rival], rivalSize[rival]);
                }
            }
            rivalLengths[rival] += growth;
            rivalGrowth[rival] += growth;
            // The rival's total is clamped like the player's, so rivalGrowth counts only the
            // segments that were really added.
            if (rivalLengths[rival] > 501) {
                int excess = rivalLengths[rival] - 501;
                rivalLengths[rival] = 501;
                rivalGrowth[rival] -= excess;
            }
            foodCount--;
            if (foodCount < 0) {
                foodCount = 0;
            }
            // This halves the gap between the item and this rival's head. The shift applies to the
            // difference, as in eatItem.
            foodBounds[item].x += rivalSegments[rival][1].x - foodBounds[item].x >> 1;
            foodBounds[item].y += rivalSegments[rival][1].y - foodBounds[item].y >> 1;
        }
    }

   // Growth, food spawning, round and rival setup, steering targets, world update and shedding.
    /**
     * Grows the player's snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the pickupBox halfway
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
                        if(playerLength+i<501)
                            {
                                // Each new segment copies the position of the one before it, so
                                // the added tail starts stacked on the old last segment and
                                // spreads out as the body follows.
                                segments[playerLength+i]=new Rect(segments[(playerLength+i)-1].x,
                                                                 segments[(playerLength+i)-1].y,baseSize,baseSize);
                            }
                    }
                // The length is raised by the full 20 first and trimmed below. From 495 it goes to
                // 515, is cut back to 501, and extraLength gains 20 - 14 = 6.
                playerLength+=grow;
                extraLength+=grow;
                if(playerLength>501)
                    {
                        int            excess=(playerLength-501);
                        playerLength=501;
                        // This keeps extraLength equal to the number of segments actually added.
                        extraLength-=excess;
                    }
                if((playerLength>maxLength)||(maxLength==0))
                    maxLength=playerLength;
                // The count is floored at 0, so it never goes negative even when no item was
                // counted.
                foodCount--;
                if(foodCount<0)
                    {
                        foodCount=0;
                    }
                // This moves pickupBox halfway towards segment 1. An arithmetic shift of a negative
                // gap rounds towards minus infinity, so -3 >> 1 gives -2.
                pickupBox.x+=(segments[1].x-pickupBox.x)>>1;
                pickupBox.y+=(segments[1].y-pickupBox.y)>>1;
            }
    }//grow
    /**
     * Grows one enemy snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the pickupBox halfway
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
                        // rivalSegments row.
                        if(rivalLengths[index]+i<501)
                            {
                                rivalSegments[index][(rivalLengths[index])+i]=
                                    new Rect(rivalSegments[index][(rivalLengths[index]+i)-1].x,
                                             rivalSegments[index][(rivalLengths[index]+i)-1].y,
                                             rivalSize[index],rivalSize[index]);
                            }
                    }
                rivalLengths[index]+=grow;
                rivalGrowth[index]+=grow;
                if(rivalLengths[index]>501)
                    {
                        int            excess=(rivalLengths[index]-501);
                        rivalLengths[index]=501;
                        rivalGrowth[index]-=excess;
                    }
                foodCount--;
                if(foodCount<0)
                    {
                        foodCount=0;
                    }
                // The pickupBox moves halfway towards segment 1 of this enemy.
                pickupBox.x+=(rivalSegments[index][1].x-pickupBox.x)>>1;
                pickupBox.y+=(rivalSegments[index][1].y-pickupBox.y)>>1;
            }
    }//growEnemy
    /**
     * Places an item of type 1 or 2 at a random spot around
     * the centre of the field. Nothing is placed when it
     * would overlap another active item.
     * @param index the slot of the item.
     * @param color the colour of the item, or -1 for a random one.
     */
    public void spawnFood(int index,int color)
    {
        // The color argument does not set the sprite type; it is always 1 or 2 here. The argument
        // only sets foodColor below.
        foodType[index]=1+Random.nextInt(2);
        // This is half minus an eighth of the field, i.e. 3/8 of it. A width of 320 gives 160 - 40
        // = 120, so x falls within ±120 of the centre before scrolling.
        int            rangeX=(viewWidth>>1)-(viewWidth>>3);
        int            rangeY=(viewHeight>>1)-(viewHeight>>3);
        // Subtracting the scroll offset keeps the item at the same place relative to the visible
        // view.
        int            x=screenCenterX+Random.nextOffset(rangeX)-scrollDeltaX*marginX;
        int            y=screenCenterY+Random.nextOffset(rangeY)-scrollDeltaY*marginY;
        int            size=0;
        if(foodType[index]==1)
            {
                size=kind1Sprite.getHeight();
            }
        else
            if(foodType[index]==2)
                {
                    size=kind2Sprite.getHeight();
                }
        // The rect is stored before the overlap test, so a rejected call still replaces
        // foodBounds[index] while foodVisible[index] stays as it was.
        foodBounds[index]=new Rect(x-(size>>1),y-(size>>1),size,size);
        boolean            free=true;
        // This checks all 350 item slots except the one being filled.
        for(int            i=0;i<ITEM_COUNT;i++)
            {
                if(index!=i)
                    {
                        if((foodVisible[i])&&(foodBounds[index].intersects(foodBounds[i])))
                            {
                                free=false;
                                break;
                            }
                    }
            }
        if(!free)
            return;
    
        if(color!=-1)
            foodColor[index]=color;
        else
            foodColor[index]=Random.nextInt(9);
        foodEaten[index]=false;
        foodShaking[index]=false;
        foodVisible[index]=true;
        foodCount++;
    }//spawnFood(2)
    /**
     * Places an item centred on the given point. Nothing is
     * placed when it would overlap another active item.
     * @param index the slot of the item.
     * @param color the colour of the item, or -1 for a random one.
     * @param centerX x-coordinate of the centre.
     * @param centerY y-coordinate of the centre.
     * @param type the sprite type, clamped to 1..4.
     * @param shaking the value of the item's foodShaking flag.
     */
    public void spawnFoodAt(int index,int color,int centerX,int centerY,int type,boolean shaking)
    {
        // Sprite types outside 1..4 are clamped, so any int is accepted.
        foodType[index]=type;
        if(foodType[index]<1)
            foodType[index]=1;
        else
            if(foodType[index]>4)
                foodType[index]=4;
        int            size=0;
        if(foodType[index]==1)
            {
                size=kind1Sprite.getHeight();
            }
        else
            if(foodType[index]==2)
                {
                    size=kind2Sprite.getHeight();
                }
            else
                if(foodType[index]==3)
                    {
                        size=kind3Sprite.getHeight();
                    }
                else
                    {
                        // Type 4, the clamped upper bound, takes its size from the plainSprite sprite.
                        size=plainSprite.getHeight();
                    }
        foodBounds[index]=new Rect(centerX-(size>>1),centerY-(size>>1),size,size);
        boolean            free=true;
        // The overlap rule is the same as in spawnFood: any active item touching the new rect
        // cancels the spawn.
        for(int            i=0;i<ITEM_COUNT;i++)
            {
                if(index!=i)
                    {
                        if((foodVisible[i])&&(foodBounds[index].intersects(foodBounds[i])))
                            {
                                free=false;
                                break;
                            }
                    }
            }
        if(!free)
            return;
    
        if(color!=-1)
            foodColor[index]=color;
        else
            foodColor[index]=Random.nextInt(9);
        foodEaten[index]=false;
        if(shaking)
            foodShaking[index]=true;
        else
            foodShaking[index]=false;
        foodVisible[index]=true;
        foodCount++;
    }//spawnFoodAt
    /**
     * Resets the player's snake: sizes, length, colour and a
     * random starting direction with its edge target.
     */
    public void resetPlayer()
    {
        int            size=(ScreenCanvas.screenWidth<ScreenCanvas.screenHeight)?
            (ScreenCanvas.screenWidth):(ScreenCanvas.screenHeight);
        playerSizeLevel=5;
        // The segment size is 1/16 of the smaller screen side and at least 1; a 240x320 screen
        // gives 15.
        baseSize=size>>4;
        if(baseSize<1)
            baseSize=1;
        playerLength=11;
        rank=PLAYER_COUNT;
        maxLength=playerLength;
        bestPlace=rank;
        rankOffset=0;
        extraLength=0;
        playerColor=Random.nextInt(9);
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
        int            trailDirection=Random.nextInt(4);
        int            gap;
        if(ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)
            {
                // gap is the spacing between neighbouring segments: the smaller screen side / 240, and
                // at least 1. A 480x800 screen gives 2.
                gap=((ScreenCanvas.screenWidth/240));
            }
        else
            {
                gap=(ScreenCanvas.screenHeight/240);
            }
        if(gap<1)
            {
                gap=1;
            }
        int            gapX=0;
        int            gapY=0;
        if(trailDirection==0)
            gapX=gap;
        else
            if(trailDirection==1)
                gapX=-gap;
            else
                if(trailDirection==2)
                    gapY=gap;
                else
                    if(trailDirection==3)
                        gapY=-gap;
        // Segment 0 sits at the centre. The body trails in direction trailDirection, and the target is set on
        // the opposite edge, so the head moves away from its own body.
        for(int            i=0;i<playerLength;i++)
            {
                segments[i]=new Rect((screenCenterX-(baseSize>>1))+(i*gapX),
                                     (screenCenterY-(baseSize>>1))+(i*gapY),baseSize,baseSize);
            }
        if(trailDirection==0)
            {
                // With trailDirection == 0 the body extends towards +x, so the target is the middle of the left
                // edge.
                setTarget(0,ScreenCanvas.screenHeight>>1);
            }
        else
            if(trailDirection==1)
                {
                    setTarget(ScreenCanvas.screenWidth,ScreenCanvas.screenHeight>>1);
                }
            else
                if(trailDirection==2)
                    {
                        setTarget(ScreenCanvas.screenWidth>>1,0);
                    }
                else
                    if(trailDirection==3)
                        {
                            setTarget(ScreenCanvas.screenWidth>>1,ScreenCanvas.screenHeight);
                        }
        // The state flags are cleared last, so a reset during shedding ends the blinking as well.
        boostActive=false;
        blinkOn=false;
        shedCooldown=0;
        blinkTimer=0;
        deathTimer=0;
        playerDead=false;
    }//resetPlayer()
    /**
     * Initializes the four enemy snakes with growing lengths
     * and fills the table of level lengths.
     */
    public void initLevels()
    {
        // An unset lengthStep defaults to 100, giving the four enemies lengths 100, 200, 300 and 400.
        if(lengthStep==0)
            lengthStep=100;
        for(int    i=0;i<RIVAL_COUNT;i++)
            initEnemy(i,(i+1)*lengthStep);
        int            incr=31;
        for(int    i=0;i<BOT_COUNT;i++)
        {
            // The level lengths are 31, 62, ... up to 465. With incr 31 the floor of 11 never
            // applies, but it stays as a guard if incr changes.
            botLengths[i]=(i+1)*incr;
            if(botLengths[i]<11)
                botLengths[i]=11;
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
        rivalSizeLevel[index]=5;
        rivalSize[index]=baseSize;
        // -1 selects the minimum length. Any other value below 11 is raised to 11.
        if(length==-1)
            rivalLengths[index]=11;
        else
            {
                rivalLengths[index]=length;
                if(rivalLengths[index]<11)
                    rivalLengths[index]=11;
            }
        rivalGrowth[index]=0;
        rivalColor[index]=Random.nextInt(9);
        rivalTimer[index]=0;
        rivalGoal[index]=-1;
        rivalReady[index]=true;
        int            heading;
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
        int            gapX=0;
        int            gapY=0;
        int            gap;
        if(ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)
            {
                gap=(ScreenCanvas.screenWidth/240);
            }
        else
            {
                gap=(ScreenCanvas.screenHeight/240);
            }
        if(gap<1)
            {
                gap=1;
            }
        // Note that the quadrant is chosen relative to screenCenterX/screenCenterY, while the spawn point was
        // chosen around the screen's half-size.
        if(x<screenCenterX)
            {
                if(y<screenCenterY)
                    {
                        heading=4;
                        // Diagonal spacing is gap minus a quarter of gap, to shorten the diagonal
                        // step. gap 4 gives 3, but gap 1..3 gives gap unchanged because gap >> 2
                        // is 0.
                        gapX=-(gap-(gap>>2));
                        gapY=-(gap-(gap>>2));
                    }
                else if(y>screenCenterY)
                    {
                        heading=7;
                        gapX=-(gap-(gap>>2));
                        gapY=(gap-(gap>>2));
                    }
                else
                    {
                        heading=1;
                        gapX=-gap;
                    }
            }
        else
            if(x>screenCenterX)
                {
                    if(y<screenCenterY)
                        {
                            heading=5;
                            gapX=gap-(gap>>2);
                            gapY=-(gap-(gap>>2));
                        }
                    else if(y>screenCenterY)
                        {
                            heading=6;
                            gapX=gap-(gap>>2);
                            gapY=(gap-(gap>>2));
                        }
                    else
                        {
                            heading=0;
                            gapX=gap;
                        }
                }
            else
                if(y<screenCenterY)
                    {
                        heading=3;
                        gapY=-gap;
                    }
                else
                    if(y>screenCenterY)
                        {
                            heading=2;
                            gapY=gap;
                        }
                    else
                        {
                            // A point exactly at the centre gets no direction; every segment
                            // overlaps the head and the target is left unchanged.
                            heading=-1;
                        }
        rivalSegments[index][0]=new Rect(x-(rivalSize[index]>>1),y-(rivalSize[index]>>1),
                                      rivalSize[index],rivalSize[index]);
        for(int            i=1;i<rivalLengths[index];i++)
            {
                rivalSegments[index][i]=new Rect((x-(rivalSize[index]>>1))+(i*gapX),
                                              (y-(rivalSize[index]>>1))+(i*gapY),
                                              rivalSize[index],rivalSize[index]);
            }
        // Each enemy aims at the screen edge or corner opposite the side its body trails towards.
        if(heading==0)
            {
                setEnemyTarget(index,0,ScreenCanvas.screenHeight>>1);
            }
        else if(heading==1)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,ScreenCanvas.screenHeight>>1);
            }
        else if(heading==2)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth>>1,0);
            }
        else if(heading==3)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth>>1,ScreenCanvas.screenHeight);
            }
        else if(heading==4)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,ScreenCanvas.screenHeight);
            }
        else if(heading==5)
            {
                setEnemyTarget(index,0,ScreenCanvas.screenHeight);
            }
        else if(heading==6)
            {
                setEnemyTarget(index,0,0);
            }
        else if(heading==7)
            {
                setEnemyTarget(index,ScreenCanvas.screenWidth,0);
            }
        updateRivalSize(index);
        rivalBoosting[index]=false;
        rivalBlinkOn[index]=false;
        // The first shedding starts after 1250 to 11249 time units.
        rivalBoostTimer[index]=1250+Random.nextInt(10000);
        rivalBlinkTimer[index]=0;
        rivalState[index]=-1;
        rivalRespawn[index]=0;
        rivalDead[index]=false;
    }//initEnemy
    /**
     * Moves the snake's target along the screen border.
     * Near the corners the target moves faster than in the
     * middle of an edge.
     * @param direction 0 or 1, the way round the border.
     */
    public void moveTarget(int direction)
    {
        boolean         moved=false;
        // midStep is 1/6 of the larger screen side. cornerStep is a third larger and is used within cornerZone of a
        // corner. For 240x320: midStep 53, cornerStep 70, cornerZone 60.
        int             midStep=((ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)?(ScreenCanvas.screenHeight/6):(ScreenCanvas.screenWidth/6));
        if(midStep<1)
            midStep=1;
        int             cornerStep=midStep+(midStep/3);
        int             cornerZone=((ScreenCanvas.screenWidth<=ScreenCanvas.screenHeight)?(ScreenCanvas.screenWidth>>2):(ScreenCanvas.screenHeight>>2));
        if(direction==0)
            {
                // The checks need the target to lie exactly on a border. setTarget and the clamps
                // below keep it there, so the target can walk round the edge.
                if((targetX==0)&&(targetY<ScreenCanvas.screenHeight))
                    {
                        if((targetY>=cornerZone)&&(targetY<(ScreenCanvas.screenHeight-cornerZone)))
                            targetY+=midStep;
                        else
                            targetY+=cornerStep;
                        // Clamping to the border value is what lets the next call match the
                        // adjacent edge's branch and turn the corner.
                        if(targetY>ScreenCanvas.screenHeight)
                            targetY=ScreenCanvas.screenHeight;
                        moved=true;
                    }
                else if((targetX==ScreenCanvas.screenWidth)&&(targetY>0))
                    {
                        if((targetY<=(ScreenCanvas.screenHeight-cornerZone))&&(targetY>cornerZone))
                            targetY-=midStep;
                        else
                            targetY-=cornerStep;
                        if(targetY<0)
                            targetY=0;
                        moved=true;
                    }
                else if((targetY==0)&&(targetX>0))
                    {
                        if((targetX<=(ScreenCanvas.screenWidth-cornerZone))&&(targetX>cornerZone))
                            targetX-=midStep;
                        else
                            targetX-=cornerStep;
                        if(targetX<0)
                            targetX=0;
                        moved=true;
                    }
                else if((targetY==ScreenCanvas.screenHeight)&&(targetX<ScreenCanvas.screenWidth))
                    {
                        if((targetX>=cornerZone)&&(targetX<(ScreenCanvas.screenWidth-cornerZone)))
                            targetX+=midStep;
                        else
                            targetX+=cornerStep;
                        if(targetX>ScreenCanvas.screenWidth)
                            targetX=ScreenCanvas.screenWidth;
                        moved=true;
                    }
            }
        else
            if(direction==1)
                {
                    if((targetX==ScreenCanvas.screenWidth)&&(targetY<ScreenCanvas.screenHeight))
                        {
                            if((targetY>=cornerZone)&&(targetY<(ScreenCanvas.screenHeight-cornerZone)))
                                targetY+=midStep;
                            else
                                targetY+=cornerStep;
                            if(targetY>ScreenCanvas.screenHeight)
                                targetY=ScreenCanvas.screenHeight;
                            moved=true;
                        }
                    else if((targetX==0)&&(targetY>0))
                        {
                            if((targetY<=(ScreenCanvas.screenHeight-cornerZone))&&(targetY>cornerZone))
                                targetY-=midStep;
                            else
                                targetY-=cornerStep;
                            if(targetY<0)
                                targetY=0;
                            moved=true;
                        }
                    else if((targetY==ScreenCanvas.screenHeight)&&(targetX>0))
                        {
                            if((targetX<=(ScreenCanvas.screenWidth-cornerZone))&&(targetX>cornerZone))
                                targetX-=midStep;
                            else
                                targetX-=cornerStep;
                            if(targetX<0)
                                targetX=0;
                            moved=true;
                        }
                    else if((targetY==0)&&(targetX<ScreenCanvas.screenWidth))
                        {
                            if((targetX>=cornerZone)&&(targetX<(ScreenCanvas.screenWidth-cornerZone)))
                                targetX+=midStep;
                            else
                                targetX+=cornerStep;
                            if(targetX>ScreenCanvas.screenWidth)
                                targetX=ScreenCanvas.screenWidth;
                            moved=true;
                        }
                }
        // The movement is recomputed only when the target moved. It points from target to centre,
        // the opposite sign from setEnemyTarget.
        if(moved)
            {
                moveX=screenCenterX-targetX;
                moveY=screenCenterY-targetY;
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
        targetX=pointX;
        targetY=pointY;
        if(targetX<0)
            targetX=0;
        else if(targetX>ScreenCanvas.screenWidth)
            targetX=ScreenCanvas.screenWidth;
        if(targetY<0)
            targetY=0;
        else if(targetY>ScreenCanvas.screenHeight)
            targetY=ScreenCanvas.screenHeight;
        moveX=screenCenterX-targetX;
        moveY=screenCenterY-targetY;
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
                rivalTargetX[index]=pointX;
                if(rivalTargetX[index]<0)
                    rivalTargetX[index]=0;
                else if(rivalTargetX[index]>ScreenCanvas.screenWidth)
                    rivalTargetX[index]=ScreenCanvas.screenWidth;
                rivalMoveX[index]=rivalTargetX[index]-screenCenterX;
            }
        if(pointY!=-1)
            {
                rivalTargetY[index]=pointY;
                if(rivalTargetY[index]<0)
                    rivalTargetY[index]=0;
                else if(rivalTargetY[index]>ScreenCanvas.screenHeight)
                    rivalTargetY[index]=ScreenCanvas.screenHeight;
                rivalMoveY[index]=rivalTargetY[index]-screenCenterY;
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
        for(int            i=0;i<RIVAL_COUNT;i++)
            {
                moveRival(i);
            }
        followSegments(dt);
        updateMovement(dt);
        refreshFood();
        updateWander(dt);
        updateAim();
        updateRivalAims();
        updateTimers(dt);
        updateEnemies(dt);
    }
    /**
     * Food upkeep. Items and the grow pickup eaten last frame (pulled
     * halfway to the eater and drawn there once) are taken away, items
     * left outside the view are dropped, and while fewer than the 10
     * items of a new board are out, one more is spawned a frame.
     */
    public void refreshFood()
    {
        int free=-1;
        foodCount=0;
        for(int i=0;i<ITEM_COUNT;i++)
            {
                if(foodEaten[i])
                    {
                        foodEaten[i]=false;
                        foodVisible[i]=false;
                    }
                else if((foodVisible[i])&&((Math.abs(foodBounds[i].centerX()-screenCenterX)>(viewWidth>>1))||
                                            (Math.abs(foodBounds[i].centerY()-screenCenterY)>(viewHeight>>1))))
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
            spawnFood(free,-1);
    }//refreshFood
    /**
     * The grow pickup wanders: each time pickupTimer (10000 from
     * initBoard) runs out, it is put down afresh at a random spot on
     * the screen, whether or not the last one was taken.
     * @param dt the elapsed time.
     */
    public void updateWander(long dt)
    {
        pickupTimer-=dt;
        if(pickupTimer>0)
            return;
        pickupTimer=10000;
        pickupBox.x=Random.nextInt(ScreenCanvas.screenWidth-pickupBox.width);
        pickupBox.y=Random.nextInt(ScreenCanvas.screenHeight-pickupBox.height);
        growRequested=true;
        growDone=false;
    }//updateWander
    /**
     * Places the player's eyes on the head segment, one on each
     * side of the heading (from the centre to the target point).
     */
    public void updateAim()
    {
        double angle=Gfx.angle(targetY-screenCenterY,targetX-screenCenterX);
        int gap=(baseSize>>2)+1;
        eyeAX=segments[1].centerX()-(Gfx.sin(angle)*gap)/1000;
        eyeAY=segments[1].centerY()+(Gfx.cos(angle)*gap)/1000;
        eyeBX=segments[1].centerX()+(Gfx.sin(angle)*gap)/1000;
        eyeBY=segments[1].centerY()-(Gfx.cos(angle)*gap)/1000;
    }//updateAim
    /**
     * Places each rival's eyes on its head segment in the same way.
     * Dead rivals are included, as their bodies are still drawn and
     * scrolled while they wait to respawn.
     */
    public void updateRivalAims()
    {
        for(int i=0;i<RIVAL_COUNT;i++)
            {
                double angle=Gfx.angle(rivalTargetY[i]-screenCenterY,rivalTargetX[i]-screenCenterX);
                int gap=(rivalSize[i]>>2)+1;
                rivalEyeAX[i]=rivalSegments[i][1].centerX()-(Gfx.sin(angle)*gap)/1000;
                rivalEyeAY[i]=rivalSegments[i][1].centerY()+(Gfx.cos(angle)*gap)/1000;
                rivalEyeBX[i]=rivalSegments[i][1].centerX()+(Gfx.sin(angle)*gap)/1000;
                rivalEyeBY[i]=rivalSegments[i][1].centerY()-(Gfx.cos(angle)*gap)/1000;
            }
    }//updateRivalAims
    /**
     * Updates the player's shedding, blinking and cooldown timers
     * and emits particles along the body.
     * @param a the elapsed time.
     */
    public void updateTimers(long elapsed)
    {
        // While dead, no timers advance and no particles are emitted.
        if(playerDead)
            return;
        if(!boostActive)
            {
                if(shedCooldown>0)
                    {
                        // dt is a long; the compound assignment narrows the result back to int.
                        shedCooldown-=elapsed;
                        if(shedCooldown<0)
                            shedCooldown=0;
                    }
            }
        else
            {
                // Shedding stops on its own once the snake is at the minimum length.
                if(playerLength<=11)
                    {
                        boostActive=false;
                        return;
                    }
                blinkTimer+=elapsed;
                if(blinkTimer>=200)
                    {
                        blinkTimer=0;
                        blinkOn=!blinkOn;
                    }
                boostTimer+=elapsed;
                if(boostTimer>=500)
                    {
                        boostTimer=0;
                        shrink();
                    }
            }
        boolean	emit=false;
        if(boostActive)
            {
                // Shedding resets the chance to 1 in 6 per segment. Afterwards it rises by 6 each
                // frame and emission stops once it reaches 60. The increment happens before the
                // draw, so nextInt never sees 0.
                particleChance=6;
                emit=true;
            }
        else if(particleChance<60)
            {
                particleChance+=6;
                emit=true;
            }
        if(emit)
            for(int i=3;i<playerLength-1;i++)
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
        if(playerLength<=11)
            return;
        for(int i=0;i<ITEM_COUNT;i++)
        {
            if(!foodVisible[i])
            {
                // If spawnFoodAt rejects the spot because it overlaps another item, no item
                // appears, but the length is still reduced below.
                spawnFoodAt(i,playerColor,
                             segments[playerLength-1].centerX(),
                             segments[playerLength-1].centerY(),
                             itemTypeFor(playerLength),false);
                playerLength--;
                if(playerLength<=11)
                {
                    playerLength=11;
                    boostActive=false;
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
     * more for every lengthStep (100) segments, from 1 up to 4, so the
     * rivals' starting lengths 100 to 400 give types 1 to 4.
     * @param length the snake's length.
     * @return the item type, 1..4.
     */
    public int itemTypeFor(int length)
    {
        int type=length/lengthStep;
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
    public void updateEnemies(long elapsed)
    {
        for(int i=0;i<RIVAL_COUNT;i++)
        {
            // Dying enemies keep their timers frozen.
            if(rivalDead[i])
                continue;
            if(!rivalBoosting[i])
            {
                if(rivalBoostTimer[i]>0)
                {
                    rivalBoostTimer[i]-=elapsed;
                    if(rivalBoostTimer[i]<0)
                        rivalBoostTimer[i]=0;
                    if(rivalBoostTimer[i]==0)
                    {
                        int numShedding=0;
                        for(int j=0;j<RIVAL_COUNT;j++)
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
                    rivalBoostTimer[i]-=elapsed;
                    if(rivalBoostTimer[i]<0)
                        rivalBoostTimer[i]=0;
                    if(rivalBoostTimer[i]==0)
                    {
                        rivalBoosting[i]=false;
                        rivalBlinkOn[i]=false;
                        rivalBoostTimer[i]=5000+Random.nextInt(10000);
                        rivalBlinkTimer[i]=0;
                        // continue skips the blink and drop steps on the frame shedding ends.
                        continue;
                    }
                }
                rivalBlinkTimer[i]+=elapsed;
                if(rivalBlinkTimer[i]>=200)
                {
                    rivalBlinkTimer[i]=0;
                    rivalBlinkOn[i]=!rivalBlinkOn[i];
                }
                rivalDropTimer[i]+=elapsed;
                if(rivalDropTimer[i]>=500)
                {
                    rivalDropTimer[i]=0;
                    // An enemy at the minimum length keeps blinking until its mode time runs out,
                    // but drops nothing.
                    if(rivalLengths[i]>11)
                    {
                        for(int j=0;j<ITEM_COUNT;j++)
                        {
                            if(!foodVisible[j])
                            {
                                spawnFoodAt(j,rivalColor[i],
                                             rivalSegments[i][rivalLengths[i]-1].centerX(),
                                             rivalSegments[i][rivalLengths[i]-1].centerY(),
                                             itemTypeFor(rivalLengths[i]),false);
                                rivalLengths[i]--;
                                if(rivalLengths[i]<=11)
                                {
                                    rivalLengths[i]=11;
                                    rivalBoosting[i]=false;
                                    rivalBlinkOn[i]=false;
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
        int margin;
        int rival;
        int j;
        // Collision slack is one eighth of the head width, added to the sum of the two radii.
        margin=this.segments[1].width>>3;
        if(!this.playerDead)
            for(rival=0;rival<RIVAL_COUNT;rival++)
            {
                if(this.rivalDead[rival])
                    continue;
                // Group entries 0 and 1 are skipped; only the trailing entries of a group can hit
                // the snake head.
                for(j=2;j<this.rivalLengths[rival];j++)
                {
                    if((this.rivalSegments[rival][j].right()<0)||(this.rivalSegments[rival][j].x>ScreenCanvas.screenWidth)||(this.rivalSegments[rival][j].bottom()<0)||(this.rivalSegments[rival][j].y>ScreenCanvas.screenHeight)||(distance(this.segments[1].centerX(),this.segments[1].centerY(),this.rivalSegments[rival][j].centerX(),this.rivalSegments[rival][j].centerY())>(this.segments[1].width>>1)+(this.rivalSegments[rival][j].width>>1)+margin))
                        continue;
                    killPlayer();
                    // Setting rival past the loop bound, together with the break, ends both loops
                    // after the first hit, so killPlayer runs at most once per call.
                    rival=4;
                    break;
                }
            }

        if(!this.playerDead)
            for(rival=0;rival<RIVAL_COUNT;rival++){
                    if(this.rivalDead[rival])     continue;
                    // Checks a group head (entry 1) against body segments from index 2 on; the
                    // break limits it to one killRival per group.
                    for(j=2;j<this.playerLength;j++){
                        if(distance(this.rivalSegments[rival][1].centerX(),this.rivalSegments[rival][1].centerY(),this.segments[j].centerX(),this.segments[j].centerY())>(this.rivalSegments[rival][1].width>>1)+(this.segments[j].width>>1)+margin)
                            continue;
                            killRival(rival);
                            break;
                    }
            }
        // This pass also runs while playerDead. Group heads collide with the bodies of other live
        // rivals; j=4 moves on to the next rival after a hit.
        for(rival=0;rival<RIVAL_COUNT;rival++)
        {
            if(this.rivalDead[rival])
                continue;
            for(j=0;j<RIVAL_COUNT;j++)
            {
                if(j==rival)
                    continue;
                if(this.rivalDead[j])
                {
                    continue;
                }
                for(int row=2;row<this.rivalLengths[j];row++)
                {
                    if(distance(this.rivalSegments[rival][1].centerX(),this.rivalSegments[rival][1].centerY(),this.rivalSegments[j][row].centerX(),this.rivalSegments[j][row].centerY())>(this.rivalSegments[rival][1].width>>1)+(this.rivalSegments[j][row].width>>1)+margin)
                        continue;
                    killRival(rival);
                    j=4;
                    break;
                }
            }
        }
    }

    // The player's head hit a rival body: the snake stops and its body is dropped as shaking food.
    // followSegments then runs the death timer down and starts the countdown that ends the round.
    public void killPlayer()
    {
        this.playerDead=true;
        this.deathTimer=2000;
        dropBody(this.segments,this.playerLength,this.playerColor);
    }

    // A rival's head hit a body: it is out, its body is dropped as shaking food, and updateMovement
    // brings it back through initEnemy once the respawn time has run down.
    public void killRival(int index)
    {
        this.rivalDead[index]=true;
        this.rivalRespawn[index]=RESPAWN_TIME;
        dropBody(this.rivalSegments[index],this.rivalLengths[index],this.rivalColor[index]);
    }

    // Puts an item of the body's colour on each segment after the invisible lead point, into the
    // free slots in turn; spawnFoodAt turns down those that overlap an item already out, and their
    // slot is tried again with the next segment.
    public void dropBody(Rect[] body,int count,int color)
    {
        int slot=0;
        for(int row=1;row<count;row++)
        {
            while((slot<ITEM_COUNT)&&(this.foodVisible[slot]))
                slot++;
            if(slot==ITEM_COUNT)
                return;
            spawnFoodAt(slot,color,body[row].centerX(),body[row].centerY(),itemTypeFor(count),true);
        }
    }
    
    public void readInput()
    {
        if(this.playerDead)
            return;
        // Left acts only when right is not also pressed. Pressing both does nothing, and each key
        // is accepted either as an action or as a raw key code.
        if((KeyInput.isActionActive(KeyInput.ACTION_LEFT))||(KeyInput.isKeyHeld(KeyInput.KEY_4)))
            if((!KeyInput.isActionActive(KeyInput.ACTION_RIGHT))&&(!KeyInput.isKeyHeld(KeyInput.KEY_6)))
            {
                moveTarget(0);
                return;
            }
        if((!KeyInput.isActionActive(KeyInput.ACTION_RIGHT))&&(!KeyInput.isKeyHeld(KeyInput.KEY_6)))
            return;
        if((!KeyInput.isActionActive(KeyInput.ACTION_LEFT))&&(!KeyInput.isKeyHeld(KeyInput.KEY_4)))
            moveTarget(1);
    }

    public void scroll()
    {
        int shift;
        int newX;
        int newY;
        int dirX;
        int dirY;
        int stepX=0;
        if(playerDead){
            scrollDeltaX=0;scrollDeltaY=0;return;
        }
        shift=this.step;
        newX=this.screenCenterX+this.moveX;
        newY=this.screenCenterY+this.moveY;
        dirX=this.moveX;
        dirY=this.moveY;
        int stepY=0;
        int length=distance(this.screenCenterX,this.screenCenterY,newX,newY);
        if((this.screenCenterX!=newX)||(this.screenCenterY!=newY))
        {
            // Scales the move vector to length 1<<shift on the approximate metric. Example
            // moveX=3, moveY=4, shift=4: length=5, so stepX=48/5=9 and stepY=64/5=12. Guarded because
            // length is zero when there is no move.
            stepX=(dirX<<shift)/length;
            stepY=(dirY<<shift)/length;
        }
        if(this.boostActive)
        {
            // boost: add three quarters of the step, at least one unit
            int quarter=0;
            // Below magnitude 4 the quarter is dropped, so small steps receive their whole value
            // and at least 1 is added. Example 8 becomes 8+6=14, and 1 becomes 2.
            if((stepX>=4)||(stepX<=-4))
                quarter=stepX>>2;
            int boostX=stepX-quarter;
            if(boostX==0)
            {
                if(stepX<0)
                    boostX=-1;
                else if(stepX>0)
                    boostX=1;
            }
            stepX+=boostX;
            quarter=0;
            if((stepY>=4)||(stepY<=-4))
                quarter=stepY>>2;
            int boostY=stepY-quarter;
            if(boostY==0)
            {
                if(stepY<0)
                    boostY=-1;
                else if(stepY>0)
                    boostY=1;
            }
            stepY+=boostY;
        }
        this.backgroundOffsetX+=stepX;
        this.backgroundOffsetY+=stepY;
        // Keeps the background offset within one image size either way so it can tile without
        // growing. Only one wrap is applied, so a step larger than the image would leave it out of
        // range.
        if(this.backgroundOffsetX>background.getWidth())
        {
            this.backgroundOffsetX-=background.getWidth();
        }
        else if(this.backgroundOffsetX<-background.getWidth())
        {
            this.backgroundOffsetX+=background.getWidth();
        }
        if(this.backgroundOffsetY>background.getHeight())
        {
            this.backgroundOffsetY-=background.getHeight();
        }
        else if(this.backgroundOffsetY<-background.getHeight())
        {
            this.backgroundOffsetY+=background.getHeight();
        }
        // The scroll delta is kept in scrollDeltaX/scrollDeltaY for use elsewhere. It is cleared while
        // dead, so nothing drifts.
        this.scrollDeltaX=stepX;
        this.scrollDeltaY=stepY;
        // Segment 0 is not shifted; every other body segment, group rect and visible food moves by
        // the same delta, so world-relative positions are preserved.
        for(int i=1;i<this.playerLength;i++)
        {
            this.segments[i].x+=this.scrollDeltaX;
            this.segments[i].y+=this.scrollDeltaY;
        }
        for(int i=0;i<RIVAL_COUNT;i++)
        {
            for(int j2=0;j2<this.rivalLengths[i];j2++)
            {
                this.rivalSegments[i][j2].x+=this.scrollDeltaX;
                this.rivalSegments[i][j2].y+=this.scrollDeltaY;
            }
        }
        // Walks a fixed 350 slots; foodVisible, foodBounds must hold at least that many.
        for(int i=0;i<ITEM_COUNT;i++)
        {
            if(!this.foodVisible[i])
                continue;
            this.foodBounds[i].x+=this.scrollDeltaX;
            this.foodBounds[i].y+=this.scrollDeltaY;
        }
        this.pickupBox.x+=this.scrollDeltaX;
        this.pickupBox.y+=this.scrollDeltaY;
    }

    public void moveRival(int index)
    {
        if(this.rivalDead[index])
            return;
        // rivalStep[index] serves as the shift that sets this group's step length, in the same way
        // step does for the snake.
        int shift=this.rivalStep[index];
        int centerX=rivalSegments[index][0].centerX();
        int centerY=rivalSegments[index][0].centerY();
        int newX=centerX+rivalMoveX[index];
        int newY=centerY+rivalMoveY[index];
        int dirX=rivalMoveX[index];
        int dirY=rivalMoveY[index];
        int stepX=0;int stepY=0;
        int length=distance(centerX,centerY,newX,newY);
        if((centerX!=newX)||(centerY!=newY))
        {
            stepX=(dirX<<shift)/length;
            stepY=(dirY<<shift)/length;
        }
        // The same three-quarters boost as in scroll, applied per group.
        if(this.rivalBoosting[index])
        {
            // boost: add three quarters of the step, at least one unit
            int quarter=0;
            if((stepX>=4)||(stepX<=-4))
                quarter=stepX>>2;
            int boostX=stepX-quarter;
            if(boostX==0)
            {
                if(stepX<0)
                    boostX=-1;
                else if(stepX>0)
                    boostX=1;
            }
            stepX+=boostX;
            quarter=0;
            if((stepY>=4)||(stepY<=-4))
                quarter=stepY>>2;
            int boostY=stepY-quarter;
            if(boostY==0)
            {
                if(stepY<0)
                    boostY=-1;
                else if(stepY>0)
                    boostY=1;
            }
            stepY+=boostY;
        }
        rivalSegments[index][0].x+=stepX;
        rivalSegments[index][0].y+=stepY;
    }

    // Octagonal approximation of the distance between two points.
    public int distance(int x1,int y1,int x2,int y2)
    {
        int dx;
        if((dx=x2-x1)<0)
            dx=-dx;
        int dy;
        if((dy=y2-y1)<0)
            dy=-dy;
        // Octagonal estimate: larger delta plus half the smaller. Example dx=6, dy=8 gives
        // 6+8-3=11 against the exact 10; it never exceeds the exact distance by more than about
        // 12%.
        return dx+dy-((dx<=dy?dx:dy)>>1);
    }

    public void followSegments(long elapsed)
    {
        if(this.playerDead)
        {
            if(this.deathTimer>0)
            {
                // The countdown starts once, on the frame the timer first reaches zero or below.
                this.deathTimer-=elapsed;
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
        for(int row=playerLength-1;row>=1;row--)
        {
            if(row<playerLength-extraLength)
            {
                segments[row].x=segments[row-1].x;
                segments[row].y=segments[row-1].y;
            }
            else if(row==playerLength-1)
            {
                extraLength--;
                if(extraLength<0)
                    extraLength=0;
            }
        }
        // Then pulls each moving segment halfway toward its predecessor's center. The shift binds
        // after the subtraction, so the whole difference is halved.
        for(int row=playerLength-1;row>=1;row--){
            if(row<playerLength-extraLength){
                segments[row].x+=segments[row-1].centerX()-segments[row].centerX()>>1;
                segments[row].y+=segments[row-1].centerY()-segments[row].centerY()>>1;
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

		// Only four units are updated; every per-unit array here is indexed 0..3. A dead unit
		// only counts down rivalRespawn by dt and is re-created by initEnemy once the age reaches 0 or
		// below.
		for (j = 0; j < RIVAL_COUNT; j++) {
			if (rivalDead[j]) {
				if (rivalRespawn[j] > 0) {
					rivalRespawn[j] -= dt;
					if (rivalRespawn[j] <= 0) {
						initEnemy(j, (j + 1) * lengthStep);
					}
				}
				continue;
			}

			// Each segment takes its predecessor's old position, walking tail to head so no
			// segment copies a value already overwritten this frame. The last rivalGrowth[j]
			// segments stay put, and each held-back row lowers rivalGrowth[j] by one, never below
			// 0, so a grown tail unfolds over later frames.
			for (int row = rivalLengths[j] - 1; row >= 1; row--) {
				if (row < rivalLengths[j] - rivalGrowth[j]) {
					rivalSegments[j][row].x = rivalSegments[j][row - 1].x;
					rivalSegments[j][row].y = rivalSegments[j][row - 1].y;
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
			for (int row = rivalLengths[j] - 1; row >= 1; row--) {
				if (row < rivalLengths[j] - rivalGrowth[j]) {
					// The shift binds looser than the subtraction, so this adds (prevCenter -
					// center) / 2 rounded toward minus infinity. A gap of 7 moves 3; a gap of -7
					// moves -4.
					rivalSegments[j][row].x += rivalSegments[j][row - 1].centerX() - rivalSegments[j][row].centerX() >> 1;
					rivalSegments[j][row].y += rivalSegments[j][row - 1].centerY() - rivalSegments[j][row].centerY() >> 1;
				}
			}

			boolean inRange = true;

			// A head counts as out of range only when it is too far on an axis. rivalState records
			// which case (0 both axes, 1 X only, 2 Y only), so setEnemyTarget runs once when the
			// case changes, not on every frame.
			if (Math.abs(rivalSegments[j][0].centerX() - screenCenterX) > limitOffsetX) {
				if (Math.abs(rivalSegments[j][0].centerY() - screenCenterY) > limitOffsetY) {
					inRange = false;
					if (rivalState[j] != 0) {
						rivalState[j] = 0;
						// The target is the screen corner across from the head's quadrant relative
						// to the center. Exact equality on an axis falls through to corner (0,0).
						if (rivalSegments[j][0].centerX() < screenCenterX && rivalSegments[j][0].centerY() < screenCenterY) {
							tx = ScreenCanvas.screenWidth;
							ty = ScreenCanvas.screenHeight;
						} else if (rivalSegments[j][0].centerX() < screenCenterX && rivalSegments[j][0].centerY() > screenCenterY) {
							tx = ScreenCanvas.screenWidth;
							ty = 0;
						} else if (rivalSegments[j][0].centerX() > screenCenterX && rivalSegments[j][0].centerY() < screenCenterY) {
							tx = 0;
							ty = ScreenCanvas.screenHeight;
						} else {
							tx = ty = 0;
						}
						setEnemyTarget(j, tx, ty);
					}
				} else {
					inRange = false;
					if (rivalState[j] != 1) {
						rivalState[j] = 1;
						if (rivalSegments[j][0].centerX() < screenCenterX) {
							tx = ScreenCanvas.screenWidth;
						} else {
							tx = 0;
						}

						if (rivalSegments[j][0].centerY() < screenCenterY) {
							if (rivalSegments[j][0].centerY() < 0) {
								ty = ScreenCanvas.screenHeight;
							} else {
								// A head above the center but still on screen aims at three
								// quarters of the height. Only a head above the top edge aims at
								// the full height.
								ty = ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 2);
							}
						} else {
							if (rivalSegments[j][0].centerY() > screenCenterY) {
								if (rivalSegments[j][0].centerY() > ScreenCanvas.screenHeight) {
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
				if (Math.abs(rivalSegments[j][0].centerY() - screenCenterY) > limitOffsetY) {
					inRange = false;
					if (rivalState[j] != 2) {
						rivalState[j] = 2;

						if (rivalSegments[j][0].centerY() < screenCenterY) {
							ty = ScreenCanvas.screenHeight;
						} else {
							ty = 0;
						}

						if (rivalSegments[j][0].centerX() < screenCenterX) {
							if (rivalSegments[j][0].centerX() < 0) {
								tx = ScreenCanvas.screenWidth;
							} else {
								tx = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2);
							}
						} else {
							if (rivalSegments[j][0].centerX() > screenCenterX) {
								if (rivalSegments[j][0].centerX() > ScreenCanvas.screenWidth) {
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
			// random boost time of 1000 to 5999 ms and boosts the unit.
			if (!inRange) {
				rivalBoostTimer[j] = 1000 + Random.nextInt(5000);
				rivalBoosting[j] = true;
				rivalGoal[j] = -1;
				rivalTimer[j] = 2000;
				rivalReady[j] = false;
			}

			if (inRange) {
				// One step is 1/16 of the screen on each axis, clamped to at least 1 so a tiny
				// screen still moves. For example, a 240x320 screen gives steps of 15 and 20.
				int divisions = 16;
				int stepX = ScreenCanvas.screenWidth / divisions;
				if (stepX < 1) {
					stepX = 1;
				}

				int stepY = ScreenCanvas.screenHeight / divisions;
				if (stepY < 1) {
					stepY = 1;
				}

				int action = -1;

				// action records which branch fired this frame: 0 hit the player unit, 1 hit another
				// live group, 2 timer running, 3 new patrol picked. Any collision resets the 2000
				// ms timer and turns rivalReady off.
				if (rivalReady[j]) {
					// The player-hit test is skipped only while both playerDead and countdownActive
					// are true.
					if ((!playerDead || !countdownActive) && hitTestPlayer(j)) {
						action = 0;
						rivalTimer[j] = 2000;
						rivalReady[j] = false;
					}

					if (action == -1) {
						for (i = 0; i < RIVAL_COUNT; i++) {
							if (i != j && !rivalDead[i] && hitTestRival(j, i)) {
								action = 1;
								rivalTimer[j] = 2000;
								rivalReady[j] = false;
								break;
							}
						}
					}
				}

				if (action == -1 && rivalTimer[j] > 0) {
					action = 2;
					rivalTimer[j] -= dt;

					// rivalReady comes back on once 250 ms have passed since a reset to 2000.
					if (!rivalReady[j] && rivalTimer[j] <= 1750) {
						rivalReady[j] = true;
					}
				}

				// With the timer spent, a new route 0..7 starts with a 1-in-20 chance per frame,
				// and the timer is set to 1000.
				if (action == -1 && rivalTimer[j] <= 0 && Random.nextInt(20) == 0) {
					action = 3;
					rivalGoal[j] = Random.nextInt(8);
					rivalTimer[j] = 1000;
					rivalReady[j] = false;
				}

				if (action != -1) {
					// movement
					tx = -1;
					ty = -1;

					// rivalTargetX and rivalTargetY act as the target's x and y here. Routes 0-3 lead to
					// the middle of the left, right, top and bottom edges. Routes 4-7 lead to the
					// corners (0,0), (0,H), (W,0) and (W,H). Each moves one step per frame along
					// the border and clamps to the screen.
					switch (rivalGoal[j]) {
					case 0:
						// Away from the target half, the point first moves straight to the top or
						// bottom edge, then walks along it.
						if (rivalTargetX[j] > ScreenCanvas.screenWidth >> 1) {
							if (rivalTargetY[j] != 0 && rivalTargetY[j] != ScreenCanvas.screenHeight) {
								tx = rivalTargetX[j];

								if (rivalTargetY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalTargetY[j] - stepY;
								} else {
									ty = rivalTargetY[j] + stepY;
								}

							} else {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							}
						} else {
							if (rivalTargetX[j] != 0) {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								if (rivalTargetY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalTargetY[j] + stepY;
									// On the final edge, y is clamped at the midline so the point
									// stops exactly there and the target-reached check can match.
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = rivalTargetY[j] - stepY;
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 1:
						if (rivalTargetX[j] < ScreenCanvas.screenWidth >> 1) {
							if (rivalTargetY[j] != 0 && rivalTargetY[j] != ScreenCanvas.screenHeight) {
								tx = rivalTargetX[j];

								if (rivalTargetY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalTargetY[j] - stepY;
								} else {
									ty = rivalTargetY[j] + stepY;
								}

							} else {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							}
						} else {
							if (rivalTargetX[j] != ScreenCanvas.screenWidth) {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								if (rivalTargetY[j] < ScreenCanvas.screenHeight >> 1) {
									ty = rivalTargetY[j] + stepY;
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = rivalTargetY[j] - stepY;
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 2:
						if (rivalTargetY[j] > ScreenCanvas.screenHeight >> 1) {
							if (rivalTargetX[j] != 0 && rivalTargetX[j] != ScreenCanvas.screenWidth) {
								if (rivalTargetX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalTargetX[j] - stepX;
								} else {
									tx = rivalTargetX[j] + stepX;
								}
								ty = rivalTargetY[j];

							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							}
						} else {
							if (rivalTargetY[j] != 0) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							} else {
								if (rivalTargetX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalTargetX[j] + stepX;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = rivalTargetX[j] - stepX;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = rivalTargetY[j];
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 3:
						if (rivalTargetY[j] < ScreenCanvas.screenHeight >> 1) {
							if (rivalTargetX[j] != 0 && rivalTargetX[j] != ScreenCanvas.screenWidth) {
								if (rivalTargetX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalTargetX[j] - stepX;
								} else {
									tx = rivalTargetX[j] + stepX;
								}
								ty = rivalTargetY[j];

							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							}
						} else {
							if (rivalTargetY[j] != ScreenCanvas.screenHeight) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							} else {
								if (rivalTargetX[j] < ScreenCanvas.screenWidth >> 1) {
									tx = rivalTargetX[j] + stepX;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = rivalTargetX[j] - stepX;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = rivalTargetY[j];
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 4:
						if (rivalTargetX[j] >= ScreenCanvas.screenWidth && rivalTargetY[j] <= ScreenCanvas.screenHeight) {
							if (rivalTargetY[j] != 0) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							} else {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							}

						} else if (rivalTargetX[j] <= ScreenCanvas.screenWidth && rivalTargetY[j] >= ScreenCanvas.screenHeight) {
							if (rivalTargetX[j] != 0) {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							}
						} else {
							if (rivalTargetX[j] != 0) {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							} else {
								if (rivalTargetY[j] != 0) {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j] - stepY;
								} else {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j];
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 5:
						if (rivalTargetX[j] >= ScreenCanvas.screenWidth && rivalTargetY[j] >= 0) {
							if (rivalTargetY[j] != ScreenCanvas.screenHeight) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							} else {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							}
						} else if (rivalTargetX[j] <= ScreenCanvas.screenWidth && rivalTargetY[j] <= 0) {
							if (rivalTargetX[j] != 0) {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							}
						} else {
							if (rivalTargetX[j] != 0) {
								tx = rivalTargetX[j] - stepX;
								ty = rivalTargetY[j];
							} else {
								if (rivalTargetY[j] != ScreenCanvas.screenHeight) {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j] + stepY;
								} else {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j];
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 6:
						if (rivalTargetX[j] <= 0 && rivalTargetY[j] <= ScreenCanvas.screenHeight) {
							if (rivalTargetY[j] != 0) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							} else {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							}

						} else if (rivalTargetX[j] >= 0 && rivalTargetY[j] >= ScreenCanvas.screenHeight) {
							if (rivalTargetX[j] != ScreenCanvas.screenWidth) {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] - stepY;
							}
						} else {
							if (rivalTargetX[j] != ScreenCanvas.screenWidth) {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							} else {
								if (rivalTargetY[j] != 0) {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j] - stepY;
								} else {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j];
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
							rivalReady[j] = true;
							rivalGoal[j] = -1;
						}
						break;
					case 7:
						if (rivalTargetX[j] <= 0 && rivalTargetY[j] >= 0) {
							if (rivalTargetY[j] != ScreenCanvas.screenHeight) {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							} else {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							}

						} else if (rivalTargetX[j] >= 0 && rivalTargetY[j] <= 0) {
							if (rivalTargetX[j] != ScreenCanvas.screenWidth) {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							} else {
								tx = rivalTargetX[j];
								ty = rivalTargetY[j] + stepY;
							}
						} else {
							if (rivalTargetX[j] != ScreenCanvas.screenWidth) {
								tx = rivalTargetX[j] + stepX;
								ty = rivalTargetY[j];
							} else {
								if (rivalTargetY[j] != ScreenCanvas.screenHeight) {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j] + stepY;
								} else {
									tx = rivalTargetX[j];
									ty = rivalTargetY[j];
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
							rivalReady[j] = true;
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
						if (!rivalReady[j]) {
							rivalReady[j] = true;
						}
					}
				}
			}

			updateRivalSize(j);
		}
	}

	/**
	 * Whether rival index is about to run into the player's body. See hitTestBody.
	 */
	public boolean hitTestPlayer(int index) {
		return hitTestBody(index, segments, playerLength);
	}

	/**
	 * Whether rival index is about to run into the body of rival other. See hitTestBody.
	 */
	public boolean hitTestRival(int index, int other) {
		return hitTestBody(index, rivalSegments[other], rivalLengths[other]);
	}

	/**
	 * Looks four segment sizes ahead of the rival's head (segment 1) along its heading. If a body
	 * segment from index 2 on lies there, the rival takes the route 0-3 that leads away from that
	 * segment on its larger axis, and the hit is reported so updateMovement follows it.
	 */
	public boolean hitTestBody(int index, Rect[] body, int count) {
		int length = distance(0, 0, rivalMoveX[index], rivalMoveY[index]);
		if (length == 0) {
			return false;
		}
		int reach = rivalSize[index] << 2;
		int aheadX = rivalSegments[index][1].centerX() + rivalMoveX[index] * reach / length;
		int aheadY = rivalSegments[index][1].centerY() + rivalMoveY[index] * reach / length;
		for (int row = 2; row < count; row++) {
			if (distance(aheadX, aheadY, body[row].centerX(), body[row].centerY()) > (body[row].width >> 1)
					+ (rivalSize[index] >> 1)) {
				continue;
			}
			int dx = body[row].centerX() - rivalSegments[index][1].centerX();
			int dy = body[row].centerY() - rivalSegments[index][1].centerY();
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
	 * Recomputes the size level of group index from its length and resizes its segments around
	 * their own centers.
	 */
	public void updateRivalSize(int index) {
		// Guards the divisions below against a zero levelStep.
		if (levelStep == 0) {
			levelStep = 10;
		}

		int oldLevel = rivalSizeLevel[index];

		// the size level follows how far the length is from playerLength
		if (rivalLengths[index] == playerLength) {
			rivalSizeLevel[index] = 5;
		} else if (rivalLengths[index] < playerLength) {
			int levels = (playerLength - rivalLengths[index]) / levelStep;
			rivalSizeLevel[index] = 5 - levels >= 0 ? 5 - levels : 0;
		} else if (rivalLengths[index] > playerLength) {
			int levels = (rivalLengths[index] - playerLength) / (levelStep + (levelStep >> 1));
			rivalSizeLevel[index] = 5 + levels;
		}

		// Each level away from playerSizeLevel changes the size by baseSize/8, at least 1. For example,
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

		if (rivalSizeLevel[index] == playerSizeLevel) {
			size = baseSize;
		} else if (rivalSizeLevel[index] < playerSizeLevel) {
			size = baseSize - (playerSizeLevel - rivalSizeLevel[index]) * decrease;
		} else if (rivalSizeLevel[index] > playerSizeLevel) {
			size = baseSize + (rivalSizeLevel[index] - playerSizeLevel) * increase;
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
		if (rivalSizeLevel[index] != oldLevel) {
			rivalSize[index] = size;
			for (row = 0; row < rivalLengths[index]; row++) {
				centerX = rivalSegments[index][row].centerX();
				centerY = rivalSegments[index][row].centerY();
				rivalSegments[index][row].x = centerX - (size >> 1);
				rivalSegments[index][row].y = centerY - (size >> 1);
				rivalSegments[index][row].width = size;
				rivalSegments[index][row].height = size;
			}
		} else {
			for (row = 0; row < rivalLengths[index]; row++) {
				if (rivalSegments[index][row].width != rivalSegments[index][0].width || rivalSegments[index][row].height != rivalSegments[index][0].height) {
					centerX = rivalSegments[index][row].centerX();
					centerY = rivalSegments[index][row].centerY();
					rivalSegments[index][row].x = centerX - (size >> 1);
					rivalSegments[index][row].y = centerY - (size >> 1);
					rivalSegments[index][row].width = size;
					rivalSegments[index][row].height = size;
				}
			}
		}

	}

   // State changes, menu layout, label text, selection handling, timers and particles.
    public void start()
    {
      GameState.load();
      this.particles = new ParticlePool();
      this.mode = MODE_INTRO;
      this.subMode = INTRO_LOAD;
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
    public void exitApp()
    {
      ScreenMidlet.exit();
    }

    public void pause()
    {
      if (this.mode == MODE_INTRO)
        return;
      ScreenCanvas.musicPlayer.stop();
      this.inputLocked = true;
      if (this.mode != MODE_GAME)
        return;
      if ((this.subMode == GAME_PLAY) && (!this.roundOver) && (!this.countdownActive))
      {
        this.menuCursor = 0;
        this.subMode = GAME_PAUSE;
        this.nextMode = this.mode;
        this.nextSubState = GAME_PAUSE;
        enterState();
        resetIconSlides();
      }
    }

    public void resume()
    {
      if (this.mode == MODE_INTRO)
        return;
      if (GameState.soundEnabled)
      {
        ScreenCanvas.musicPlayer.stop();
        if ((this.mode == MODE_GAME) && ((this.subMode == GAME_PLAY) || (this.subMode == GAME_RESULT)))
        {
          if (this.subMode == GAME_PLAY)
          {
            ScreenCanvas.musicPlayer.play(SoundId.GAME, -1);
          }
          else if (this.subMode == GAME_RESULT)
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
      if ((this.mode == MODE_GAME) && (this.subMode == GAME_PLAY))
        this.inputLocked = false;
    }

    public void loadImages()
    {
      if (this.transitionActive || this.busy)
        return;
      // busy doubles as a reentry guard, so a second call while loading returns at once; it is
      // cleared only at the end, so an exception here leaves later loads blocked.
      this.busy = true;
      BackdropImages.loadFonts(new int[] { 0, 1 });
      this.font = BackdropImages.fonts[0];
      this.smallFont = BackdropImages.fonts[1];
      // labelOffsetY is about three sixteenths of the font height plus one, clamped to at least 1 so
      // later spacing never collapses to zero.
      this.labelOffsetY = ((this.font.lineHeight() >> 3) + (this.font.lineHeight() >> 4) + 1);
      if (this.labelOffsetY < 1)
        this.labelOffsetY = 1;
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
      this.languageSprite = BackdropImages.sprites[0];
      this.iconSprite = BackdropImages.sprites[1];
      this.panelSprite = BackdropImages.sprites[4];
      this.boxFrameSprite = BackdropImages.sprites[2];
      this.arrowSprite = BackdropImages.sprites[3];
      this.plainSprite = BackdropImages.sprites[5];
      this.kind3Sprite = BackdropImages.sprites[6];
      this.kind2Sprite = BackdropImages.sprites[7];
      this.kind1Sprite = BackdropImages.sprites[8];
      this.highlightFrameSprite = BackdropImages.sprites[9];
      // Queues the move to mode 0, sub-state 1; changeState sets transitionActive, which in turn blocks
      // reentry into this method until the transition finishes.
      changeState(MODE_INTRO, INTRO_SETUP, false);
      this.busy = false;
    }

    public void layoutMenu()
    {
      if (this.transitionActive || this.busy)
        return;
      this.busy = true;
      Gfx.languageIndex = 0;
      // Horizontal gap columnGap splits the width left after two buttons into three equal margins; for a
      // 240 wide screen with 60 wide buttons, columnGap = (240 - 120) / 3 = 40.
      int columnGap = (ScreenCanvas.screenWidth - (this.languageSprite.getWidth() << 1)) / 3;
      // Vertical gap rowGap splits the height left after the highlight image and three button rows into
      // four gaps, one above each row and one below.
      int rowGap = (ScreenCanvas.screenHeight - this.highlightImage.getHeight() - this.languageSprite.getHeight() * 3) / 4;
      int button = 0;
      // two columns, three rows of language buttons
      for (int row = 0; row < 3; row++)
      {
        int y = rowGap + row * (this.languageSprite.getHeight() + rowGap);
        Gfx.languageButtons[button] = new Rect(columnGap, y, this.languageSprite.getWidth(), this.languageSprite.getHeight());
        Gfx.languageButtons[(button + 1)] = new Rect((columnGap << 1) + this.languageSprite.getWidth(), y, this.languageSprite.getWidth(), this.languageSprite.getHeight());
        button += 2;
      }
      this.headerHeight = (this.imageBar.getHeight() + this.imageFrame.getHeight());
      this.headerRestY = (this.headerHeight >> 3);
      // headerRaisedY is the bar height pulled back by one sixteenth, so the header rests slightly
      // above the top edge; a 64 high bar gives -60.
      this.headerRaisedY = (-this.imageBar.getHeight() + (this.imageBar.getHeight() >> 4));
      // headerHiddenY and headerY both start one full header height above the screen, so the header
      // begins fully hidden.
      this.headerHiddenY = (-this.headerHeight);
      this.headerY = (-this.headerHeight);
      this.panelHeight = (this.panelSprite.getHeight() * 3);
      // The panel width is the shorter screen side minus one sixteenth of it, so it fits in both
      // portrait and landscape.
      this.panelWidth = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 4) : ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 4));
      int boxY = (ScreenCanvas.screenHeight >> 1) - (this.panelHeight >> 1);
      this.messageBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.panelWidth >> 1), boxY, this.panelWidth, this.panelHeight);
      // One more tile than needed to cover the height, so a scrolling background never shows a
      // gap; for a 320 high screen and 64 high tiles this is 6 tiles, 384 pixels.
      this.tileRows = (ScreenCanvas.screenHeight / this.background.getHeight() + 1);
      this.tiledHeight = (this.tileRows * this.background.getHeight());
      this.spawnCount = 0;
      this.enemyCount = (-this.tiledHeight);
      resetIconSlides();
      this.scrollStep = 1;
      this.scrollOffset = 0;
      // Speed scales with screen width, or with height on landscape screens; integer division
      // gives 0 on screens narrower than 120 (or lower than 160 in landscape), which stops this
      // scroll.
      this.scrollSpeed = (ScreenCanvas.screenWidth / 120);
      if (ScreenCanvas.screenWidth > ScreenCanvas.screenHeight)
        this.scrollSpeed = (ScreenCanvas.screenHeight / 160);
      changeState(MODE_INTRO, INTRO_SPLASH, false);
      this.busy = false;
    }

    public void layoutScreen()
    {
      if (this.busy)
        return;
      this.busy = true;
      // Layout allocates many Rect objects, so a collection first lowers the chance of running out
      // of memory on small heaps.
      System.gc();
      // contentCenterY is the vertical centre of the free band below the header (headerRestY + headerHeight)
      // and above the highlight image plus bottom margin; for example, a 320 high screen with
      // header 80, image 40 and margin 5 gives 80 + (320 - 80 - 40 - 5 >> 1) = 177.
      this.contentCenterY = (this.headerRestY + this.headerHeight + (ScreenCanvas.screenHeight - this.headerRestY - this.headerHeight - this.highlightImage.getHeight() - this.bottomMargin >> 1));
      int buttonWidth = ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 3 : ScreenCanvas.screenHeight / 3;
      int buttonHeight = this.panelSprite.getHeight() * 3;
      int iconWidth = this.highlightImage.getWidth();
      int iconHeight = this.highlightImage.getHeight();
      int buttonX = (ScreenCanvas.screenWidth >> 1) - (buttonWidth >> 1);
      int groupHeight = (iconHeight << 1) + (iconHeight >> 2 << 1);
      int buttonY = this.contentCenterY - (groupHeight >> 1);
      this.buttonRects = new Rect[3];
      this.buttonRects[0] = new Rect(buttonX, buttonY, buttonWidth, buttonHeight);
      // A small inset that shrinks as the panel width buttonWidth grows; it can be negative, which pushes
      // the two side buttons outward.
      int inset = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth >> 7 : ScreenCanvas.screenHeight >> 7) - (buttonWidth >> 4);
      int leftX = (ScreenCanvas.screenWidth >> 2) - (iconWidth >> 1) + inset;
      int rightX = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2) - (iconWidth >> 1) - inset;
      int lowerY = this.contentCenterY + (groupHeight >> 1) - iconHeight;
      // Screen-size specific nudges; 480x800 and up, 360x640 and up below 480 wide, and 240 wide
      // with at least 400 height move the lower buttons down by half a button height.
      if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800))
        lowerY += (iconHeight >> 1);
      else if ((ScreenCanvas.screenWidth < 480) || (ScreenCanvas.screenHeight < 640))
      {
        if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          lowerY += (iconHeight >> 1);
        else if ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400))
          lowerY += (iconHeight >> 1);
      }
      this.buttonRects[1] = new Rect(leftX, lowerY, iconWidth, iconHeight);
      this.buttonRects[2] = new Rect(rightX, lowerY, iconWidth, iconHeight);
      // On the largest and the 240x400-class screens the whole button group is then lifted by half
      // a button, partly undoing the shift above.
      if (((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800)) || ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400)))
        for (int idx = 0; idx < 3; idx++)
          this.buttonRects[idx].y -= (iconHeight >> 1);
      int middleX = (ScreenCanvas.screenWidth >> 1) - (iconWidth >> 1);
      int lineHeight = this.font.lineHeight() > this.smallFont.lineHeight() ? this.font.lineHeight() : this.smallFont.lineHeight();
      this.hudRowHeight = (lineHeight + (lineHeight >> 1));
      this.menuRects = new Rect[3];
      this.menuRects[0] = new Rect(this.buttonRects[1].x, this.buttonRects[0].y + this.hudRowHeight, iconWidth, iconHeight);
      this.menuRects[1] = new Rect(this.buttonRects[2].x, this.buttonRects[0].y + this.hudRowHeight, iconWidth, iconHeight);
      this.menuRects[2] = new Rect(middleX, this.buttonRects[1].y + this.hudRowHeight, iconWidth, iconHeight);
      // In landscape the two upper items are pulled toward the centre by one item width each.
      if (ScreenCanvas.screenWidth > ScreenCanvas.screenHeight)
      {
        this.menuRects[0].x += iconWidth;
        this.menuRects[1].x -= iconWidth;
      }
      this.menuRects[2].y -= (iconHeight >> 2);
      for (int idx = 0; idx < 3; idx++)
        this.menuRects[idx].y -= (iconHeight >> 3);
      if ((ScreenCanvas.screenWidth == 480) && (ScreenCanvas.screenHeight == 640))
      {
        this.menuRects[0].y -= (iconHeight >> 3);
        this.menuRects[1].y -= (iconHeight >> 3);
        this.menuRects[2].y -= (iconHeight >> 3);
      }
      int halfPanel = this.panelHeight >> 1;
      this.infoTop = (this.headerRaisedY + this.headerHeight + halfPanel);
      int bottomSpace = this.highlightImage.getHeight() + this.bottomMargin + halfPanel;
      this.infoHeight = (ScreenCanvas.screenHeight - this.infoTop - bottomSpace);
      int arrowGap = this.arrowSprite.getHeight();
      if (arrowGap < 1)
        arrowGap = 1;
      // Height left inside the info box after room for the two arrow icons and four gaps; it can
      // turn negative when the box is short, and nothing here clamps it.
      this.textHeight = (this.infoHeight - (this.arrowSprite.getHeight() << 1) - (arrowGap << 2));
      // Top of the scrollable text area, centred in the info box; the up icon goes just above it
      // and the down icon just below.
      this.textTop = (this.infoTop + (this.infoHeight >> 1) - (this.textHeight >> 1));
      this.infoWidth = this.panelWidth;
      int arrowX = (ScreenCanvas.screenWidth >> 1) - (this.arrowSprite.getWidth() >> 1);
      int arrowY = this.textTop - this.arrowSprite.getHeight() - arrowGap;
      // arrowRects is allocated with the field and filled here.
      this.arrowRects[0] = new Rect(arrowX, arrowY, this.arrowSprite.getWidth(), this.arrowSprite.getHeight());
      arrowY = this.textTop + this.textHeight + arrowGap;
      this.arrowRects[1] = new Rect(arrowX, arrowY, this.arrowSprite.getWidth(), this.arrowSprite.getHeight());
      this.infoBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.infoWidth >> 1), this.infoTop, this.infoWidth, this.infoHeight);
      this.messageBox.y = (this.contentCenterY - this.messageBox.height + (this.messageBox.height >> 2));
      this.messageBox.y += (this.messageBox.height >> 2);
      int tileGap = this.languageSprite.getHeight();
      int tilesHeight = (this.languageSprite.getHeight() << 1) + tileGap;
      int soundButtonHeight = this.highlightImage.getHeight();
      int gridHeight = tilesHeight + soundButtonHeight + tileGap;
      if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 800))
        gridHeight += (tileGap >> 1);
      else if ((ScreenCanvas.screenWidth < 480) || (ScreenCanvas.screenHeight < 640))
      {
        if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          gridHeight += (tileGap >> 1);
        else if ((ScreenCanvas.screenWidth == 240) && (ScreenCanvas.screenHeight >= 400))
          gridHeight += (tileGap >> 1);
      }
      // Spacing between three tile-wide buttons split into four equal gaps across the info box
      // width.
      int columnGap = this.infoBox.width - this.languageSprite.getWidth() * 3 >> 2;
      int gridX = this.infoBox.centerX() - (this.languageSprite.getWidth() + (this.languageSprite.getWidth() >> 1)) - columnGap;
      int columnStep = this.languageSprite.getWidth() + columnGap;
      int rowY = this.infoBox.centerY() - (gridHeight >> 1);
      int tile = 0;
      // three columns, two rows of language buttons inside the info box
      for (int row = 0; row < 2; row++)
      {
        Gfx.languageButtons[tile] = new Rect(gridX, rowY, this.languageSprite.getWidth(), this.languageSprite.getHeight());
        Gfx.languageButtons[(tile + 1)] = new Rect(gridX + columnStep, rowY, this.languageSprite.getWidth(), this.languageSprite.getHeight());
        Gfx.languageButtons[(tile + 2)] = new Rect(gridX + (columnStep << 1), rowY, this.languageSprite.getWidth(), this.languageSprite.getHeight());
        tile += 3;
        rowY += this.languageSprite.getHeight() + tileGap;
      }
      int soundY = this.infoBox.centerY() + (gridHeight >> 1) - soundButtonHeight;
      int soundX = (ScreenCanvas.screenWidth >> 1) - (iconWidth >> 1);
      this.soundButtonRect = new Rect(soundX, soundY, iconWidth, iconHeight);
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
      this.busy = false;
    }

    public void loadLabels()
    {
      // Text lookups below depend on the string table indices of the loaded language; changing the
      // language file order shifts every label.
      BackdropImages.setLanguage(Gfx.languages[Gfx.languageIndex]);
      BackdropImages.loadTexts(0);
      this.menuCursor = 0;
      this.labelPlay = BackdropImages.texts[0].getText(7);
      this.labelOptions = BackdropImages.texts[0].getText(10);
      this.labelHelp = BackdropImages.texts[0].getText(8);
      this.labelTopSize = (BackdropImages.texts[0].getText(9) + " " + BackdropImages.texts[0].getText(15));
      this.labelTopRank = (BackdropImages.texts[0].getText(9) + " " + BackdropImages.texts[0].getText(16));
      this.labelBack = BackdropImages.texts[0].getText(20);
      this.labelExit = BackdropImages.texts[0].getText(13);
      this.labelResume = BackdropImages.texts[0].getText(21);
      this.labelSize = BackdropImages.texts[0].getText(23);
      this.labelRank = BackdropImages.texts[0].getText(24);
      this.labelOk = BackdropImages.texts[0].getText(11);
      this.labelBest = BackdropImages.texts[0].getText(25);
      this.noticeText = BackdropImages.texts[0].getText(26);
      this.footerText = BackdropImages.texts[0].getText(22);
    }

    /**
     * lineCount is reset to a single line before each state; the dialog branch and setMessage overwrite
     * it with the wrapped line count.
     */
    public void layoutStatePanels()
    {
      this.lineCount = 1;
      int showDialog = 0;
      switch (this.mode)
      {
      case MODE_INTRO:
        switch (this.subMode)
        {
        case INTRO_PROMPT:
          setMessage(BackdropImages.texts[0].getText(2));
          break;
        case INTRO_LOAD:
        case INTRO_SETUP:
        case INTRO_SPLASH:
        case INTRO_LANGUAGE:
        }
        break;
      case MODE_MENU:
        switch (this.subMode)
        {
        case MENU_HELP:
          showDialog = 1;
          break;
        case MENU_QUIT:
          setMessage(BackdropImages.texts[0].getText(12));
          break;
        case MENU_SETTINGS:
          this.infoBox.width = this.infoWidth;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.infoHeight;
          this.infoBox.y = this.infoTop;
          break;
        case MENU_MAIN:
        default:
          break;
        }
        break;
      case MODE_GAME:
        switch (this.subMode)
        {
        case GAME_SETTINGS:
          this.infoBox.width = this.infoWidth;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.infoHeight;
          this.infoBox.y = this.infoTop;
          break;
        case GAME_EXIT:
          setMessage(BackdropImages.texts[0].getText(14));
          break;
        case GAME_HELP:
          showDialog = 1;
          break;
        case GAME_PAUSE:
        default:
          break;
        case GAME_RESULT:
          this.infoBox.width = this.resultBoxWidth;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.resultBoxWidth >> 1));
          this.infoBox.height = this.resultBoxHeight;
          this.infoBox.y = (this.contentCenterY - (this.resultBoxHeight >> 1));
          break;
        case GAME_PLAY:
        }
        break;
      }
      if (showDialog != 0)
      {
        this.busy = true;
        String helpText = BackdropImages.texts[0].getText(35);
        // The dialog text is built with triple newlines as paragraph breaks, then padded with
        // enough blank lines to clear the backdrop image height before the name and version lines.
        String message = helpText + '\n' + '\n' + '\n';
        message = message + BackdropImages.texts[0].getText(37);
        // The optional line 27 is added only when it is not empty.
        if (BackdropImages.texts[0].getText(27).compareTo("") != 0)
          message = message + '\n' + '\n' + '\n' + BackdropImages.texts[0].getText(27);
        message = message + '\n' + '\n' + '\n';
        // Number of blank lines equals how many font rows fit in the backdrop image, plus two.
        int blankLines = this.backdropImage.getHeight() / this.font.lineHeight() + 2;
        for (int j = 0; j < blankLines; j++)
          message = message + '\n';
        message = message + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name")).toUpperCase() + '\n' + BackdropImages.texts[0].getText(17) + " " + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase();
        this.infoBox.width = this.infoWidth;
        this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
        this.infoBox.height = this.infoHeight;
        this.infoBox.y = this.infoTop;
        int wrapWidth = this.infoBox.width - (this.infoBox.width >> 3);
        if (this.textLines == null)
          this.textLines = new TextLines(this.font);
        this.textLines.wrap(message, wrapWidth);
        // textScroll is the current scroll position and textScrollMax the most it can scroll: wrapped text
        // height minus the visible area height; it is negative when the text fits.
        this.lineCount = (this.textLines.totalHeight() / this.font.lineHeight());
        this.textScroll = 0;
        this.textScrollMax = (this.textLines.totalHeight() - this.textHeight);
        this.soundOn = false;
        this.busy = false;
      }
    }

    public void restart(boolean paramBoolean)
    {
      setupGame();
      this.transitionStep = 60;
      this.particles.reset();
      this.countdownActive = false;
      this.roundOver = false;
      ScreenCanvas.musicPlayer.stop();
      ScreenCanvas.musicPlayer.play(SoundId.GAME, -1);
    }

    public void changeState(int newMode, int newSubMode, boolean audioOnly)
    {
      // transitionActive marks a transition in progress; while it is set, new state changes are ignored.
      if (this.transitionActive)
        return;
      this.inputLocked = true;
      // The countdown before the switch is one tick from mode 0 and five ticks otherwise.
      if (this.mode == MODE_INTRO)
        this.transitionDelay = 1;
      else
        this.transitionDelay = 5;
      if ((this.mode == MODE_INTRO) && (newMode == MODE_MENU))
        startBlink();
      // When exitPending is set, only audio toggles and the target state is not changed;
      // updateTransition then clears both flags without entering a state.
      this.exitPending = audioOnly;
      if (this.exitPending)
      {
        toggleAudio();
      }
      else
      {
        this.nextMode = newMode;
        this.nextSubState = newSubMode;
        if (this.mode == MODE_INTRO)
          startIconSlideOut();
        else
          startIconSlideOut();
      }
      // Stays set until enterState or the exit path in updateTransition clears it.
      this.transitionActive = true;
    }

    public void updateTransition(long elapsed)
    {
      if (!this.transitionActive)
        return;
      // The transition waits out transitionDelay, then also waits while any slide flag is still set,
      // and only then enters the new state.
      if (this.transitionDelay > 0)
      {
        this.transitionDelay -= 1;
      }
      else if (this.exitPending)
      {
        this.exitPending = false;
        this.transitionActive = false;
      }
      else if (this.leftSlideIn || this.rightSlideIn || this.leftSlideOut || this.rightSlideOut);
    else enterState();
    }

    public void enterState()
    {
      System.gc();
      // Leaving the first startup state for sub-state 0 builds the full screen layout once before
      // the switch.
      if ((this.mode == MODE_INTRO) && (this.nextMode == MODE_MENU) && (this.nextSubState == MENU_MAIN))
        layoutScreen();
      this.mode = this.nextMode;
      this.subMode = this.nextSubState;
      switch (this.mode)
      {
      case MODE_INTRO:
        switch (this.subMode)
        {
        case INTRO_LOAD:
          break;
        case INTRO_PROMPT:
          loadLabels();
          break;
        case INTRO_LANGUAGE:
          startReveal(6);
          break;
        case INTRO_SPLASH:
          this.splashTime = SPLASH_TIME;
          break;
        case INTRO_SETUP:
        default:
          break;
        }
        break;
      case MODE_MENU:
        switch (this.subMode)
        {
        case MENU_SETTINGS:
          this.optionCursor = 0;
          break;
        case MENU_MAIN:
          startReveal(3);
          break;
        }
        break;
      case MODE_GAME:
        switch (this.subMode)
        {
        case GAME_PLAY:
          this.roundOver = false;
          this.inputLocked = false;
          break;
        case GAME_SETTINGS:
          this.optionCursor = 0;
          break;
        case GAME_RESULT:
          // store new records and save them if any changed
          this.newRecord = false;
          // A longer length or a better place is a new record; bestPlace of zero means none is
          // stored yet, so any place counts; the save runs only if something changed.
          if (this.maxLength > GameState.bestScore)
          {
            this.newRecord = true;
            GameState.bestScore = this.maxLength;
          }
          if ((this.bestPlace < GameState.bestPlace) || (GameState.bestPlace == 0))
          {
            this.newRecord = true;
            GameState.bestPlace = this.bestPlace;
          }
          if (this.newRecord)
            GameState.save();
          break;
        case GAME_PAUSE:
          startReveal(3);
          break;
        }
        break;
      }
      // Panel geometry and messages for the new state are set after mode and subMode are updated,
      // since layoutStatePanels branches on them.
      layoutStatePanels();
      this.transitionActive = false;
    }

    public void resetIconSlides()
    {
      // The slide step is set only once, larger on bigger screens, so panels cross the screen in a
      // similar number of frames.
      if (this.slideStep == 0)
        if ((ScreenCanvas.screenWidth >= 480) && (ScreenCanvas.screenHeight >= 640))
          this.slideStep = 15;
        else if ((ScreenCanvas.screenWidth >= 360) && (ScreenCanvas.screenHeight >= 640))
          this.slideStep = 14;
        else if ((ScreenCanvas.screenWidth >= 320) && (ScreenCanvas.screenHeight >= 480))
          this.slideStep = 13;
        else if ((ScreenCanvas.screenWidth >= 240) && (ScreenCanvas.screenHeight >= 260))
          this.slideStep = 12;
        else if ((ScreenCanvas.screenWidth >= 176) && (ScreenCanvas.screenHeight >= 220))
          this.slideStep = 11;
        else
          this.slideStep = 10;
      this.levelTime = (this.highlightImage.getWidth() >> 3);
      this.bottomMargin = (this.highlightImage.getHeight() >> 3);
      // Small screens use half the margins.
      if ((ScreenCanvas.screenWidth < 240) || (ScreenCanvas.screenHeight < 260))
      {
        this.levelTime = (this.highlightImage.getWidth() >> 4);
        this.bottomMargin = (this.highlightImage.getHeight() >> 4);
      }
      this.iconShownOffset = (-this.levelTime);
      this.iconHiddenOffset = (this.highlightImage.getWidth() + this.levelTime);
      this.leftIconOffset = this.iconHiddenOffset;
      this.rightIconOffset = this.iconHiddenOffset;
      this.leftSlideIn = false;
      this.leftSlideOut = false;
      this.rightSlideIn = false;
      this.rightSlideOut = false;
    }

    public void startIconSlideOut()
    {
      this.leftSlideIn = false;
      this.rightSlideIn = false;
      if (this.leftIconOffset != this.iconHiddenOffset)
        this.leftSlideOut = true;
      else
        this.leftSlideOut = false;
      if (this.rightIconOffset != this.iconHiddenOffset)
        this.rightSlideOut = true;
      else
        this.rightSlideOut = false;
    }

    public void slideIcons()
    {
      // Does nothing unless a slide is active; leftSlideOut and rightSlideOut move offsets right
      // toward iconHiddenOffset, leftSlideIn and rightSlideIn move them left toward iconShownOffset.
      if (!this.leftSlideIn && !this.rightSlideIn && !this.leftSlideOut && !this.rightSlideOut)
        return;
      if (this.highlightImage == null)
      {
        if (this.rightSlideOut)
          this.rightSlideOut = false;
        if (this.rightSlideIn)
        this.rightSlideIn = false;
      }
      else if (this.leftSlideOut || this.rightSlideOut)
      {
        // Each offset moves by slideStep per call and is clamped at the end; when both reach
        // iconHiddenOffset the matching flags clear.
        if (this.leftIconOffset != this.iconHiddenOffset)
        {
          this.leftIconOffset += this.slideStep;
          if (this.leftIconOffset >= this.iconHiddenOffset)
            this.leftIconOffset = this.iconHiddenOffset;
        }
        else
        {
          this.leftSlideOut = false;
          this.leftSlideIn = false;
        }
        if (this.rightIconOffset != this.iconHiddenOffset)
        {
          this.rightIconOffset += this.slideStep;
          if (this.rightIconOffset >= this.iconHiddenOffset)
            this.rightIconOffset = this.iconHiddenOffset;
        }
        else
        {
          this.rightSlideOut = false;
          this.rightSlideIn = false;
        }
      }
      else if (this.leftSlideIn || this.rightSlideIn)
      {
        // In mode 2, sub-state 1 the slide left waits until stage reaches 4.
        if ((this.mode == MODE_GAME) && (this.subMode == GAME_RESULT) && (this.stage < 4))
          return;
        if (this.leftSlideIn && (this.leftIconOffset != this.iconShownOffset))
        {
          this.leftIconOffset -= this.slideStep;
          if (this.leftIconOffset <= this.iconShownOffset)
            this.leftIconOffset = this.iconShownOffset;
        }
        if (this.rightSlideIn && (this.rightIconOffset != this.iconShownOffset))
        {
          this.rightIconOffset -= this.slideStep;
          if (this.rightIconOffset <= this.iconShownOffset)
            this.rightIconOffset = this.iconShownOffset;
        }
      }
    }

    /**
     * revealStep starts at -1 and steps up to last, so last + 1 steps are revealed one
     * at a time.
     */
    public void startReveal(int last)
    {
      this.revealTime = 0;
      this.revealStep = -1;
      this.revealEnd = last;
    }

    public void updateReveal(long elapsed)
    {
      if (this.transitionActive || (this.transitionDelay > 0))
        return;
      // One step every 60 time units; leftover time is kept, so a long frame only advances one
      // step and the remainder carries over.
      int stepTime = 60;
      if (this.revealStep < this.revealEnd)
      {
        this.revealTime = ((int)(this.revealTime + elapsed));
        if (this.revealTime >= stepTime)
        {
          this.revealTime -= stepTime;
          this.revealStep += 1;
          if (this.revealStep > this.revealEnd)
            this.revealStep = this.revealEnd;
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

    public void setMessage(String message)
    {
      this.messageBox.height = this.panelHeight;
      int wrapWidth = this.messageBox.width - (this.messageBox.width >> 3);
      if (this.textLines == null)
        this.textLines = new TextLines(this.font);
      this.textLines.wrap(message, wrapWidth);
      this.lineCount = (this.textLines.totalHeight() / this.font.lineHeight());
      // Each extra wrapped line adds one font height to the box, and the box is never shorter than
      // one and a half boxFrameSprite heights.
      if (this.lineCount > 1)
        this.messageBox.height += (this.lineCount - 1) * this.font.lineHeight();
      if (this.messageBox.height < this.boxFrameSprite.getHeight() + (this.boxFrameSprite.getHeight() >> 1))
        this.messageBox.height = (this.boxFrameSprite.getHeight() + (this.boxFrameSprite.getHeight() >> 1));
    }

    public void layoutResultBox()
    {
      // The result panel is six smallFont lines tall and as wide as the info box.
      this.resultBandHeight = (this.smallFont.lineHeight() * 3);
      this.resultBoxHeight = (this.resultBandHeight + this.smallFont.lineHeight() * 3);
      this.resultBoxWidth = this.infoWidth;
    }

    public void spawnParticle(int centerX, int centerY)
    {
      int size = ScreenCanvas.screenWidth >= 480 ? 2 : 1;
      int velX = 0;
      int velY = 0;
      int accX = 0;
      int accY = 0;
      int color;
      if (this.playerColor == 3)
      {
        // Type 3 picks a random palette colour; all other types use white (0xFFFFFF).
        int colorIndex = Random.nextInt(this.colorPalette.length);
        color = this.colorPalette[colorIndex];
      }
      else
      {
        color = 16777215;
      }
      int life = 1;
      int lifeRange = 1;
      // Particles scatter within about five eighths of half the segment width around the given
      // point.
      int spread = (this.segments[1].width >> 1) + (this.segments[1].width >> 3) + 1;
      int particleX = centerX + Random.nextOffset(spread);
      int particleY = centerY + Random.nextOffset(spread);
      life += Random.nextInt(lifeRange);
      this.particles.spawnRaw(particleX, particleY, velX, velY, accX, accY, size, color, life);
    }

}
