package game.view;

import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle contract for a game screen: ticks run between start and stop, and show and hide
 * bracket visibility.
 */
public interface Screen {

	/**
	 * Ticks the screen.
	 * 
	 * @param delta the change in time that has passed as the screen is ticked
	 */
	public abstract void tick(long delta);

	/**
	 * Paints the screen.
	 * @param g A graphics instance in which to draw to
	 */
	public abstract void paint(Graphics g);

	/**
	 * Sends a keyPressed event to the current view
	 * @param keyCode the keycode for that key
	 */
	public abstract void keyPressed(int keyCode);

	/**
	 * Sends a keyReleased event to the current view
	 * @param keyCode the keycode for that key
	 */
	public abstract void keyReleased(int keyCode);

	/**
	 * Called when the screen is shown.
	 */
	public abstract void show();

	/**
	 * Called when the screen is hidden.
	 */
	public abstract void hide();

	/**
	 * Starts tick events.
	 */
	public abstract void start();

	/**
	 * Stops tick events.
	 */
	public abstract void stop();
}
