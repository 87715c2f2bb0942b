package app.screen;

import static harness.MidletHarness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.loader.ResourceLoader;
import game.KeyInput;
import game.Rect;
import gfx.BitmapFont;
import harness.MidletHarness;
import text.TextLines;

/**
 * The snake game's jobs, run in MicroEmulator from the MIDlet with its JAD, driven by keys. Where a
 * job needs a game situation that keys cannot set up in reasonable time (food or a rival under the
 * head), the test freezes the game's tick, moves things through the screen's fields, and lets the
 * game's own tick run on.
 */
public class ScreenMidletTest {
	/**
	 * Key codes as keyPressed receives them: the arrows, fire and soft keys as negative numbers,
	 * star and the number keys as their characters, so '4', '6', '2' and '8' can be tapped in
	 * place of the arrows.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*';

	MidletHarness h;

	@Before
	public void start() throws Exception {
		// Statics outlive a test in the same JVM; without this a test starts with the previous
		// test's canvas and settings.
		resetStatics();
		h = MidletHarness.start("app.screen.ScreenMidlet", "src/main/jad/ScreenMidlet.jad");
	}

	/** As at a fresh start: startApp() makes a new canvas only while ScreenMidlet.canvas is null. */
	static void resetStatics() {
		ScreenMidlet.canvas = null;
		GameState.soundEnabled = true;
		GameState.bestScore = 0;
		GameState.bestPlace = 0;
		Gfx.languageIndex = 0;
		KeyInput.clearStates();
	}

	@After
	public void stop() throws Exception {
		h.destroy();
		field(ScreenCanvas.class, "loopThread").set(null, null);   // destroyApp() leaves the game loop running
	}

	// Job 1
	@Test
	public void theSplashIsCutShortByAKeyAndTheWrongOrientationShowsImage0AndIgnoresKeys() throws Exception {
		await(0, 2);
		long shown = System.currentTimeMillis();
		h.tap(FIRE);
		await(0, 3);
		// The splash lasts 3 s; under 2.5 s from showing it to the next state means the key cut it
		// short.
		assertTrue("the 3 s splash was not cut short", System.currentTimeMillis() - shown < 2500);

		// Wider than high, unlike the 176 by 220 frames painted elsewhere, so the canvas takes it
		// for the wrong orientation.
		final Image landscape = Image.createImage(220, 176);
		h.runOnEventThread(() -> {
			ScreenMidlet.canvas.paint(landscape.getGraphics());   // the first paint loads image 0
			ScreenMidlet.canvas.paint(landscape.getGraphics());
			ScreenMidlet.canvas.keyPressed(RIGHT);
		});
		assertEquals(0, Gfx.languageIndex);
		assertFalse(KeyInput.isKeyHeld(RIGHT));
		int[] centre = new int[1];
		int[] backdrop = new int[1];
		Image image0 = BackdropImages.images[0];
		// 110, 88 is the centre of the 220 by 176 image; it must match the centre pixel of image
		// 0.
		landscape.getRGB(centre, 0, 1, 110, 88, 1, 1);
		image0.getRGB(backdrop, 0, 1, image0.getWidth() / 2, image0.getHeight() / 2, 1, 1);
		assertEquals(backdrop[0], centre[0]);

		// Painted upright again, keys work again.
		assertTrue(MidletHarness.waitFor(() -> {
			h.tap(RIGHT);
			return Gfx.languageIndex == 1;
		}, 3000));
	}

	// Job 2
	@Test
	public void aLanguageTileLoadsThatLanguagesTexts() throws Exception {
		await(0, 3);
		h.tap(DOWN);
		h.tap('6');
		assertEquals(3, Gfx.languageIndex);
		h.tap(FIRE);
		await(0, 4);
		assertEquals("es", BackdropImages.language);
		assertEquals("Jugar", BackdropImages.texts[0].getText(7));
		String prompt = ((TextLines) get("textLines")).line(0);
		// The prompt's first line is the start of text 2, wrapped.
		assertTrue(prompt, prompt.length() > 0 && BackdropImages.texts[0].getText(2).startsWith(prompt));
	}

	// Job 3 (the left soft key, sound on, is checked on every way to the menu, in toMenu)
	@Test
	public void theRightSoftKeyAnswersNoToSoundAndSavesIt() throws Exception {
		toPrompt();
		assertEquals("Turn sound on?", ((TextLines) get("textLines")).line(0));
		h.tap(RIGHT_SOFT);
		await(1, 0);
		assertFalse(GameState.soundEnabled);
		assertFalse(savedSound());
	}

