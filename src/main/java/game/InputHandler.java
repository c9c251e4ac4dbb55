/*
 * Turns device key codes into a queue of key events and, while multi-tap is active, into text
 * typed by repeated digit presses. The constructor splits a '^'-separated string into ten
 * per-digit character lists and sets up a ring buffer kept in the parallel arrays eventTypes and
 * keyChars. pressKey and releaseKey add events of type 0 and 1, nextKey removes them in order, and
 * every public method locks on the handler. While multiTapActive is true, digit presses edit text
 * through cycleChar instead of being queued.
 */
package game;

import z.grease.Mid;

public final class InputHandler {
	public boolean enabled = true;
	public boolean multiTapEnabled = true;
	public boolean hasKey = false;
	private char[][] keyTable;
	public StringBuffer text;
	private boolean multiTapActive = false;
	private int maxLength = 0;
	private int keyIndex = 0;
	/**
	 * lastDigit and lastKeyTime hold the previous multi-tap digit and its press time, so cycleChar
	 * can spot a quick repeat.
	 */
	private int lastDigit = -1;
	private long lastKeyTime;
	private short readPos;
	private short writePos;
	public byte eventType;
	private byte[] eventTypes;
	public char keyChar;
	private char[] keyChars;

	public InputHandler(String keyTables) {
		super();
		this.parseKeyTable(keyTables);
	}

	/**
	 * Only parts 0 to 9 are read, one list per keypad digit, so parts needs at least ten entries;
	 * a null part becomes an empty list, which cycleChar ignores.
	 */
	private void parseKeyTable(String keyString) {
		char[][] keyTable = new char[10][];
		String[] parts = GameCanvas.split(keyString, '^');

		for(int i = 0; i < keyTable.length; ++i) {
			String entry = parts[i];
			if(entry != null) {
				keyTable[i] = new char[entry.length()];

				for(int j = 0; j < entry.length(); ++j) {
					keyTable[i][j] = entry.charAt(j);
				}
			} else {
				keyTable[i] = new char[0];
			}
		}

		// Key events sit in a 60-slot ring buffer shared by eventTypes and keyChars.
		this.init(keyTable, 60);
		this.multiTapActive = false;
		this.keyIndex = 0;
		this.text = null;
	}

	/**
	 * Drops all unread events by moving readPos up to writePos; the array contents stay.
	 */
	public final synchronized void reset() {
		this.readPos = this.writePos;
		this.hasKey = false;
	}

	private void init(char[][] table, int capacity) {
		this.keyTable = table;
		this.readPos = this.writePos = 0;
		this.eventTypes = new byte[capacity];
		this.keyChars = new char[capacity];
		this.hasKey = false;
	}

	/**
	 * When the queue is empty it returns 8 and leaves eventType and keyChar unchanged; otherwise
	 * it copies the oldest event into those public fields and returns its char.
	 */
	public final synchronized char nextKey() {
		if(!this.hasKey) {
			return 8;
		} else {
			this.eventType = this.eventTypes[this.readPos];
			this.keyChar = this.keyChars[this.readPos];
			this.advance();
			return this.keyChar;
		}
	}

	public final synchronized void pressKey(int keyCode) {
		if(!this.enabled) return;
		if(this.multiTapActive) {
			this.handleMultiTap(keyCode);
			return;
		}

		// keypad digits, '*' and '#' map straight to their characters
		int digitIdx = digitIndex(keyCode);
		if (digitIdx != -1) {
			this.enqueue((byte)0, "0123456789*#".charAt(digitIdx));
		} else {
			char c = Mid.keyToChar(keyCode);
			this.enqueue((byte)0, c);
		}
	}

	public final synchronized void releaseKey(int keyCode) {
		// No release events are queued while multi-tap is off or already active.
		if(!this.multiTapEnabled | this.multiTapActive) return;

		int digitIdx = digitIndex(keyCode);
		if (digitIdx != -1) {
			this.enqueue((byte)1, "0123456789*#".charAt(digitIdx));
		} else {
			char c = Mid.keyToChar(keyCode);
			this.enqueue((byte)1, c);
		}
	}

	/**
	 * '*' and '#' give indices 10 and 11, past the ten-entry keyTable, so cycleChar drops them;
	 * other keys are queued as presses unless keyToChar returns 8.
	 */
	private synchronized void handleMultiTap(int keyCode) {
		int digitIdx = digitIndex(keyCode);
		if (digitIdx != -1) {
			this.cycleChar(digitIdx);
		} else {
			char c = Mid.keyToChar(keyCode);
			if (c != 8) {
				this.enqueue((byte)0, c);
			}
		}
	}

	private static int digitIndex(int keyCode) {
		switch (keyCode) {
			case '#': return 11;
			case '*': return 10;
			case '0': return 0;
			case '1': return 1;
			case '2': return 2;
			case '3': return 3;
			case '4': return 4;
			case '5': return 5;
			case '6': return 6;
			case '7': return 7;
			case '8': return 8;
			case '9': return 9;
			default: return -1;
		}
	}

	/**
	 * A press of the same digit within 1000 ms swaps the last character for the next one in that
	 * digit's list, wrapping, so "abc" pressed four times quickly gives a, b, c, a. A slow or
	 * different press starts at index 0 and, once text holds maxLength chars, first removes the
	 * char at maxLength - 1.
	 */
	private void cycleChar(int digit) {
		long now = System.currentTimeMillis();
		if (digit >= 0 && digit < this.keyTable.length && this.keyTable[digit].length > 0) {
			if (digit == this.lastDigit && this.lastKeyTime + 1000L > now && this.keyTable[digit].length > 1) {
				this.deleteLast();
				this.keyIndex = (this.keyIndex + 1) % this.keyTable[digit].length;
			} else {
				this.keyIndex = 0;
				if (this.text.length() >= this.maxLength) {
					this.text.deleteCharAt(this.maxLength - 1);
				}
			}

			this.text.append(this.keyTable[digit][this.keyIndex]);
			this.lastKeyTime = now;
			this.lastDigit = digit;
		}

	}

	private void deleteLast() {
		if(this.text.length() > 0) {
			this.text.deleteCharAt(this.text.length() - 1);
		}

	}

	private void enqueue(byte type, char ch) {
		this.eventTypes[this.writePos] = type;
		this.keyChars[this.writePos] = ch;
		this.writePos++;
		if(this.writePos == this.keyChars.length) {
			this.writePos = 0;
		}

		this.hasKey = true;
	}

	/**
	 * hasKey turns false once readPos catches up with writePos.
	 */
	private void advance() {
		this.readPos += 1;
		if(this.readPos == this.keyChars.length) {
			this.readPos = 0;
		}

		this.hasKey = this.readPos != this.writePos;
	}
}
