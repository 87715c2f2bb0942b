/*
 * Full-screen canvas that owns a stack of Screen objects, ticks them from its own thread at most
 * every 40 ms and paints them bottom to top. The first paint in design orientation pushes a Snake
 * screen; the other orientation shows a centred backdrop and ignores keys. The blocked and
 * painting flags coordinate the loop thread, paint and the screen-swapping methods. The run loop
 * also keeps a frames-per-second count in public static fields.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.loader.ResourceLoader;
import game.KeyInput;
import game.view.Screen;
import game.view.Snake;

public class ScreenCanvas extends GameCanvas
    implements Runnable {

	public static final int FRAME_INTERVAL = 40;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int designWidth = 0;
	public static int designHeight = 0;
    private static Thread loopThread;
    private Vector screens = new Vector();
    public long lastFrameTime;
    private boolean paused;
    private boolean wrongOrientation;
	/**
	 * Set by paint while it draws the stack; replaceTopScreen and popScreen spin until it is false
	 * before changing the stack.
	 */
	private volatile boolean painting;
    public volatile boolean blocked;
    private boolean started;
    public static ResourceLoader musicPlayer;
	public static int fps = 0;
	public static long fpsElapsed = 0;
	public static int fpsFrames = 0;
	public static long fpsLastTime = 0;
	public static int fpsValue = 0;
    static {
        // design resolution as "WIDTHxHEIGHT"
        String resolution = "176x220";
        try {
            screenWidth = designWidth = Integer.valueOf(resolution.substring(0, resolution.indexOf("x")));
            screenHeight = designHeight = Integer.valueOf(resolution.substring(resolution.indexOf("x") + 1));
        } catch (Exception ex) {
        }
    }

    public ScreenCanvas() {
        super(false);
        initView();
        KeyInput.canvas = this;
        wrongOrientation = false;
        musicPlayer = new ResourceLoader(2);
        musicPlayer.load(GameConfig.resourceFiles, GameConfig.resourceTypes, GameConfig.resourceSizes);
    }

    /**
     * Assigning a new thread to loopThread ends the loop of the previous thread at its next check,
     * so only the newest thread ticks screens.
     */
    public void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public void block() {
        blocked = true;
    }

    private void initView() {
        super.setFullScreenMode(true);
        loopThread = new Thread(this);
        loopThread.start();
        paused = false;
        painting = false;
        blocked = false;
        started = false;
        lastFrameTime = 0;
    }

    /**
     * Sets blocked so paint returns early, waits for a paint in progress to finish, then stops and
     * removes the top screen before starting the new one. lastFrameTime is reset so the new
     * screen's first tick gets a small delta rather than the time the swap took.
     */
    public void replaceTopScreen(Screen screen) {
        if (screen == null || screens.size() == 0) {
            return;
        }
        KeyInput.clearStates();
        blocked = true;
        while (painting) {
            System.out.println("wait> replaceTopScreen()");
        }
        ((Screen) screens.lastElement()).stop();
        screens.removeElement(screens.lastElement());
        System.gc();
        screen.start();
        screens.addElement(screen);
        lastFrameTime = System.currentTimeMillis();
        blocked = false;
    }

    /**
     * Unlike the swap methods this neither blocks paint nor waits, and the screen is started
     * before it becomes visible to the loop.
     */
    public void pushScreen(Screen screen) {
        if (screen == null) {
            return;
        }
        KeyInput.clearStates();
        screen.start();
        screens.addElement(screen);
    }

    public void popScreen() {
        if (screens.size() == 0) {
            return;
        }
        KeyInput.clearStates();
        blocked = true;
        while (painting) {
            System.out.println("wait> popScreen()");
        }
        ((Screen) screens.lastElement()).stop();
        screens.removeElement(screens.lastElement());
        System.gc();
        blocked = false;
    }

    public void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        ScreenCanvas.musicPlayer.release();
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).pause();
        }
    }

    public void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).resume();
        }
        repaint();
    }

    public boolean isPaused() {
        return paused;
    }

    public void run() {
        while (Thread.currentThread() == loopThread) {
            Thread.yield();
            long currentTimeMillis = System.currentTimeMillis();
            // Work, the fps counters included, is done only once at least FRAME_INTERVAL (40 ms)
            // has passed.
            if (currentTimeMillis - lastFrameTime >= FRAME_INTERVAL) {

				// Accumulate time and frames since the last update
				if(fpsLastTime != 0) {
					// fpsLastTime is 0 until the first tick, so counting starts from the second
					// interval; it is set to lastFrameTime after each tick.
					fpsElapsed += currentTimeMillis - fpsLastTime;
					fpsFrames++;
					// We want to know frames once in a second
					if (fpsElapsed >= 1000L) {
						fps = fpsFrames;

						fpsFrames = 0;
						fpsElapsed = 0;
						// fpsValue is about a tenth of fps, at least 1
						fpsValue = fps << 4;
						fpsValue /= 10;
						fpsValue = fpsValue >> 4;
						if(fpsValue < 1) {
							fpsValue = 1;
						}
					}
				}

                if (!started) {
                    repaint();
                    lastFrameTime = currentTimeMillis;
                } else if (wrongOrientation) {
                    repaint();
                } else {
                    // The pause and resume step is skipped while a swap holds blocked and before
                    // lastFrameTime has ever been set.
                    if (!blocked && currentTimeMillis - lastFrameTime > 2000 && lastFrameTime != 0) {
                        hideNotify();
                        showNotify();
                        lastFrameTime = currentTimeMillis;
                    }
                    int size = screens.size();
                    // Each screen gets the same delta since the previous tick, in milliseconds.
                    for (int i = 0; i < size; i++) {
                        ((Screen) screens.elementAt(i)).tick(currentTimeMillis - lastFrameTime);
                    }
					// Using System.currentTimeMillis instead of currentTimeMillis
						lastFrameTime = System.currentTimeMillis();
					fpsLastTime = lastFrameTime;
                }
            }
        }
    }

    public void paint(Graphics g) {
        // While a swap is in progress the frame is skipped entirely, even the size and orientation
        // checks.
        if (blocked) {
            return;
        }
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();
        if ((designWidth < designHeight && screenWidth > screenHeight)
                || (designWidth > designHeight && screenWidth < screenHeight)) {
            wrongOrientation = true;
            drawBackdrop(g);
            // The sizes are swapped to keep them in design orientation: a 220 by 176 clip leaves
            // screenWidth 176 and screenHeight 220.
            int i = screenHeight;
            screenHeight = screenWidth;
            screenWidth = i;
            return;
        }
        wrongOrientation = false;
        // started flips only here, so run keeps requesting repaints until a paint in the right
        // orientation creates the first screen.
        if (!started) {
            started = true;
			pushScreen(new Snake(this));
        }
        if (screens.size() > 0) {
            // painting is cleared only after a paint completes. If a screen's paint throws, the
            // flag stays true and the swap methods wait forever. blocked is read again after
            // painting is set: a swap that began since the check above makes this paint stop here,
            // and one that begins later sees painting and waits.
            painting = true;
            if (blocked) {
                painting = false;
                return;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            int size = screens.size();
            for (int i = 0; i < size; i++) {
                ((Screen) screens.elementAt(i)).paint(g);
            }
            painting = false;
        }
    }

    /**
     * The backdrop image is only loaded on the first call that finds it missing, and is drawn
     * centred by anchor 3 (HCENTER | VCENTER) on later calls.
     */
    private void drawBackdrop(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (BackdropImages.images[0] == null) {
            BackdropImages.load(0);
        } else {
            g.drawImage(BackdropImages.images[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    public void keyPressed(int key) {
        if (wrongOrientation) {
            return;
        }
        KeyInput.onKeyPressed(key);
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).keyPressed(key);
        }
    }

    /**
     * The top screen sees the release before KeyInput records it.
     */
    private void releaseKey(int key) {
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).keyReleased(key);
        }
        KeyInput.onKeyReleased(key);
    }

    public void keyReleased(int key) {
        if (wrongOrientation) {
            return;
        }
        releaseKey(key);
    }
}