	// Job 4 (the records, once a round has saved them, are checked after the restart in job 11)
	@Test
	public void theMainMenuOpensSettingsHelpAndPlayAndShowsNoRecordsBeforeARound() throws Exception {
		toMenu();
		assertTrue(smallTexts().isEmpty());
		h.tap(DOWN);
		assertEquals(1, i("menuCursor"));
		h.tap(FIRE);
		await(1, 1);
		h.tap(RIGHT_SOFT);
		await(1, 0);
		h.tap(RIGHT);
		h.tap(FIRE);
		await(1, 2);
		h.tap(RIGHT_SOFT);
		await(1, 0);
		h.tap(UP);
		assertEquals(0, i("menuCursor"));
		h.tap(FIRE);
		await(2, 0);
		assertFalse(b("inputLocked"));
		// A length under 32 means place 20, the last of 20.
		assertEquals(20, i("rank"));
	}

	// Job 5
	@Test
	public void settingsChooseALanguageAndSwitchSound() throws Exception {
		toMenu();
		h.tap(LEFT);
		h.tap(FIRE);
		await(1, 1);
		h.tap(RIGHT);
		h.tap(FIRE);
		assertEquals(1, Gfx.languageIndex);
		assertEquals("de", BackdropImages.language);
		assertEquals("Spielen", get("labelPlay"));
		h.tap(DOWN);
		h.tap('8');
		assertEquals(6, i("optionCursor"));
		h.tap('5');
		assertFalse(GameState.soundEnabled);
		assertFalse(savedSound());
		h.tap(FIRE);
		assertTrue(GameState.soundEnabled);
		assertTrue(savedSound());
		h.tap(RIGHT_SOFT);
		await(1, 0);
	}

	// Job 6
	@Test
	public void helpWrapsItsTextWithTheJadNameAndVersionAndScrolls() throws Exception {
		toMenu();
		h.tap(RIGHT);
		h.tap(FIRE);
		await(1, 2);
		TextLines text = (TextLines) get("textLines");
		int lines = i("lineCount");
		assertEquals("SCREENMIDLET", text.line(lines - 2));
		assertEquals("Version 1.0.0", text.line(lines - 1));
		BitmapFont font = (BitmapFont) get("font");
		Rect box = (Rect) get("infoBox");
		for (int k = 0; k < lines; k++) {
			// Every wrapped line fits in the box less an eighth of its width: a 160 wide box
			// allows 140.
			assertTrue(text.line(k), font.textWidth(text.line(k).toCharArray()) <= box.width - (box.width >> 3));
		}
		int max = i("textScrollMax");
		assertTrue(max > 0);
		hold(DOWN, () -> i("textScroll") > 0);
		hold('8', () -> i("textScroll") == max);
		hold('2', () -> i("textScroll") < max);
		hold(UP, () -> i("textScroll") == 0);
		h.tap(RIGHT_SOFT);
		await(1, 0);
	}

