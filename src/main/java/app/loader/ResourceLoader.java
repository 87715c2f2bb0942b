package app.loader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music through javax.microedition.media. The sound files are read once by
 * load(); a device that can't play them leaves the game running without sound.
 */
public class ResourceLoader {
	/**
	 * One array per sound id; a slot stays null when its file could not be read, and play() then
	 * skips that id.
	 */
	private byte[][] sounds;
	private String[] types;
	private Player player;
	private boolean musicEnabled = true;

	/**
	 * @param channels how many sounds may play at once; the games play only music, one track at a
	 *            time, so one player serves
	 */
	public ResourceLoader(int channels) {
	}

	/**
	 * Reads each sound file into memory.
	 *
	 * @param files the resource names, by sound id
	 * @param types their MIME types, such as "audio/midi" or "audio/x-wav"
	 * @param sizes their lengths in bytes
	 */
	public void load(String[] files, String[] types, int[] sizes) {
		this.types = types;
		sounds = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			try {
				InputStream in = getClass().getResourceAsStream(files[i]);
				// The array takes sizes[i] bytes and readFully must fill it, so a file shorter
				// than its listed size throws here.
				sounds[i] = new byte[sizes[i]];
				new DataInputStream(in).readFully(sounds[i]);
				in.close();
			} catch (Exception e) {
				// Any failure, a missing resource included, silences only this sound; the others
				// still load.
				sounds[i] = null;
			}
		}
	}

	/**
	 * Starts a sound in place of the one playing; nothing plays while music is off.
	 *
	 * @param loopCount as Player.setLoopCount: -1 repeats without end
	 */
	public void play(int soundId, int loopCount) {
		if (!musicEnabled || sounds[soundId] == null) {
			return;
		}
		// Only one player exists at a time: the previous one is closed before the new one is
		// created.
		release();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), types[soundId]);
			player.realize();
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			// If the device can't create or start the player, it is left null, so stop() and
			// release() do nothing.
			release();
		}
	}

	public void stop() {
		if (player != null) {
			try {
				// Stopping keeps the player for later; only release() closes it.
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Frees the player. The sounds stay loaded, so play() works again afterwards.
	 */
	public void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Turning music off stops what plays.
	 */
	public void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
		if (!enabled) {
			// The player is stopped, not closed, so release() still has to free it.
			stop();
		}
	}

	/**
	 * The games play no sound effects, so there is nothing to switch.
	 */
	public void setEffectsEnabled(boolean enabled) {
	}
}
