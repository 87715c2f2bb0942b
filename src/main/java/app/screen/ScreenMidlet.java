package app.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ScreenMidlet extends MIDlet {

    public static ScreenMidlet instance = null;
    /**
     * Public so that other classes can reach the single canvas. It is created on the first
     * startApp().
     */
    public static ScreenCanvas canvas = null;

    public ScreenMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new ScreenCanvas();
        } else {
            canvas.showNotify();
        }
        // Set again, the canvas that is already current would be hidden after it is shown.
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Releases the music player before leaving. notifyDestroyed runs even if platformRequest throws.
     */
    public void exitWithUrl(String url) {
        ScreenCanvas.musicPlayer.release();
        instance.destroyApp(true);
        try {
            platformRequest(url);
        } catch (Exception ex) {
        }
        instance.notifyDestroyed();
    }

    public static void exit() {
        ScreenCanvas.musicPlayer.release();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
