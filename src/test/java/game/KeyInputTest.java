/*
 * Drives the static KeyInput state through key presses and releases, then checks which keys and
 * actions count as held.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {
	@Test
	public void twoKeysAreHeldAtOnceAndReleasingOneKeepsTheOthersAction() {
		// KeyInput's state is static, so it is cleared first to keep keys from other tests out.
		KeyInput.clearStates();
		KeyInput.onKeyPressed(KeyInput.KEY_2);
		KeyInput.onKeyPressed(KeyInput.KEY_4);
		KeyInput.onKeyPressed(KeyInput.KEY_6);
		// A third key pushes out the oldest.
		assertFalse(KeyInput.isKeyHeld(KeyInput.KEY_2));
		assertTrue(KeyInput.isKeyHeld(KeyInput.KEY_4));
		assertTrue(KeyInput.isActionActive(KeyInput.ACTION_RIGHT));

		// After this release KEY_6 is the only key held, and RIGHT stays active.
		KeyInput.onKeyReleased(KeyInput.KEY_4);
		assertFalse(KeyInput.isActionActive(KeyInput.ACTION_LEFT));
		assertTrue(KeyInput.isActionActive(KeyInput.ACTION_RIGHT));
		assertFalse(KeyInput.isActionActive(KeyInput.ACTION_UP));
	}
}
