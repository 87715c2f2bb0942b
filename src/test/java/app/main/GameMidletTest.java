package app.main;

import static harness.MidletHarness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.loader.ResourceLoader;
import game.KeyInput;
import game.Rect;
import harness.MidletHarness;

/**
 * The flap game's jobs, run in MicroEmulator from the MIDlet with its JAD, driven by keys.
 */
public class GameMidletTest {
	/**
	 * Key codes tapped into the emulator: the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	MidletHarness h;

	@Before
	public void start() throws Exception {
		// canvas is static: the view left by the previous test is cleared, so the MIDlet builds a
		// new one.
		field(GameMidlet.class, "canvas").set(null, null);
		// These statics outlive a test in the same JVM, so each test starts from the defaults.
		SaveData.soundEnabled = true;
		SaveData.bestScore = 0;
		SaveData.rank = 0;
		h = MidletHarness.start("app.main.GameMidlet", "src/main/jad/GameMidlet.jad");
	}

	@After
	public void stop() throws Exception {
		h.destroy();
	}

	@Test
	public void logoIsCutShortByAKeyAndTheWrongOrientationShowsImage0() throws Exception {
		await(0, 2);
		// The loop held up for over 2 s, as when the phone stops the game's thread: that counts as a
		// pause and a resume, and the logo's 3 s are not used up by it.
		synchronized (screens()) {
			// Holding the screen stack's lock for 3.2 s holds up the loop for longer than the 2 s
			// that count as a stall.
			Thread.sleep(3200);
		}
		Thread.sleep(300);
		// Still 0,2: the stall did not use up the logo's time.
		assertEquals("the logo ended with the stall", 2, state());
		long shown = System.currentTimeMillis();
		h.tap(FIRE);
		await(0, 3);
		// The key ended the logo long before its 3 s.
		assertTrue(System.currentTimeMillis() - shown < 1500);

		final GameView view = (GameView) field(GameMidlet.class, "canvas").get(null);
		// Wider than tall: painted this way, the view shows backdrop image 0 instead of the game.
		final Image landscape = Image.createImage(220, 176);
		h.runOnEventThread(new Runnable() {
			public void run() {
				view.paint(landscape.getGraphics());
				view.paint(landscape.getGraphics());
				view.keyPressed(RIGHT);
			}
		});
		// While turned the wrong way, keys are ignored: the selection and the right action stay
		// unchanged.
		assertEquals(0, get("menuIndex"));
		assertFalse(KeyInput.isActionActive(KeyInput.ACTION_RIGHT));
		int[] centre = new int[1];
		int[] backdrop = new int[1];
		// The canvas centre must match the backdrop's centre pixel.
		landscape.getRGB(centre, 0, 1, 110, 88, 1, 1);
		Assets.images[0].getRGB(backdrop, 0, 1, Assets.images[0].getWidth() / 2, Assets.images[0].getHeight() / 2, 1, 1);
		assertEquals(backdrop[0], centre[0]);
	}

	@Test
	public void choosingALanguageLoadsItsTextsAndStoreUrl() throws Exception {
		await(0, 3);
		h.tap(DOWN);
		h.tap('5');
		await(0, 4);
		assertEquals("de", Assets.language);
		assertEquals("Spielen", Assets.texts[0].getText(7));
		// The URL ends in the chosen language code.
		assertEquals("http://localhost/store/de", get("storeUrl"));
	}

	@Test
	public void theRightSoftKeyAnswersNoToSound() throws Exception {
		await(0, 3);
		h.tap(FIRE);
		await(0, 4);
		// At the sound question, 0,4, the right soft key means no and opens the menu.
		h.tap(RIGHT_SOFT);
		await(1, 0);
		assertFalse(SaveData.soundEnabled);
	}

	@Test
	public void aRunScoresThroughGapsEndsOnTheGroundAndItsBestIsSaved() throws Exception {
		toMenu();
		h.tap(FIRE);
		await(1, 5);
		h.tap(RIGHT);
		assertEquals(1, get("characterIndex"));
		h.tap(FIRE);
		await(2, 0);
		assertEquals("3", get("timeText"));
		await(2, 1);
		while (((Integer) get("score")).intValue() < 1) {
			flapTowardsTheGap();
		}
		await(2, 2);
		int score = ((Integer) get("score")).intValue();
		// The medal this test expects: 10 points or more earns medal 1.
		int medal = score >= 10 ? 1 : 0;
		// The record is written as the result screen opens.
		assertTrue(MidletHarness.waitFor(() -> savedRecord()[0] == score, 2000));
		assertArrayEquals(new int[] {score, medal}, new int[] {SaveData.bestScore, SaveData.rank});
		assertArrayEquals(new int[] {score, medal}, savedRecord());

		// Restarted, the program reads its best score back from the record store.
		SaveData.bestScore = 0;
		// Cleared as in start(), so startApp runs as it does on a fresh launch.
		field(GameMidlet.class, "canvas").set(null, null);
		MIDletBridge.getMIDletAccess(h.midlet).startApp();
		assertTrue(MidletHarness.waitFor(() -> SaveData.bestScore == score, 5000));

		// OK plays again; after the next run the right soft key goes back to the characters.
		toMenu();
		h.tap(FIRE);
		await(1, 5);
		h.tap(FIRE);
		await(2, 2);
		assertTrue(MidletHarness.waitFor(() -> ((Integer) get("stage")).intValue() > 2, 5000));
		h.tap(FIRE);
		await(2, 0);
		await(2, 2);
		assertTrue(MidletHarness.waitFor(() -> ((Integer) get("stage")).intValue() > 2, 5000));
		h.tap(RIGHT_SOFT);
		await(1, 5);
	}

	@Test
	public void aPipeHitEndsTheFlightAndTheCharacterFalls() throws Exception {
		toMenu();
		h.tap(FIRE);
		h.tap(FIRE);
		await(2, 1);
		// Flapping without pause holds the character at the ceiling, where the next pipe hits it.
		while (!((Boolean) get("gameOver")).booleanValue()) {
			h.tap(FIRE);
			Thread.sleep(40);
		}
		// 21 is state 2, sub-state 1: after the hit the run is still on while the character falls.
		assertEquals(21, state());
		int y = ((Rect) get("playerRect")).y;
		h.tap(FIRE);
		await(2, 2);
		// y grows downwards, so a larger y means the character fell.
		assertTrue(((Rect) get("playerRect")).y > y);
	}

	@Test
	public void helpTextScrollsWhileUpOrDownIsHeld() throws Exception {
		toMenu();
		h.tap(DOWN);
		h.tap(FIRE);
		await(1, 1);
		final int max = ((Integer) get("scrollMax")).intValue();
		assertTrue(max > 0);
		h.press(DOWN);
		// Holding DOWN scrolls until scrollPos reaches scrollMax, and it stops there.
		assertTrue(MidletHarness.waitFor(() -> ((Integer) get("scrollPos")).intValue() == max, 5000));
		h.release(DOWN);
		// Holding '2' scrolls back up to 0, as UP does.
		h.press('2');
		assertTrue(MidletHarness.waitFor(() -> ((Integer) get("scrollPos")).intValue() == 0, 5000));
		h.release('2');
		h.tap(RIGHT_SOFT);
		await(1, 0);
	}

	@Test
	public void theSoundToggleIsSaved() throws Exception {
		toMenu();
		h.tap(DOWN);
		h.tap(DOWN);
		h.tap(FIRE);
		assertFalse(SaveData.soundEnabled);
		RecordStore store = RecordStore.openRecordStore("GameMidlet", false);
		// The first byte is soundEnabled; writeBoolean writes false as 0.
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void aboutShowsTheJadNameAndVersion() throws Exception {
		toMenu();
		h.tap(UP);
		h.tap(UP);
		// From entry 0 of the 5, two UPs wrap around to index 3.
		assertEquals(3, get("selection"));
		h.tap(FIRE);
		await(1, 2);
		String[] lines = (String[]) get("infoLines");
		// The name and version come from the JAD, with the name in capitals.
		assertEquals("GAMEMIDLET", lines[0]);
		assertEquals("Version 1.0.0", lines[1]);
	}

	@Test
	public void theStoreEntryConfirmsThenLeavesForTheStoreUrl() throws Exception {
		toMenu();
		assertEquals(5, get("menuCount"));
		h.tap(UP);
		h.tap(FIRE);
		await(1, 3);
		h.tap(LEFT_SOFT);
		assertTrue(MidletHarness.waitFor(h::isDestroyed, 5000));
	}

	@Test
	public void thePauseMenuSwitchesSoundShowsHelpAndQuitsAfterAConfirm() throws Exception {
		toMenu();
		h.tap(FIRE);
		h.tap(FIRE);
		await(2, 0);
		h.tap(RIGHT_SOFT);
		await(2, 3);
		h.tap(FIRE);
		// The pause menu switches sound off at once, with no confirm.
		assertFalse(SaveData.soundEnabled);
		h.tap(DOWN);
		h.tap(FIRE);
		await(2, 4);
		h.tap(RIGHT_SOFT);
		await(2, 3);
		h.tap(RIGHT_SOFT);
		await(2, 0);
		// Leaving the pause menu restarts the countdown from 3.
		assertEquals("3", get("timeText"));
		h.tap(RIGHT_SOFT);
		await(2, 3);
		h.tap(UP);
		h.tap(FIRE);
		await(2, 5);
		h.tap(LEFT_SOFT);
		await(1, 0);
	}

	@Test
	public void exitAsksThenLeaves() throws Exception {
		toMenu();
		h.tap(RIGHT_SOFT);
		await(1, 4);
		h.tap(RIGHT_SOFT);
		await(1, 0);
		h.tap(RIGHT_SOFT);
		h.tap(LEFT_SOFT);
		assertTrue(MidletHarness.waitFor(h::isDestroyed, 5000));
	}

	@Test
	public void hiddenDuringARunItPausesAndPlaysTheRightTrackOnReturn() throws Exception {
		toMenu();
		h.tap(FIRE);
		h.tap(FIRE);
		await(2, 1);
		final Vector played = new Vector();
		// This loader records its calls instead of playing, so the order of tracks can be checked.
		GameView.musicPlayer = new ResourceLoader(2) {
			public void play(int soundId, int loopCount) {
				played.addElement(new Integer(soundId));
			}

			public void stop() {
				played.addElement("stop");
			}
		};
		// Hiding the app during a run opens the pause menu and stops the music.
		h.pause();
		await(2, 3);
		assertEquals("stop", played.lastElement());
		h.resume();
		// Back in the pause menu the menu track plays; leaving it, the run's own track.
		assertTrue(MidletHarness.waitFor(() -> new Integer(0).equals(played.lastElement()), 5000));
		h.tap(RIGHT_SOFT);
		await(2, 0);
		// The run's track follows its background variant: variant 0 plays keyMain, any other plays
		// keyAlt.
		int track = ((Integer) get("variant")).intValue() == 0 ? KeyCodes.keyMain : KeyCodes.keyAlt;
		assertEquals(new Integer(track), played.lastElement());
		// The countdown ends and the run goes on; hidden again, it pauses again.
		await(2, 1);
		h.pause();
		await(2, 3);
	}

	/** Through the logo and the language choice (English), with sound on, to the main menu. */
	void toMenu() throws Exception {
		await(0, 3);
		h.tap(FIRE);
		await(0, 4);
		h.tap(LEFT_SOFT);
		await(1, 0);
		assertTrue(SaveData.soundEnabled);
	}

