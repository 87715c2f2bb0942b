package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 *
 * A class which maintains (IE: spawn, update, and render) a collection of particles.
 *
 * Particles without a sprite reference are rendered as filled squares of their color.
 *
 */
public class ParticlePool {
	/**
	 * The pool is fixed at 240 particles; spawn returns -1 once all slots are active.
	 */
	final int capacity = 240;
	private int[] posX = new int[capacity];
	private int[] posY = new int[capacity];
	private int[] velX = new int[capacity];
	private int[] velY = new int[capacity];
	private int[] accX = new int[capacity];
	private int[] accY = new int[capacity];
	private int[] color = new int[capacity];
	private int[] size = new int[capacity];
	private int[] life = new int[capacity];

	private Sprite[] sprites = new Sprite[capacity];
	private int[] frames = new int[capacity];

	public ParticlePool() {
		Slots.clear(posX); //every slot starts free
	}

	/**
	 * Properly disposes of this particle pool
	 */
	public void reset() {
		// A posX of Slots.FREE marks a slot free; clearing posX frees every particle, and sprites
		// are cleared so the pool holds no references.
		Slots.clear(posX); //disables all existing particles
		SpriteSlots.clear(sprites);
		System.gc();
	}

	/**
	 * Spawns (ie. adds) a new particle to the pool. Positions are stored scaled by 10.
	 *
	 * @param x The x position to spawn the particle in the world (and on the screen)
	 * @param y The y position to spawn the particle in the world (and on the screen)
	 * @param velX The x velocity to launch the particle with
	 * @param velY The y velocity to launch the particle with
	 * @param accX The x acceleration to launch the particle with
	 * @param accY The y acceleration to launch the particle with
	 * @param size The size of the particle
	 * @param color The color of the particle
	 * @param life The number of updates the particle lives
	 * @return The spawned particle's index in the pool, or -1 if the pool is full
	 */
	public int spawn(
			int x, int y,
			int velX, int velY,
			int accX, int accY,
			int size, int color, int life) {

		// Free slots are searched from the end, so new particles fill from the highest index
		// downward.
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] == Slots.FREE) {
				sprites[i] = null;
				frames[i] = 0;
				// Positions are scaled by 10 for sub-pixel motion: spawning at x=12 stores 120,
				// and a velX of 5 moves it half a pixel per update.
				posX[i] = x * 10;
				posY[i] = y * 10;
				this.velX[i] = velX;
				this.velY[i] = velY;
				this.accX[i] = accX;
				this.accY[i] = accY;
				this.size[i] = size;
				this.color[i] = color;
				this.life[i] = life;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Spawns a new particle to the pool with the specified sprite.
	 * 
	 * WARNING!!! None of the provided sprites will be disposed by this pool; you must dispose of your sprite instances manually.
	 * 
	 * @param x The x position to spawn the particle in the world (and on the screen)
	 * @param y The y position to spawn the particle in the world (and on the screen)
	 * @param velX The x velocity to launch the particle with
	 * @param velY The y velocity to launch the particle with
	 * @param accX The x acceleration to launch the particle with
	 * @param accY The y acceleration to launch the particle with
	 * @param sprite The sprite to use to render the particle (can be null to render a square instead)
	 * @param frame The frame of the sprite to use to render the particle if 'sprite' is provided, use 0 for static animations
	 * @param life The number of updates the particle lives
	 * @return The spawned particle's index in the pool, or -1 if the pool is full
	 */
	public int spawnSprite(
			int x, int y,
			int velX, int velY,
			int accX, int accY,
			Sprite sprite, int frame, int life) {

		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] == Slots.FREE) {
				sprites[i] = sprite;
				frames[i] = frame;
				posX[i] = x * 10;
				posY[i] = y * 10;
				this.velX[i] = velX;
				this.velY[i] = velY;
				this.accX[i] = accX;
				this.accY[i] = accY;
				this.size[i] = 0;
				this.color[i] = 0;
				this.life[i] = life;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Updates position (by velocity) and velocity (by acceleration) of every particle in the pool.
	 *
	 * @return True if any particle moved, otherwise false if all particles stayed in the same position
	 */
	public boolean update() {
		boolean moved = false;

		// Loop through particles
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] != Slots.FREE) {
				// A particle with life 3 moves three times, then is freed on the fourth update.
				if (life[i] > 0) {
					life[i]--;
					posX[i] += velX[i];
					posY[i] += velY[i];
					velX[i] += accX[i];
					velY[i] += accY[i];
					moved = true;
				}
				else {
					//We invalidate the particle's position to free its slot
					posX[i] = Slots.FREE;
				}
			}
		}

		return moved;
	}

	/**
	 * Renders every active particle in the pool
	 *
	 * @param g The graphics object to render with
	 */
	public void render(Graphics g) {
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] != Slots.FREE) {
				// Integer division drops the fractional tenths, so 127 renders at pixel 12.
				int rndX = posX[i] / 10;
				int rndY = posY[i] / 10;

				if (sprites[i] != null) {
					// Sprite particles are centred on their position, while square particles are
					// centred using half their size.
					sprites[i].setPosition(rndX - sprites[i].getWidth() / 2, rndY - sprites[i].getHeight() / 2);
					sprites[i].setFrame(frames[i]);
					sprites[i].paint(g);
				}
				else {
					final int halfSize = size[i] / 2;
					g.setColor(color[i]);
					g.fillRect(rndX - halfSize, rndY - halfSize, size[i], size[i]);
				}
			}
		}
	}

	/**
	 * Causes no logical change in anything, just counts how many particles are active in this collection.
	 *
	 * @return The number of active particles in this collection
	 */
	public int countActive() {
		return Slots.count(posX);
	}

	/**
	 * Spawns a new particle with an unscaled position.
	 */
	public int spawnRaw(int x, int y, int velX, int velY, int accX, int accY, int size, int color, int life) {
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] == Slots.FREE) {
				sprites[i] = null;
				frames[i] = 0;
				// Positions are stored as given, without the x10 scale, for use with moveAll and
				// renderRects.
				posX[i] = x;
				posY[i] = y;
				this.velX[i] = velX;
				this.velY[i] = velY;
				this.accX[i] = accX;
				this.accY[i] = accY;
				this.size[i] = size;
				this.color[i] = color;
				this.life[i] = life;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves every particle by its velocity, its acceleration and the given offset.
	 *
	 * @param tx The x offset to add to every particle
	 * @param ty The y offset to add to every particle
	 * @return True if any particle moved, otherwise false if all particles stayed in the same position
	 */
	public boolean moveAll(int tx, int ty) {
		boolean moved = false;

		// Loop through particles
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] != Slots.FREE) {
				if (life[i] > 0) {
					life[i]--;
					// Here acceleration is added straight to position each step and velocity never
					// changes, unlike update.
					posX[i] += velX[i] + tx;
					posY[i] += velY[i] + ty;
					posX[i] += accX[i];
					posY[i] += accY[i];
					moved = true;
				}
				else {
					//We invalidate the particle's position to free its slot
					posX[i] = Slots.FREE;
				}
			}
		}


		return moved;
	}

	/**
	 * Renders every active particle in the pool as a square at its unscaled position
	 *
	 * @param g The graphics object to render with
	 */
	public void renderRects(Graphics g) {
		for (int i = posX.length - 1; i >= 0; i--) {

			if (posX[i] != Slots.FREE) {
				g.setColor(color[i]);
				// Squares are drawn with their top-left at the raw position, not centred.
				g.fillRect(posX[i], posY[i], size[i], size[i]);
			}
		}
	}

	public void freezeVertical() {
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] != Slots.FREE) {
				// Only velocity is zeroed; a nonzero accY still changes velY on the next update.
				velY[i] = 0;
			}
		}
	}
}
