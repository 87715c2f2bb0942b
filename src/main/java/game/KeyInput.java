package game;

import javax.microedition.lcdui.Canvas;

/**
 *	Helper class for handling important keypress presses/releases. This class maintains which keys are currently being held and provides functionality for querying the current 'action' of any given key code.
 *
 */
public class KeyInput {
	/**
	 * Must be set before any key handling; isActionPressed calls getGameAction on it for non-soft
	 * keys.
	 */
	public static Canvas canvas;

	/**
	 * Only two keys can be held at a time; pushing a third goes through Slots.push, whose overflow
	 * rule lives in Slots.
	 */
	private static final int HELD_SLOTS = 2;
	private static final int ACTION_SLOTS = 4;

	public static final int ACTION_NONE = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_DOWN = 2;
	public static final int ACTION_LEFT = 3;
	public static final int ACTION_RIGHT = 4;
	public static final int ACTION_FIRE = 5;

	private static int[] actionStates = new int[ACTION_SLOTS];

	public static final int NO_KEY = -9999; //also known as an invalid key
	public static final int KEY_0 = Canvas.KEY_NUM0;
	public static final int KEY_1 = Canvas.KEY_NUM1;
	public static final int KEY_2 = Canvas.KEY_NUM2;
	public static final int KEY_3 = Canvas.KEY_NUM3;
	public static final int KEY_4 = Canvas.KEY_NUM4;
	public static final int KEY_5 = Canvas.KEY_NUM5;
	public static final int KEY_6 = Canvas.KEY_NUM6;
	public static final int KEY_7 = Canvas.KEY_NUM7;
	public static final int KEY_8 = Canvas.KEY_NUM8;
	public static final int KEY_9 = Canvas.KEY_NUM9;
	public static final int KEY_STAR = Canvas.KEY_STAR;

	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int KEY_SOFT_3 = -8;
	/**
	 * NO_KEY, KEY_UNSET and KEY_INVALID all share -9999, so they cannot be told apart.
	 */
	public static final int KEY_UNSET = -9999;
	public static final int KEY_INVALID = -9999;

	private static int[] heldKeys = new int[HELD_SLOTS];//Our array of "Registers" for holding keys



	/**
	 *	Clears the history of all of our held key events.
	 */
	public static void clearStates() {
		Slots.clear(heldKeys);
		Slots.clear(actionStates);
	}


	/**
	 * 
	 * @param keyCode the code of the value of the key that was pressed
	 */
	public static void onKeyPressed(int keyCode) {
		//Stores the actual keycode in one of our held memory slots
		addHeldKey(keyCode);
		//Updates what actions are active in relation to active keys
		updateActions(keyCode);
	}

	public static void onKeyReleased(int keyCode) {
		removeHeldKey(keyCode);
		refreshActions();
	}

	public static boolean isKeyHeld(int key) {
		return Slots.contains(heldKeys, key);
	}

	public static boolean isActionActive(int action) {
		return Slots.contains(actionStates, action);
	}

	/**
	 * Checks whether a key code is the left soft key, ignoring its sign
	 */
	public static boolean isLeftSoftKey(int keyCode) {
		// Comparing absolute values treats both 6 and -6 as the left soft key, matching devices
		// that report soft keys with either sign.
		return Math.abs(keyCode) == Math.abs(SOFT_LEFT);
	}

	/**
	 * @see isLeftSoftKey
	 */
	public static boolean isRightSoftKey(int keyCode) {
		return Math.abs(keyCode) == Math.abs(SOFT_RIGHT);
	}


	/**
	 *	Checks to see whether a keycode is registed as a given action.
	 *
	 * @param action the action (see the constants ACTION_*, such as ACTION_UP)
	 * @param keyCode the keyCode of the key you wish to check
	 * @return True if the keycode is registed as that action, otherwise false.
	 */
	public static boolean isActionPressed(int action, int keyCode) {
		int gameAction = KEY_INVALID;
		// Soft keys skip getGameAction so they never map to a direction or fire.
		if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
			try {
				gameAction = canvas.getGameAction(keyCode);
			}
			catch (Exception keycodeNotRegistedException) {
				// Codes the canvas does not recognise fall back to KEY_INVALID, so only the
				// numeric-keypad checks below can match.
				gameAction = KEY_INVALID;
			}
		}
		switch (action) {
			case ACTION_UP:
				// Keypad digits 2, 8, 4, 6 and 5 act as up, down, left, right and fire in addition
				// to the device's own game keys.
				return (keyCode == KEY_2 || gameAction == Canvas.UP);
			case ACTION_DOWN:
				return (keyCode == KEY_8 || gameAction == Canvas.DOWN);
			case ACTION_LEFT:
				return (keyCode == KEY_4 || gameAction == Canvas.LEFT);
			case ACTION_RIGHT:
				return (keyCode == KEY_6|| gameAction == Canvas.RIGHT);
			case ACTION_FIRE:
				return (keyCode == KEY_5 || gameAction == Canvas.FIRE);
			default:
				return false;
		}
	}


	private static void addHeldKey(int keyCode) {
		Slots.push(heldKeys, keyCode); // add key
	}


	private static void removeHeldKey(int keyCode) {
		Slots.remove(heldKeys, keyCode); // remove key
	}


	private static void updateActions(int keyCode) {
		if (isActionPressed(ACTION_UP, keyCode)) {
			Slots.add(actionStates, ACTION_UP);
		}
		if (isActionPressed(ACTION_DOWN, keyCode)) {
			Slots.add(actionStates, ACTION_DOWN);
		}
		if (isActionPressed(ACTION_LEFT, keyCode)) {
			Slots.add(actionStates, ACTION_LEFT);
		}
		if (isActionPressed(ACTION_RIGHT, keyCode)) {
			Slots.add(actionStates, ACTION_RIGHT);
		}
		if (isActionPressed(ACTION_FIRE, keyCode)) {
			Slots.add(actionStates, ACTION_FIRE);
		}
	}


	private static void refreshActions() {
		// Actions are rebuilt from the keys still held, so releasing one key keeps actions from
		// any other key that is still down.
		Slots.clear(actionStates); // Clear our actions
		for (int i = 0; i < heldKeys.length; i++) {
			//skip empty slots
			if (heldKeys[i] != Slots.FREE) {
				updateActions(heldKeys[i]);
			}
		}
	}

}
