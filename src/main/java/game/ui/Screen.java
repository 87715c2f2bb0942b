package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on GameView's stack: GameView calls start once, then update and paint every frame,
 * keyPressed for each key, and pause and resume when the application is hidden and shown.
 */
public interface Screen {
	/**
	 * Runs before the first update, so whatever it sets up is ready for paint.
	 */
	void start();

	void update(long elapsedMs);

	void paint(Graphics g);

	void keyPressed(int key);

	void pause();

	void resume();
}
