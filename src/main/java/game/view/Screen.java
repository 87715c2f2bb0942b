package game.view;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on ScreenCanvas's stack: start and stop bracket its time on the stack, and pause and
 * resume the time the application is hidden.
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
	 * Called when the screen leaves the stack.
	 */
	public abstract void stop();

	/**
	 * Called when the screen is put on the stack.
	 */
	public abstract void start();

	/**
	 * Called when the application is hidden.
	 */
	public abstract void pause();

	/**
	 * Called when the application is shown again.
	 */
	public abstract void resume();
}
