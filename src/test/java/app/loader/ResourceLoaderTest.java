/*
 * Checks ResourceLoader against the MIDI table in Constants: turning music off blocks play and
 * stops the current player, release then lets play start a fresh one, and a resource that can't be
 * read leaves no player. The private player field is read by reflection.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import app.main.Constants;

public class ResourceLoaderTest {
	@Test
	public void musicPlaysOnlyWhileOnStopsWhenTurnedOffAndPlaysAgainAfterRelease() throws Exception {
		ResourceLoader loader = new ResourceLoader(2);
		loader.load(Constants.resourceFiles, Constants.resourceTypes, Constants.resourceSizes);
		loader.setMusicEnabled(false);
		loader.play(0, -1);
		assertNull(player(loader));

		loader.setMusicEnabled(true);
		loader.play(1, -1);
		assertEquals(Player.STARTED, player(loader).getState());
		loader.setMusicEnabled(false);
		// Turning music off only stops the player, so it stays open in PREFETCHED rather than
		// being closed.
		assertEquals(Player.PREFETCHED, player(loader).getState());

		loader.release();
		loader.setMusicEnabled(true);
		loader.play(2, -1);
		assertEquals(Player.STARTED, player(loader).getState());
		loader.release();
	}

	@Test
	public void aSoundThatCannotBeReadIsSkipped() throws Exception {
		ResourceLoader loader = new ResourceLoader(2);
		loader.load(new String[] {"/main/none.mid"}, new String[] {"audio/midi"}, new int[] {45});
		loader.play(0, -1);
		assertNull(player(loader));
	}

	static Player player(ResourceLoader loader) throws Exception {
		Field f = ResourceLoader.class.getDeclaredField("player");
		f.setAccessible(true);
		return (Player) f.get(loader);
	}
}
