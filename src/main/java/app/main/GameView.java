/*
 * Full-screen canvas that drives the game from its own thread: every 40 ms it updates each screen
 * in a Vector stack, and paint draws them bottom to top over a black fill. Input goes to KeyInput
 * and to the top screen only. The first paint in the design orientation pushes a GameScreen and
 * sets started, which switches run from plain repaints to updates. A paint in the other
 * orientation shows a centred backdrop and blocks keys instead.
 */
package app.main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.loader.ResourceLoader;
import game.KeyInput;
import game.ui.GameScreen;
import game.ui.Screen;

public final class GameView extends GameCanvas implements Runnable {

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private static int designWidth = 0;
    private static int designHeight = 0;
    private static Thread loopThread;
    private Vector screens = new Vector();
    private long lastFrameTime;
    private boolean paused;
    private boolean wrongOrientation;
    private boolean started;
    public static ResourceLoader musicPlayer;

    static {
        // design resolution as "WIDTHxHEIGHT"
        String resolution = "176x220";
        // Splits the resolution string at 'x', so both the design size and the starting screen
        // size become 176 by 220; the clip size read in paint replaces the screen values later.
        try {
            screenWidth = designWidth = Integer.valueOf(resolution.substring(0, resolution.indexOf("x")));
            screenHeight = designHeight = Integer.valueOf(resolution.substring(resolution.indexOf("x") + 1));
        } catch (Exception ex) {
        }
    }

    public GameView() {
        super(false);
        super.setFullScreenMode(true);
        (loopThread = new Thread(this)).start();
        paused = false;
        started = false;
        lastFrameTime = 0;
        KeyInput.canvas = this;
        wrongOrientation = false;
        musicPlayer = new ResourceLoader(2);
        musicPlayer.load(Constants.resourceFiles, Constants.resourceTypes, Constants.resourceSizes);
    }

    public final void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        musicPlayer.release();
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).pause();
        }
    }

    public final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).resume();
        }
        repaint();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        // The loop ends once loopThread points at another thread.
        while (Thread.currentThread() == loopThread) {
            Thread.yield();
            long currentTimeMillis;
            if ((currentTimeMillis = System.currentTimeMillis()) - lastFrameTime >= 40L) {
                if (!started) {
                    repaint();
                    lastFrameTime = currentTimeMillis;
                } else if (wrongOrientation) {
                    repaint();
                } else {
                    // After a gap over 2000 ms the top screen is paused and resumed, and
                    // lastFrameTime jumps to now, so the updates below get a delta of 0 instead of
                    // the whole gap.
                    if (currentTimeMillis - lastFrameTime > 2000) {
                        hideNotify();
                        showNotify();
                        lastFrameTime = currentTimeMillis;
                    }
                    int size = screens.size();
                    for (int i = 0; i < size; i++) {
                        ((Screen) screens.elementAt(i)).update(currentTimeMillis - lastFrameTime);
                    }
                    // lastFrameTime only moves forward, so a clock that steps back leaves the old
                    // value in place.
                    if (currentTimeMillis > lastFrameTime) {
                        lastFrameTime = currentTimeMillis;
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        screenHeight = graphics.getClipHeight();
        screenWidth = graphics.getClipWidth();
        if ((designWidth < designHeight && screenWidth > screenHeight)
            || (designWidth > designHeight && screenWidth < screenHeight)) {
            wrongOrientation = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The backdrop is only loaded on this paint; it appears on a later one, centred by
            // anchor 3 (HCENTER | VCENTER).
            if (Assets.images[0] == null) {
                Assets.load(0);
            } else {
                graphics.drawImage(Assets.images[0], screenWidth / 2, screenHeight / 2, 3);
            }
            // Swapping keeps the static sizes in design orientation: a 220 by 176 clip leaves
            // screenWidth 176 and screenHeight 220.
            int i = screenHeight;
            screenHeight = screenWidth;
            screenWidth = i;
            return;
        }
        wrongOrientation = false;
        if (!started) {
            started = true;
            Screen screen = new GameScreen(this);
            KeyInput.clearStates();
            screen.start();
            screens.addElement(screen);
        }
        if (screens.size() > 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int size = screens.size();
            for (int i = 0; i < size; i++) {
                ((Screen) screens.elementAt(i)).paint(graphics);
            }
        }
    }

    public final void keyPressed(int key) {
        if (wrongOrientation) {
            return;
        }
        KeyInput.onKeyPressed(key);
        if (screens.size() > 0) {
            ((Screen) screens.lastElement()).keyPressed(key);
        }
    }

    public final void keyReleased(int key) {
        if (wrongOrientation) {
            return;
        }
        if (screens.size() > 0) {
            screens.lastElement();
        }
        KeyInput.onKeyReleased(key);
    }
}