	// Job 7
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		toMenu();
		h.tap(RIGHT_SOFT);
		await(1, 3);
		assertEquals("Quit the game?", ((TextLines) get("textLines")).line(0));
		h.tap(RIGHT_SOFT);
		await(1, 0);
		h.tap(RIGHT_SOFT);
		await(1, 3);
		h.tap(LEFT_SOFT);
		assertTrue(MidletHarness.waitFor(h::isDestroyed, 5000));
	}

	// Job 8: steering
	@Test
	public void leftAndRightSteerTheSnake() throws Exception {
		play();
		parkRivals();
		int[] target = target();
		target = steer('4', target, -1);
		target = steer(RIGHT, target, 1);
		target = steer(LEFT, target, -1);
		steer('6', target, 1);
	}

	// Job 8: food and boost
	@Test
	public void foodGrowsTheSnakeByItsTypeAndBoostIsFasterAndShedsItAsFoodDownTo11() throws Exception {
		play();
		parkRivals();
		int[] way = standStill();
		int before = i("playerLength");
		int type = eatFood();
		assertEquals(before + type, i("playerLength"));
		assertEquals(before + type, i("maxLength"));
		moveOn(way);
		int[] slow = new int[2];
		int colour = i("playerColor");
		frozen(() -> {
			slow[0] = i("scrollDeltaX");
			slow[1] = i("scrollDeltaY");
			// Food already out keeps other colours than the player's, so shed segments can be told apart.
			int[] colours = (int[]) get("foodColor");
			// The game keeps 350 food slots.
			for (int k = 0; k < 350; k++) {
				if (colours[k] == colour) {
					// (colour + 1) % 9 always differs from colour.
					colours[k] = (colour + 1) % 9;
				}
			}
		});
		h.tap(STAR);
		assertTrue(b("boostActive"));
		Thread.sleep(100);
		frozen(() -> {
			assertTrue(b("boostActive"));
			assertTrue(Math.abs(i("scrollDeltaX")) + Math.abs(i("scrollDeltaY")) > Math.abs(slow[0]) + Math.abs(slow[1]));
		});
		// A segment each 500 ms, and more if it eats on its way.
		assertTrue(MidletHarness.waitFor(() -> !b("boostActive") && i("playerLength") == 11, 6000));
		boolean[] visible = (boolean[]) get("foodVisible");
		int[] colours = (int[]) get("foodColor");
		int[] types = (int[]) get("foodType");
		int shed = 0;
		for (int k = 0; k < 350; k++) {
			// Shed segments are food of type 1 in the player's colour.
			if (visible[k] && colours[k] == colour && types[k] == 1) {
				shed++;
			}
		}
		assertTrue("no segment was shed as food", shed >= 1);
		Thread.sleep(600);   // more than a shedding step
		assertTrue(i("playerLength") >= 11);
		assertFalse(b("boostActive"));
	}

	// Job 8: the pickup, the place among 20 and the HUD
	@Test
	public void thePickupGrowsBy20AndTheHudShowsLengthAndPlaceAmong20() throws Exception {
		play();
		parkRivals();
		standStill();
		int before = i("playerLength");
		eatPickup();
		assertEquals(before + 20, i("playerLength"));
		// The round begins at length 11 (boosting never sheds below it), so the pickup brings it
		// to 31.
		assertEquals(place(), i("rank"));   // at 31, level with the shortest bot, no place up
		eatFood();
		assertEquals(place(), i("rank"));
		frozen(() -> {
			Vector texts = smallTexts();
			// The HUD and the records show the length less one.
			assertTrue(texts.toString(), texts.contains(String.valueOf(i("playerLength") - 1)));
			// Rivals waiting to come back (one can land on another's body as it appears) are left out.
			assertTrue(texts.toString(), texts.contains("#" + (i("rank") - i("rankOffset"))));
		});
	}

	// Job 8: the rivals
	@Test
	public void theRivalsRoamGrowAndBoost() throws Exception {
		play();
		standStill();   // the screen no longer scrolls under the rivals
		final int[][] heads = new int[4][];
		frozen(() -> {
			for (int k = 0; k < 4; k++) {
				heads[k] = new int[] {rival(k, 0).centerX(), rival(k, 0).centerY()};
			}
		});
		Thread.sleep(1000);
		final int[] near = {-1};
		frozen(() -> {
			boolean[] dead = (boolean[]) get("rivalDead");
			int alive = 0;
			for (int k = 0; k < 4; k++) {
				if (!dead[k]) {
					alive++;
					int moved = Math.abs(rival(k, 0).centerX() - heads[k][0]) + Math.abs(rival(k, 0).centerY() - heads[k][1]);
					assertTrue("rival " + k + " stood still", moved > 10);
					// Of the rivals alive, the one nearest the centre (x plus y distance) gets the
					// food.
					if (near[0] < 0 || distanceToCentre(rival(k, 0)) < distanceToCentre(rival(near[0], 0))) {
						near[0] = k;
					}
				}
			}
			assertTrue(alive > 0);
		});

		// A food under a rival's head: it grows by the food's type.
		final int k = near[0];
		final int[] grown = new int[1];
		frozen(() -> {
			((boolean[]) get("rivalBoosting"))[k] = false;
			((int[]) get("rivalBoostTimer"))[k] = 60000;   // no shedding while it eats
			int food = visibleFood();
			grown[0] = ((int[]) get("rivalLengths"))[k] + ((int[]) get("foodType"))[food];
			centreOn((Rect[]) get("foodBounds"), food, rival(k, 0));
		});
		// At least, since it can eat more on the way.
		assertTrue(MidletHarness.waitFor(() -> ((int[]) get("rivalLengths"))[k] >= grown[0], 2000));

		// A rival whose boost timer runs out boosts and sheds its tail (tried again should the booster
		// die or eat as much as it sheds).
		boolean shed = false;
		for (int attempt = 0; attempt < 3 && !shed; attempt++) {
			final int[] booster = {-1, 0};
			frozen(() -> {
				for (int r = 0; r < 4; r++) {
					if (r != k && !((boolean[]) get("rivalDead"))[r] && !((boolean[]) get("rivalBoosting"))[r]) {
						((int[]) get("rivalBoostTimer"))[r] = 1;
						return;
					}
				}
			});
			assertTrue(MidletHarness.waitFor(() -> {
				for (int r = 0; r < 4; r++) {
					if (r != k && ((boolean[]) get("rivalBoosting"))[r] && !((boolean[]) get("rivalDead"))[r]) {
						booster[0] = r;
						booster[1] = ((int[]) get("rivalLengths"))[r];
						return true;
					}
				}
				return false;
			}, 2000));
			// The length is taken once boosting is seen, and a drop below it counts as shedding.
			shed = MidletHarness.waitFor(() -> ((int[]) get("rivalLengths"))[booster[0]] < booster[1], 2000);
		}
		assertTrue(shed);
	}

	// Job 8: a rival dies on the player's body and comes back
	@Test
	public void aRivalDiesOnThePlayersBodyAndComesBackLater() throws Exception {
		play();
		parkRivals();
		// The rival's body follows its head onto the player's body, so the body must reach well away
		// from the player's head: a longer snake, unfolded.
		eatPickup();
		// The third segment from the tail must lie more than 40 pixels (x plus y) from the head
		// before the rival is laid on it.
		assertTrue(MidletHarness.waitFor(() -> distanceToCentre(((Rect[]) get("segments"))[i("playerLength") - 3]) > 40, 3000));
		final int k = rivalInTheField();
		frozen(() -> {
			((int[]) get("rivalLengths"))[k] = 50;   // as if it had shed half its length
			((int[]) get("rivalDropTimer"))[k] = 0;   // back out of range it sheds as it boosts, not in its first 500 ms
			Rect tail = ((Rect[]) get("segments"))[i("playerLength") - 3];
			centreOn(((Rect[][]) get("rivalSegments"))[k], 0, tail);
			centreOn(((Rect[][]) get("rivalSegments"))[k], 1, tail);
		});
		assertTrue(MidletHarness.waitFor(() -> ((boolean[]) get("rivalDead"))[k], 2000));
		long died = System.currentTimeMillis();
		final int outAt = ((int[]) get("rivalLengths"))[k];   // about 50, what it ate or shed on the way in
		assertFalse(b("playerDead"));
		// A rival comes back at (k + 1) * 100 plus at most 24 eaten on arrival, so the player is
		// grown 20 at a time past that.
		while (i("playerLength") <= (k + 1) * 100 + 24) {
			eatPickup();   // longer than the rival when it comes back, so it counts among the beaten
		}
		final int[] bestBefore = new int[1];
		// Its length shows its return: it can land on a body as it appears and be out again at once.
		assertTrue(MidletHarness.waitFor(() -> {
			int best = i("bestPlace");
			// Until the rival's length changes it is still waiting; the best place seen before its
			// return is kept for the check below.
			if (((int[]) get("rivalLengths"))[k] == outAt) {
				bestBefore[0] = best;
				return false;
			}
			return true;
		}, 8000));
		// The rival stayed out for more than 4 s.
		assertTrue(System.currentTimeMillis() - died > 4000);
		afterTheTick();
		// Its return takes it off the offset as it joins the beaten: no better place than one shown.
		assertEquals("best place", Math.min(bestBefore[0], i("rank") - i("rankOffset")), i("bestPlace"));
		int length = ((int[]) get("rivalLengths"))[k];
		// Back at its starting length, 100, 200, 300 or 400, and what it ate on arrival.
		assertTrue("back at " + length, length >= (k + 1) * 100 && length <= (k + 1) * 100 + 24);
		Rect head = rival(k, 0);
		// The respawn is more than 100 pixels from the screen's centre on at least one axis.
		assertTrue("respawned in the middle", Math.abs(head.centerX() - i("screenCenterX")) > 100 || Math.abs(head.centerY() - i("screenCenterY")) > 100);
	}

	// Job 8: the player's death ends the round after a countdown
	@Test
	public void thePlayerDiesOnARivalsBodyAndACountdownEndsTheRound() throws Exception {
		play();
		parkRivals();
		dieOnARival();
		long died = System.currentTimeMillis();
		boolean[] large = (boolean[]) get("foodShaking");
		Rect[] food = (Rect[]) get("foodBounds");
		int dropped = 0;
		for (int k = 0; k < 350; k++) {
			// Shaking food within 40 pixels of the centre is the player's dropped body.
			dropped += large[k] && distanceToCentre(food[k]) < 40 ? 1 : 0;
		}
		assertTrue("the body was not dropped as food", dropped > 0);
		h.tap(RIGHT_SOFT);   // no pause menu once dead
		Thread.sleep(300);
		assertEquals(20, state());
		assertFalse(b("transitionActive"));
		assertTrue(MidletHarness.waitFor(() -> b("countdownActive"), 4000));
		assertEquals(20, state());
		// The countdown begins more than 1.5 s after the death.
		assertTrue(System.currentTimeMillis() - died > 1500);
		await(2, 1);
	}

	// Job 9
	@Test
	public void thePauseMenuFreezesTheRoundOpensSettingsAndHelpAndResumes() throws Exception {
		play();
		parkRivals();
		h.tap(RIGHT_SOFT);
		await(2, 2);
		// While paused the background offsets stay where they were.
		int x = i("backgroundOffsetX"), y = i("backgroundOffsetY");
		Thread.sleep(300);
		assertEquals(x, i("backgroundOffsetX"));
		assertEquals(y, i("backgroundOffsetY"));
		h.tap(FIRE);
		await(2, 3);
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(RIGHT);
		h.tap(FIRE);
		await(2, 4);
		assertEquals("SCREENMIDLET", ((TextLines) get("textLines")).line(i("lineCount") - 2));
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(RIGHT_SOFT);
		await(2, 0);
		assertFalse(b("inputLocked"));
		assertTrue(MidletHarness.waitFor(() -> i("backgroundOffsetX") != x || i("backgroundOffsetY") != y, 2000));
	}

	// Job 10
	@Test
	public void leavingTheRoundAsksFirst() throws Exception {
		play();
		parkRivals();
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(DOWN);
		h.tap(FIRE);
		await(2, 5);
		assertEquals("Leave this round?", ((TextLines) get("textLines")).line(0));
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(FIRE);
		await(2, 5);
		h.tap(LEFT_SOFT);
		await(1, 0);
		assertEquals(0, i("menuCursor"));
	}

	// Job 11
	@Test
	public void theResultCountsUpAndANewRecordIsSavedAndLoadedAfterARestart() throws Exception {
		play();
		parkRivals();
		standStill();
		eatPickup();
		eatFood();
		final int length = i("playerLength");
		assertEquals(19, place());
		// Pickup and food bring the length to at least 32, and (32 - 1) / 31 = 1 gives place 19.
		assertEquals(19, i("rank"));
		dieOnARival();
		final int best = i("bestPlace");   // 19, less any rival waiting to come back
		assertTrue(best <= 19);
		await(2, 1);
		Vector seen = new Vector();
		assertTrue(MidletHarness.waitFor(() -> {
			Integer v = (Integer) get("shownLength");
			// Only changes of the shown length are kept, until stage 4.
			if (seen.isEmpty() || !seen.lastElement().equals(v)) {
				seen.addElement(v);
			}
			return i("stage") >= 4;
		}, 8000));
		assertTrue("no count-up: " + seen, seen.size() > 2);
		for (int k = 1; k < seen.size(); k++) {
			// Each shown value is larger than the one before.
			assertTrue(seen.toString(), (Integer) seen.elementAt(k) > (Integer) seen.elementAt(k - 1));
		}
		assertEquals(length, i("shownLength"));
		assertEquals(best, i("shownPlace"));
		assertTrue(b("newRecord"));
		assertEquals(length, GameState.bestScore);
		assertEquals(best, GameState.bestPlace);
		// The record holds the sound setting first, then the best length and best place.
		assertArrayEquals(new int[] {length, best}, savedRecords());
		h.tap(FIRE);
		await(1, 0);

		// Restarted, the program reads its records back from the record store and the menu shows them.
		resetStatics();
		// With the canvas reset to null, startApp builds a new one, which reads the record store.
		MIDletBridge.getMIDletAccess(h.midlet).startApp();
		assertTrue(MidletHarness.waitFor(() -> GameState.bestScore == length && GameState.bestPlace == best, 5000));
		toMenu();
		Vector texts = smallTexts();
		assertTrue(texts.toString(), texts.contains(String.valueOf(length - 1)));
		assertTrue(texts.toString(), texts.contains("#" + best));
	}

	// Job 12
	@Test
	public void hiddenDuringPlayItPausesAndTheMusicFollowsTheSoundSetting() throws Exception {
		play();
		parkRivals();
		final Vector calls = new Vector();
		// Stands in for the music player and logs every call; on starts from the sound setting at
		// the time it is made.
		ScreenCanvas.musicPlayer = new ResourceLoader(2) {
			boolean on = GameState.soundEnabled;

			public void play(int soundId, int loopCount) {
				calls.addElement((on ? "play " : "muted ") + soundId);
			}

			public void stop() {
				calls.addElement("stop");
			}

			public void setMusicEnabled(boolean enabled) {
				on = enabled;
			}
		};
		h.pause();
		// 22 is mode 2, sub-mode 2: the pause menu.
		assertEquals(22, state());
		assertEquals("stop", calls.lastElement());
		h.resume();
		// Back from hiding, the pause menu plays the menu music.
		assertEquals("play " + SoundId.MENU, calls.lastElement());
		await(2, 2);
		h.tap(RIGHT_SOFT);
		await(2, 0);
		assertEquals("play " + SoundId.GAME, calls.lastElement());
		steer(LEFT, target(), -1);   // the round goes on: the snake moves and takes keys

		// Sound off in the pause menu's settings: hidden and back, nothing plays.
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(FIRE);
		await(2, 3);
		// The third entry of the settings switches sound.
		h.tap(DOWN);
		h.tap(DOWN);
		h.tap(FIRE);
		assertFalse(GameState.soundEnabled);
		h.tap(RIGHT_SOFT);
		await(2, 2);
		h.tap(RIGHT_SOFT);
		await(2, 0);
		calls.removeAllElements();
		h.pause();
		assertEquals(22, state());
		h.resume();
		await(2, 2);
		// Hiding stops the music first.
		assertEquals("stop", calls.firstElement());
		for (int k = 0; k < calls.size(); k++) {
			assertEquals(calls.toString(), "stop", calls.elementAt(k));   // nothing plays
		}
		h.tap(RIGHT_SOFT);
		await(2, 0);
		assertEquals("muted " + SoundId.GAME, calls.lastElement());   // the loader plays nothing while music is off
	}

	// ---- driving the game ----

	void toPrompt() throws Exception {
		await(0, 2);
		h.tap(FIRE);
		await(0, 3);
		h.tap(FIRE);
		await(0, 4);
	}

	/** Through the splash (cut short), the language choice (English) and the sound prompt (on) to the main menu. */
	void toMenu() throws Exception {
		toPrompt();
		assertEquals("en", BackdropImages.language);
		h.tap(LEFT_SOFT);
		await(1, 0);
		assertTrue(GameState.soundEnabled);
		assertTrue(savedSound());
	}

	void play() throws Exception {
		toMenu();
		h.tap(FIRE);
		await(2, 0);
	}

	/** Holds a key until cond holds. */
	void hold(int key, BooleanSupplier cond) throws Exception {
		h.press(key);
		boolean held = MidletHarness.waitFor(cond, 5000);
		h.release(key);
		h.sync();
		assertTrue("holding key " + key, held);
	}

	/** Holds a steering key until the target point on the screen border has moved, then waits a frame. */
	void turn(int key) throws Exception {
		final int x = i("targetX"), y = i("targetY");
		h.press(key);
		boolean moved = MidletHarness.waitFor(() -> i("targetX") != x || i("targetY") != y, 2000);
		h.release(key);
		h.sync();
		assertTrue("key " + key + " did not steer", moved);
		// 120 ms lets the snake turn towards the new target before its heading is read.
		Thread.sleep(120);
	}

	/**
	 * Holds a steering key until the target point on the border moves, and checks that it moved the
	 * given way round (-1 anticlockwise, a left turn, on a screen whose y runs down) and that the snake
	 * then heads for it.
	 */
	int[] steer(int key, int[] from, int sense) throws Exception {
		turn(key);
		int[] to = target();
		// With y running down, a negative cross product is an anticlockwise turn: from (10, 0) to
		// (10, -1) gives 10 * -1 - 0 * 10 = -10, a left turn towards the top of the screen.
		assertEquals("key " + key, sense, Integer.signum(cross(from, to)));
		int[] way = heading();
		// The angle difference is folded into 0 to pi before the check; 0.45 rad allows about 26
		// degrees between heading and target.
		double off = Math.abs(Math.atan2(way[1], way[0]) - Math.atan2(to[1], to[0]));
		assertTrue("heads " + way[0] + "," + way[1] + " for " + to[0] + "," + to[1], Math.min(off, 2 * Math.PI - off) < 0.45);
		return to;
	}

	/** The player's target point on the screen border, from the screen's centre, where its head is. */
	int[] target() {
		return new int[] {i("targetX") - i("screenCenterX"), i("targetY") - i("screenCenterY")};
	}

	/** The way the snake heads: the screen scrolls the other way. */
	int[] heading() throws Exception {
		final int[] d = new int[2];
		frozen(() -> {
			d[0] = -i("scrollDeltaX");
			d[1] = -i("scrollDeltaY");
		});
		return d;
	}

	/**
	 * The player's place among 20 by the rule: one up for each of the 15 bots (31, 62, ... 465 long)
	 * and each rival in the field that is shorter; here the rivals are all longer.
	 */
	int place() {
		int[] rivals = (int[]) get("rivalLengths");
		for (int k = 0; k < 4; k++) {
			assertTrue(rivals[k] > i("playerLength"));
		}
		// Lengths 1 to 31 give place 20, and each further 31 is one place up, capped at 15 places:
		// 32 gives 19, 63 gives 18, and 466 or more gives 5.
		return 20 - Math.min(15, (i("playerLength") - 1) / 31);
	}

	static int cross(int[] a, int[] b) {
		return a[0] * b[1] - a[1] * b[0];
	}

	/** Puts a food under the player's head; returns its type once eaten. */
	int eatFood() throws Exception {
		final int[] food = new int[3];
		frozen(() -> {
			food[0] = visibleFood();
			food[1] = ((int[]) get("foodType"))[food[0]];
			food[2] = i("playerLength");
			centreOn((Rect[]) get("foodBounds"), food[0], ((Rect[]) get("segments"))[0]);
		});
		assertTrue(MidletHarness.waitFor(() -> i("playerLength") >= food[2] + food[1], 2000));
		afterTheTick();
		return food[1];
	}

	/** Puts the grow pickup under the player's head and waits for it to be eaten. */
	void eatPickup() throws Exception {
		final int score = i("playerLength");
		frozen(() -> {
			// A one-element array lets centreOn move the single pickup box.
			centreOn(new Rect[] {(Rect) get("pickupBox")}, 0, ((Rect[]) get("segments"))[0]);
			set("growRequested", true);
			set("growDone", false);
		});
		// At least: a food lying under the head can be eaten on the same tick.
		assertTrue(MidletHarness.waitFor(() -> i("playerLength") >= score + 20, 2000));
		afterTheTick();
	}

	/** Waits out the tick under way, so the place it counts after a hit is counted too. */
	void afterTheTick() throws Exception {
		final int time = i("playTime");
		// playTime changes each tick, so its change marks one tick done.
		assertTrue(MidletHarness.waitFor(() -> i("playTime") != time, 2000));
	}

	/** A rival not waiting to come back: one can land on another's body as it appears and die at once. */
	int rivalInTheField() {
		for (int k = 0; k < 4; k++) {
			if (!((boolean[]) get("rivalDead"))[k]) {
				return k;
			}
		}
		throw new AssertionError("no rival in the field");
	}

	/** Stacks a rival's whole body on the player's head. */
	void dieOnARival() throws Exception {
		final int k = rivalInTheField();
		frozen(() -> {
			Rect head = ((Rect[]) get("segments"))[1];
			for (int r = 0; r < ((int[]) get("rivalLengths"))[k]; r++) {
				centreOn(((Rect[][]) get("rivalSegments"))[k], r, head);
			}
		});
		assertTrue(MidletHarness.waitFor(() -> b("playerDead"), 2000));
	}

	/**
	 * Moves each rival 5000 pixels off, each another way, so the player cannot run into one by chance
	 * and they do not meet on their way back.
	 */
	void parkRivals() throws Exception {
		frozen(() -> {
			for (int k = 0; k < 4; k++) {
				for (int r = 0; r < ((int[]) get("rivalLengths"))[k]; r++) {
					// Rival 0 goes right, 1 left, 2 down and 3 up, each 5000 pixels.
					rival(k, r).x += k == 0 ? 5000 : k == 1 ? -5000 : 0;
					rival(k, r).y += k == 2 ? 5000 : k == 3 ? -5000 : 0;
				}
			}
		});
	}

	/**
	 * Sets the player's target on its head, so it stands still and eats only what the test puts
	 * under it; returns the target and move it had.
	 */
	int[] standStill() throws Exception {
		final int[] way = new int[4];
		frozen(() -> {
			String[] names = {"targetX", "targetY", "moveX", "moveY"};
			for (int k = 0; k < 4; k++) {
				way[k] = i(names[k]);
			}
			set("targetX", i("screenCenterX"));
			set("targetY", i("screenCenterY"));
			set("moveX", 0);
			set("moveY", 0);
		});
		return way;
	}

	void moveOn(final int[] way) throws Exception {
		frozen(() -> {
			set("targetX", way[0]);
			set("targetY", way[1]);
			set("moveX", way[2]);
			set("moveY", way[3]);
		});
		Thread.sleep(120);   // a few frames on the way
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs s while the game's tick does nothing (the Snake's own busy flag is set). */
	void frozen(Step s) throws Exception {
		set("busy", true);
		// The pause lets a tick that already got past the busy flag finish before s reads or moves
		// anything.
		Thread.sleep(100);
		try {
			s.run();
		} finally {
			set("busy", false);
		}
	}

	/** A food item out in the field, of the highest type there is. */
	int visibleFood() {
		boolean[] visible = (boolean[]) get("foodVisible");
		boolean[] eaten = (boolean[]) get("foodEaten");
		int[] types = (int[]) get("foodType");
		int food = -1;
		for (int k = 0; k < 350; k++) {
			// Ties keep the first slot found.
			if (visible[k] && !eaten[k] && (food < 0 || types[k] > types[food])) {
				food = k;
			}
		}
		assertTrue("no food out", food >= 0);
		return food;
	}

	static void centreOn(Rect[] rects, int k, Rect target) {
		// Centres rects[k] on target: a width of 10 puts x 5 left of the target's centre.
		rects[k].x = target.centerX() - (rects[k].width >> 1);
		rects[k].y = target.centerY() - (rects[k].height >> 1);
	}

	Rect rival(int k, int row) {
		return ((Rect[][]) get("rivalSegments"))[k][row];
	}

	int distanceToCentre(Rect r) {
		return Math.abs(r.centerX() - i("screenCenterX")) + Math.abs(r.centerY() - i("screenCenterY"));
	}

	/** The texts the small font draws (the HUD's and the records' values) in a frame painted now. */
	Vector smallTexts() throws Exception {
		final Vector texts = new Vector();
		// Records each text the small font draws, and still draws it.
		final BitmapFont font = new BitmapFont(Image.createImage("/screen/font1.png")) {
			public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
				texts.addElement(new String(text));
				super.drawText(g, text, x, y, anchor);
			}
		};
		set("smallFont", font);
		final Image frame = Image.createImage(176, 220);
		h.runOnEventThread(() -> {
			texts.removeAllElements();
			ScreenMidlet.canvas.paint(frame.getGraphics());
		});
		return texts;
	}

	// ---- reading the game ----

	boolean savedSound() throws Exception {
		return record().readBoolean();
	}

	int[] savedRecords() throws Exception {
		DataInputStream in = record();
		in.readBoolean();
		return new int[] {in.readInt(), in.readInt()};
	}

	DataInputStream record() throws Exception {
		// false means the store is not created; opening fails if no round or setting has saved it
		// yet.
		RecordStore store = RecordStore.openRecordStore("ScreenMidlet", false);
		byte[] bytes = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	int state() {
		// Mode 2, sub-mode 5 reads as 25.
		return i("mode") * 10 + i("subMode");
	}

	/** Waits until the game is in (mode, subMode), its transition over and its entries revealed. */
	void await(int mode, int subMode) throws Exception {
		// Entries count as revealed when revealStep has reached revealEnd.
		assertTrue("state " + mode + "," + subMode + " but was " + state(), MidletHarness.waitFor(() -> state() == mode * 10 + subMode
				&& !b("transitionActive") && i("revealStep") == i("revealEnd"), 10000));
	}

	/** The game screen, the first on the canvas's screen stack. */
	Object snake() {
		try {
			Vector screens = ScreenMidlet.canvas == null ? null : (Vector) field(ScreenCanvas.class, "screens").get(ScreenMidlet.canvas);
			return screens == null || screens.isEmpty() ? null : screens.elementAt(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object get(String name) {
		try {
			Object s = snake();
			// No canvas or no screen yet gives null, which i reads as -1 and b as false.
			return s == null ? null : field(s.getClass(), name).get(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int i(String name) {
		Object v = get(name);
		return v == null ? -1 : ((Integer) v).intValue();
	}

	boolean b(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	void set(String name, Object value) throws Exception {
		field(snake().getClass(), name).set(snake(), value);
	}
}
