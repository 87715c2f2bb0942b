/*
 * Entry MIDlet that builds one GameView on the first startApp, resumes it on later starts and
 * pauses it from pauseApp. The static instance set by the constructor lets the exit helpers
 * release the shared music player and call destroyApp before notifyDestroyed.
 */
package app.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance = null;
    private static GameView canvas = null;

    public GameMidlet() {
        instance = this;
    }
    
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameView();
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
    
    public final void exitWithUrl(String url) {
        GameView.musicPlayer.release();
        instance.destroyApp(true);
		try {
			// Exceptions from platformRequest are swallowed so notifyDestroyed below still runs.
			platformRequest(url);
		} catch (Exception e) {
		}
		instance.notifyDestroyed();
	}
    
    public static void exit() {
        GameView.musicPlayer.release();
        instance.destroyApp(true);
		instance.notifyDestroyed();
	}    
}
