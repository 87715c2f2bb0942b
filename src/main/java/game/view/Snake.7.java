package game.view;

import app.BackdropImages;
import app.screen.Gfx;
import app.screen.GameState;
import app.screen.ScreenCanvas;
import app.screen.ScreenMidlet;
import app.screen.SoundId;
import text.LevelData;
import game.ParticlePool;
import game.Random;
import game.Rect;
import game.track.Painter;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.BundleManager;

// Game screen: state changes, menu layout, label text, selection handling, timers and particles.
  public class Snake implements Screen
  {
    ScreenCanvas screen;
    Painter font;
    Painter altFont;
    ParticlePool camera;
    final byte cursorNone;
    final byte cursorUp;
    final byte cursorPrev;
    final byte cursorNext;

    final byte dirDown;
    final byte dirLeft;
    final byte dirRightAlt;

    final int maxPower;
    final int fourCount;
    final int itemHeight;
    final int centerX;
    final int centerY;
    final int maxCombo;
    final int maxEnemies;
    final int maxLevels;
    final int maxBullets;
    final int buttonX;
    final int buttonY;
    final int buttonWidth;
    final int buttonHeight;
    private int splashTime;
    Image backdropImage;
    Image imageBar;
    Image imageFrame;
    Image background;
    Image highlightImage;
    Sprite counterSprite;
    Sprite iconSprite;
    Sprite panelSprite;
    Sprite spriteB;
    Sprite spriteC;
    Sprite frameSprite;
    Sprite spriteE;
    Sprite spriteF;
    Sprite spriteG;
    Sprite spriteH;
    LevelData soundPlayer;
    Rect[] buttonRects;
    Rect[] itemRects;
    Rect[] iconRects;
    Rect playerBox;
    Rect infoBox;
    Rect closeRect;
    Rect[] segments;
    int mode;
    int subMode;
    int pendingSubState;
    int animFrame;
    int scrollStep;
    int scrollOffset;
    int scrollSpeed;
    int initialGrowth;
    int maxRank;
    int energy;
    int energyMax;
    int fuel;
    int modeState;
    int nextSubState;
    int blinkSpeed;
    int blinkDir;
    int blinkPos;
    int fadeAlpha;
    int flagD;
    int selectedItem;
    int focusIndex;
    int shakeOffset;
    int rightOffset;
    int pulseA;
    int pulseB;
    /**
     * The three pulse values set positions; pulseA is one step left of zero and pulseB sits just
     * past the highlight image width, the two ends scrollItems slides offsets between.
     */
    int pulseC;
    int baseY;
    int offsetY;
    int rangeHigh;
    int slowLimit;
    int scrollPos;
    int scrollSpeed2;
    int scrollAccel;
    int scrollStep2;
    int lastScore;
    int lifeCount;
    int lifeMax;
    int holdTimer;
    int releaseTimer;
    int stage;
    int bonusTimer;
    int bonusCount;
    int comboTimer;
    int hitCount;
    int missCount;
    int spawnTimer;
    int spawnCount;
    int enemyCount;
    int itemCount;
    int levelTime;
    int bottomMargin;
    int defaultType;
    boolean paused;
    boolean dirty;
    boolean soundOn;
    boolean isDemo;
    boolean exitPending;
    boolean leftHinted;
    boolean rightHinted;
    boolean hintShown;
    boolean scrollDownDone;
    boolean inputLocked;
    boolean bossPending;
    boolean countdownActive;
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
    int transitionTicks;
    int selectCount;
    int[] colorPalette;

    public void hide()
    {
      GameState.load();
      this.camera = new ParticlePool();
      this.mode = 0;
      this.subMode = 0;
    }

    public void start()
    {
      if (this.mode == 0)
        return;
      ScreenCanvas.spriteLoader.stop();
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

    public void stop()
    {
      if (this.mode == 0)
        return;
      if (GameState.soundEnabled)
      {
        ScreenCanvas.spriteLoader.stop();
        if ((this.mode == 2) && ((this.subMode == 0) || (this.subMode == 1)))
        {
          if (this.subMode == 0)
          {
            ScreenCanvas.spriteLoader.play(SoundId.GAME, -1);
          }
          else if (this.subMode == 1)
          {
            ScreenCanvas.spriteLoader.play(SoundId.RESULT, -1);
          }
        }
        else
        {
          ScreenCanvas.spriteLoader.play(SoundId.MENU, -1);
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
      this.altFont = BackdropImages.fonts[1];
      // hitCount is about three sixteenths of the font height plus one, clamped to at least 1 so
      // later spacing never collapses to zero.
      this.hitCount = ((this.font.getHeight() >> 3) + (this.font.getHeight() >> 4) + 1);
      if (this.hitCount < 1)
        this.hitCount = 1;
      BackdropImages.loadImages(new int[] { 1, 2, 3, 4, 5 });
      this.backdropImage = BackdropImages.images[1];
      this.imageBar = BackdropImages.images[2];
      this.imageFrame = BackdropImages.images[3];
      this.background = BackdropImages.images[4];
      this.highlightImage = BackdropImages.images[5];
      // The index order is not ascending, so slot 4 of the loaded sprite array is read as
      // panelSprite and slots 2 and 3 as spriteB and spriteC; the assignments below must keep
      // matching these indices.
      BackdropImages.loadSprites(new int[] { 0, 1, 4, 2, 3, 5, 6, 7, 8, 9 });
      this.counterSprite = BackdropImages.sprites[0];
      this.iconSprite = BackdropImages.sprites[1];
      this.panelSprite = BackdropImages.sprites[4];
      this.spriteB = BackdropImages.sprites[2];
      this.spriteC = BackdropImages.sprites[3];
      this.frameSprite = BackdropImages.sprites[5];
      this.spriteE = BackdropImages.sprites[6];
      this.spriteF = BackdropImages.sprites[7];
      this.spriteG = BackdropImages.sprites[8];
      this.spriteH = BackdropImages.sprites[9];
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
      this.scrollSpeed2 = (this.imageBar.getHeight() + this.imageFrame.getHeight());
      this.offsetY = (this.scrollSpeed2 >> 3);
      // rangeHigh is the bar height pulled back by one sixteenth, so the header rests slightly
      // above the top edge; a 64 high bar gives -60.
      this.rangeHigh = (-this.imageBar.getHeight() + (this.imageBar.getHeight() >> 4));
      // slowLimit and scrollPos both start one full header height above the screen, so the header
      // begins fully hidden.
      this.slowLimit = (-this.scrollSpeed2);
      this.scrollPos = (-this.scrollSpeed2);
      this.holdTimer = (this.panelSprite.getHeight() * 3);
      // The panel width is the shorter screen side minus one sixteenth of it, so it fits in both
      // portrait and landscape.
      this.releaseTimer = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 4) : ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 4));
      int j = (ScreenCanvas.screenHeight >> 1) - (this.holdTimer >> 1);
      this.playerBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.releaseTimer >> 1), j, this.releaseTimer, this.holdTimer);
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
      // pulseC is the vertical centre of the free band below the header (offsetY + scrollSpeed2)
      // and above the highlight image plus bottom margin; for example, a 320 high screen with
      // header 80, image 40 and margin 5 gives 80 + (320 - 80 - 40 - 5 >> 1) = 177.
      this.pulseC = (this.offsetY + this.scrollSpeed2 + (ScreenCanvas.screenHeight - this.offsetY - this.scrollSpeed2 - this.highlightImage.getHeight() - this.bottomMargin >> 1));
      int k = ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth / 3 : ScreenCanvas.screenHeight / 3;
      int m = this.panelSprite.getHeight() * 3;
      int i1 = this.highlightImage.getWidth();
      int i2 = this.highlightImage.getHeight();
      int n = (ScreenCanvas.screenWidth >> 1) - (k >> 1);
      int i3 = (i2 << 1) + (i2 >> 2 << 1);
      int j = this.pulseC - (i3 >> 1);
      this.buttonRects = new Rect[3];
      this.buttonRects[0] = new Rect(n, j, k, m);
      // A small inset that shrinks as the panel width k grows; it can be negative, which pushes
      // the two side buttons outward.
      int i4 = (ScreenCanvas.screenWidth < ScreenCanvas.screenHeight ? ScreenCanvas.screenWidth >> 7 : ScreenCanvas.screenHeight >> 7) - (k >> 4);
      int i5 = (ScreenCanvas.screenWidth >> 2) - (i1 >> 1) + i4;
      int i6 = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2) - (i1 >> 1) - i4;
      int i7 = this.pulseC + (i3 >> 1) - i2;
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
      int i9 = this.font.getHeight() > this.altFont.getHeight() ? this.font.getHeight() : this.altFont.getHeight();
      this.baseY = (i9 + (i9 >> 1));
      this.itemRects = new Rect[3];
      this.itemRects[0] = new Rect(this.buttonRects[1].x, this.buttonRects[0].y + this.baseY, i1, i2);
      this.itemRects[1] = new Rect(this.buttonRects[2].x, this.buttonRects[0].y + this.baseY, i1, i2);
      this.itemRects[2] = new Rect(i8, this.buttonRects[1].y + this.baseY, i1, i2);
      // In landscape the two upper items are pulled toward the centre by one item width each.
      if (ScreenCanvas.screenWidth > ScreenCanvas.screenHeight)
      {
        this.itemRects[0].x += i1;
        this.itemRects[1].x -= i1;
      }
      this.itemRects[2].y -= (i2 >> 2);
      for (int idx = 0; idx < 3; idx++)
        this.itemRects[idx].y -= (i2 >> 3);
      if ((ScreenCanvas.screenWidth == 480) && (ScreenCanvas.screenHeight == 640))
      {
        this.itemRects[0].y -= (i2 >> 3);
        this.itemRects[1].y -= (i2 >> 3);
        this.itemRects[2].y -= (i2 >> 3);
      }
      int i10 = this.holdTimer >> 1;
      this.scrollAccel = (this.rangeHigh + this.scrollSpeed2 + i10);
      int bottomSpace = this.highlightImage.getHeight() + this.bottomMargin + i10;
      this.lastScore = (ScreenCanvas.screenHeight - this.scrollAccel - bottomSpace);
      int i11 = this.spriteC.getHeight();
      if (i11 < 1)
        i11 = 1;
      // Height left inside the info box after room for the two arrow icons and four gaps; it can
      // turn negative when the box is short, and nothing here clamps it.
      this.lifeCount = (this.lastScore - (this.spriteC.getHeight() << 1) - (i11 << 2));
      // Top of the scrollable text area, centred in the info box; the up icon goes just above it
      // and the down icon just below.
      this.scrollStep2 = (this.scrollAccel + (this.lastScore >> 1) - (this.lifeCount >> 1));
      this.lifeMax = this.releaseTimer;
      int i12 = (ScreenCanvas.screenWidth >> 1) - (this.spriteC.getWidth() >> 1);
      int i13 = this.scrollStep2 - this.spriteC.getHeight() - i11;
      // iconRects is only written here, never allocated, so it must be created before layoutScreen
      // runs.
      this.iconRects[0] = new Rect(i12, i13, this.spriteC.getWidth(), this.spriteC.getHeight());
      i13 = this.scrollStep2 + this.lifeCount + i11;
      this.iconRects[1] = new Rect(i12, i13, this.spriteC.getWidth(), this.spriteC.getHeight());
      this.infoBox = new Rect((ScreenCanvas.screenWidth >> 1) - (this.lifeMax >> 1), this.scrollAccel, this.lifeMax, this.lastScore);
      this.playerBox.y = (this.pulseC - this.playerBox.height + (this.playerBox.height >> 2));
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
      this.closeRect = new Rect(i23, i22, i1, i2);
      // Audio is switched on or off here to match the saved sound setting, and menu music is
      // restarted when sound is on.
      if (GameState.soundEnabled)
      {
        enableAudio();
        ScreenCanvas.spriteLoader.stop();
        ScreenCanvas.spriteLoader.play(SoundId.MENU, -1);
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
      BackdropImages.loadLanguage(Gfx.languages[Gfx.languageIndex]);
      BackdropImages.loadTexts(0);
      this.pendingSubState = 0;
      this.titleText = BackdropImages.texts[0].get(7);
      this.labelOptions = BackdropImages.texts[0].get(10);
      this.helpText = BackdropImages.texts[0].get(8);
      this.labelHighScore = (BackdropImages.texts[0].get(9) + " " + BackdropImages.texts[0].get(15));
      this.labelAbout = (BackdropImages.texts[0].get(9) + " " + BackdropImages.texts[0].get(16));
      this.labelBack = BackdropImages.texts[0].get(20);
      this.labelExit = BackdropImages.texts[0].get(13);
      this.labelResume = BackdropImages.texts[0].get(21);
      this.labelSound = BackdropImages.texts[0].get(23);
      this.hintText = BackdropImages.texts[0].get(24);
      this.buttonText = BackdropImages.texts[0].get(11);
      this.labelNext = BackdropImages.texts[0].get(25);
      this.cancelText = BackdropImages.texts[0].get(26);
      this.footerText = BackdropImages.texts[0].get(22);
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
          setMessage(BackdropImages.texts[0].get(2));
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
          setMessage(BackdropImages.texts[0].get(12));
          break;
        case 1:
          this.infoBox.width = this.lifeMax;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.lastScore;
          this.infoBox.y = this.scrollAccel;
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
          this.infoBox.width = this.lifeMax;
          this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
          this.infoBox.height = this.lastScore;
          this.infoBox.y = this.scrollAccel;
          break;
        case 5:
          setMessage(BackdropImages.texts[0].get(14));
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
          this.infoBox.y = (this.pulseC - (this.bonusTimer >> 1));
          break;
        case 0:
        }
        break;
      }
      if (showDialog != 0)
      {
        this.paused = true;
        String login = BackdropImages.texts[0].get(35);
        // The dialog text is built with triple newlines as paragraph breaks, then padded with
        // enough blank lines to clear the backdrop image height before the name and version lines.
        String message = login + '\n' + '\n' + '\n';
        message = message + BackdropImages.texts[0].get(37);
        // The optional line 27 is added only when it is not empty.
        if (BackdropImages.texts[0].get(27).compareTo("") != 0)
          message = message + '\n' + '\n' + '\n' + BackdropImages.texts[0].get(27);
        message = message + '\n' + '\n' + '\n';
        // Number of blank lines equals how many font rows fit in the backdrop image, plus two.
        int i = this.backdropImage.getHeight() / this.font.getHeight() + 2;
        for (int j = 0; j < i; j++)
          message = message + '\n';
        message = message + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name")).toUpperCase() + '\n' + BackdropImages.texts[0].get(17) + " " + ((MIDlet)ScreenMidlet.instance).getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase();
        this.infoBox.width = this.lifeMax;
        this.infoBox.x = ((ScreenCanvas.screenWidth >> 1) - (this.infoBox.width >> 1));
        this.infoBox.height = this.lastScore;
        this.infoBox.y = this.scrollAccel;
        int m = this.infoBox.width - (this.infoBox.width >> 3);
        if (this.soundPlayer == null)
          this.soundPlayer = new LevelData(this.font);
        this.soundPlayer.wrap(message, m);
        // energy is the current scroll position and energyMax the most it can scroll: wrapped text
        // height minus the visible area height; it is negative when the text fits.
        this.fuel = (this.soundPlayer.getHeight() / this.font.getHeight());
        this.energy = 0;
        this.energyMax = (this.soundPlayer.getHeight() - this.lifeCount);
        this.soundOn = false;
        this.paused = false;
      }
    }

    public void restart(boolean paramBoolean)
    {
      resetRound();
      this.transitionTicks = 60;
      this.camera.reset();
      this.countdownActive = false;
      this.dirty = false;
      ScreenCanvas.spriteLoader.stop();
      ScreenCanvas.spriteLoader.play(SoundId.GAME, -1);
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
          this.splashTime = 3000;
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
          // A higher score or a shorter time is a new record; bestTime of zero means none is
          // stored yet, so any time counts; the save runs only if something changed.
          if (this.maxRank > GameState.bestScore)
          {
            this.bossPending = true;
            GameState.bestScore = this.maxRank;
          }
          if ((this.initialGrowth < GameState.bestTime) || (GameState.bestTime == 0))
          {
            this.bossPending = true;
            GameState.bestTime = this.initialGrowth;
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
      this.pulseA = (-this.levelTime);
      this.pulseB = (this.highlightImage.getWidth() + this.levelTime);
      this.shakeOffset = this.pulseB;
      this.rightOffset = this.pulseB;
      this.leftHinted = false;
      this.rightHinted = false;
      this.hintShown = false;
      this.scrollDownDone = false;
    }

    public void updateScrollFlags()
    {
      this.leftHinted = false;
      this.hintShown = false;
      if (this.shakeOffset != this.pulseB)
        this.rightHinted = true;
      else
        this.rightHinted = false;
      if (this.rightOffset != this.pulseB)
        this.scrollDownDone = true;
      else
        this.scrollDownDone = false;
    }

    public void scrollItems()
    {
      // Does nothing unless a slide is active; rightHinted and scrollDownDone move offsets right
      // toward pulseB, leftHinted and hintShown move them left toward pulseA.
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
        // pulseB the matching flags clear.
        if (this.shakeOffset != this.pulseB)
        {
          this.shakeOffset += this.itemCount;
          if (this.shakeOffset >= this.pulseB)
            this.shakeOffset = this.pulseB;
        }
        else
        {
          this.rightHinted = false;
          this.leftHinted = false;
        }
        if (this.rightOffset != this.pulseB)
        {
          this.rightOffset += this.itemCount;
          if (this.rightOffset >= this.pulseB)
            this.rightOffset = this.pulseB;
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
        if ((this.leftHinted == true) && (this.shakeOffset != this.pulseA))
        {
          this.shakeOffset -= this.itemCount;
          if (this.shakeOffset <= this.pulseA)
            this.shakeOffset = this.pulseA;
        }
        if ((this.hintShown == true) && (this.rightOffset != this.pulseA))
        {
          this.rightOffset -= this.itemCount;
          if (this.rightOffset <= this.pulseA)
            this.rightOffset = this.pulseA;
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
      this.playerBox.height = this.holdTimer;
      int i = this.playerBox.width - (this.playerBox.width >> 3);
      if (this.soundPlayer == null)
        this.soundPlayer = new LevelData(this.font);
      this.soundPlayer.wrap(paramString, i);
      this.fuel = (this.soundPlayer.getHeight() / this.font.getHeight());
      // Each extra wrapped line adds one font height to the box, and the box is never shorter than
      // one and a half spriteB heights.
      if (this.fuel > 1)
        this.playerBox.height += (this.fuel - 1) * this.font.getHeight();
      if (this.playerBox.height < this.spriteB.getHeight() + (this.spriteB.getHeight() >> 1))
        this.playerBox.height = (this.spriteB.getHeight() + (this.spriteB.getHeight() >> 1));
    }

    public void computeLayout()
    {
      // The result panel is six altFont lines tall and as wide as the info box.
      this.bonusCount = (this.altFont.getHeight() * 3);
      this.bonusTimer = (this.bonusCount + this.altFont.getHeight() * 3);
      this.comboTimer = this.lifeMax;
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
      this.camera.spawn(i11, i12, n, i1, i2, i3, m, i5, i8);
    }
  }
