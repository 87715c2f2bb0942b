package game;

/**
 * Fixed int arrays used as sets of slots. A slot holding FREE is empty.
 */
public class Slots {
	/**
	 * A stored value must never equal FREE, or it reads as an empty slot.
	 */
	public static final int FREE = -9999999;

	public static void clear(int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = FREE;
		}
	}

	/**
	 * Puts the value in the first free slot. When every slot is taken, the oldest value (slot 0)
	 * is dropped and the others move down one.
	 */
	public static void push(int[] slots, int value) {
		if (add(slots, value)) {
			return;
		}
		// With every slot full, the order is kept: {a, b, c} with push d gives {b, c, d}.
		System.arraycopy(slots, 1, slots, 0, slots.length - 1);
		slots[slots.length - 1] = value;
	}

	/**
	 * Puts the value in the first free slot, unless a slot already holds it.
	 *
	 * @return false when no slot is free
	 */
	public static boolean add(int[] slots, int value) {
		// A value already held counts as added, so push never shifts for a duplicate.
		if (contains(slots, value)) {
			return true;
		}
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == FREE) {
				slots[i] = value;
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees every slot holding the value.
	 */
	public static void remove(int[] slots, int value) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == value) {
				slots[i] = FREE;
			}
		}
	}

	public static boolean contains(int[] slots, int value) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static int count(int[] slots) {
		int n = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != FREE) {
				n++;
			}
		}
		return n;
	}
}