	/** Flaps when the character sinks near the bottom of the next gap; a flap lifts it less than the gap's free height. */
	void flapTowardsTheGap() throws Exception {
		Rect player = (Rect) get("playerRect");
		int[] obstacleX = (int[]) get("obstacleX");
		int[] gapCenterY = (int[]) get("gapCenterY");
		int next = -1;
		for (int pipe = 0; pipe < 5; pipe++) {
			// The next pipe is the nearest one with obstacleX + 16 still past the player's x.
			if (obstacleX[pipe] + 16 > player.x && (next < 0 || obstacleX[pipe] < obstacleX[next])) {
				next = pipe;
			}
		}
		int gapBottom = gapCenterY[next] + ((Integer) get("gapHeight")).intValue() / 2;
		int velocityY = ((Integer) get("velocityY")).intValue();
		// Flaps only while not rising, since y grows downwards, and within 10 pixels of the gap's
		// bottom.
		if (velocityY >= 0 && player.bottom() >= gapBottom - 10) {
			h.tap(FIRE);
		}
		Thread.sleep(10);
		// Any state other than 21 means the run ended; failing here stops the loop from running
		// forever.
		assertEquals("the run ended before a point", 21, state());
	}

	/** The best score and medal in the record store; nothing saved reads as -1, -1. */
	int[] savedRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameMidlet", true);
			byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			if (record == null) {
				return new int[] {-1, -1};
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			in.readBoolean();
			// The sound flag is skipped to reach the score and medal, which follow it in
			// SaveData's write order.
			return new int[] {in.readInt(), in.readInt()};
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int state() {
		// Packed as state * 10 + subState, so 21 is state 2, sub-state 1. Sub-states must stay
		// below 10.
		return ((Integer) get("state")).intValue() * 10 + ((Integer) get("subState")).intValue();
	}

	void await(int state, int subState) throws Exception {
		// Waits up to 8 s; the message shows the last packed state seen.
		assertTrue("state " + state + "," + subState + " but was " + state(),
				MidletHarness.waitFor(() -> state() == state * 10 + subState, 8000));
	}

	/** The view's screen stack. */
	Vector screens() throws Exception {
		return (Vector) field(GameView.class, "screens").get(field(GameMidlet.class, "canvas").get(null));
	}

	/** A field of the game screen, the first on the view's screen stack. */
	Object get(String name) {
		try {
			Vector screens = screens();
			assertNotNull(screens);
			// With no screen yet this gives -1, so state() reads -11, which no await matches.
			return screens.isEmpty() ? new Integer(-1) : field(screens.elementAt(0).getClass(), name).get(screens.elementAt(0));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
