/*
 * Fixed pool of 320 particles kept in parallel static arrays indexed by slot. spawn claims the
 * highest free slot, update moves every live particle one step and frees expired ones, and render
 * draws each live slot either as a sprite frame or as a coloured square. Positions are stored in
 * tenths of a pixel.
 */
package app.particle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import game.Slots;

public final class ParticlePool {

    private static final int MAX_PARTICLES = 320;
    private static int[] posX = new int[MAX_PARTICLES];
    private static int[] posY = new int[MAX_PARTICLES];
    private static int[] velX = new int[MAX_PARTICLES];
    private static int[] velY = new int[MAX_PARTICLES];
    private static int[] accX = new int[MAX_PARTICLES];
    private static int[] accY = new int[MAX_PARTICLES];
    private static int[] color = new int[MAX_PARTICLES];
    private static int[] size = new int[MAX_PARTICLES];
    private static int[] life = new int[MAX_PARTICLES];
    private static Sprite[] sprites = new Sprite[MAX_PARTICLES];
    private static int[] frame = new int[MAX_PARTICLES];

    public static void clear() {
        // Fills posX with the free marker so every slot reads as free.
        Slots.clear(posX);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        System.gc();
    }

    // A slot is free while its posX holds Slots.FREE
    public static int spawn(int x, int y, int vx, int vy, int ax, int ay, int particleSize, int particleColor, int lifetime) {
        // Scans from the last slot down and returns the slot index, or -1 when all 320 are in use.
        for (int i = MAX_PARTICLES - 1; i >= 0; i--) {
            if (posX[i] == Slots.FREE) {
                sprites[i] = null;
                frame[i] = 0;
                // Scaled by 10 while velocity and acceleration are not, so vx 15 moves a particle
                // spawned at x 5 from 50 to 65, drawn at pixel 6 after one update.
                posX[i] = x * 10;
                posY[i] = y * 10;
                velX[i] = vx;
                velY[i] = vy;
                accX[i] = 0;
                // Horizontal acceleration is always 0 here, and ax is not used.
                accY[i] = ay;
                size[i] = particleSize;
                color[i] = particleColor;
                life[i] = lifetime;
                return i;
            }
        }
        return -1;
    }

    public static boolean update() {
        boolean activeParticle = false;
        for (int i = MAX_PARTICLES - 1; i >= 0; i--) {
            if (posX[i] != Slots.FREE) {
                // Position moves by the old velocity before acceleration is added; a lifetime of 3
                // gives three moves, and the fourth update frees the slot.
                if (life[i] > 0) {
                    life[i]--;
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    velX[i] += accX[i];
                    velY[i] += accY[i];
                    activeParticle = true;
                } else {
                    posX[i] = Slots.FREE;
                }
            }
        }
        // True when at least one particle moved on this call, so false once the pool has emptied.
        return activeParticle;
    }

    public static void render(Graphics g) {
        for (int i = MAX_PARTICLES - 1; i >= 0; i--) {
            if (posX[i] != Slots.FREE) {
                int x = posX[i] / 10;
                int y = posY[i] / 10;
                if (sprites[i] != null) {
                    sprites[i].setPosition(
                        x - sprites[i].getWidth() / 2,
                        y - sprites[i].getHeight() / 2
                    );
                    sprites[i].setFrame(frame[i]);
                    sprites[i].paint(g);
                } else {
                    // Without a sprite the particle is a size by size square centred on its pixel
                    // position.
                    int halfSize = size[i] / 2;
                    g.setColor(color[i]);
                    g.fillRect(x - halfSize, y - halfSize, size[i], size[i]);
                }
            }
        }
    }

}
