/*
 * Stores one map's tiles as parallel flat arrays of ids, blocked flags and flipped flags, indexed
 * by toIndex, plus an optional list of entry points kept in pixels.
 */
package game;

import java.util.Vector;

public final class Map {
	private boolean[] blocked;
	private boolean[] flipped;
	private Vector entries;
	private short[] tileIds;
	public byte width;
	public byte height;
	public byte tileset;

	public Map(byte width, byte height, int tileCount) {
		super();
		this.width = width;
		this.height = height;
		this.tileset = -1;
		this.tileIds = new short[tileCount];
		this.blocked = new boolean[tileCount];
		this.flipped = new boolean[tileCount];
	}

	/**
	 * With 32-pixel tiles the point is the rectangle's horizontal centre (x 2, width 3 gives 64 +
	 * 48 = 112) and its vertical centre plus 16 (y 1, height 2 gives 32 + 32 + 16 = 80).
	 */
	public final void addEntry(byte x, byte y, byte width, byte height, byte type) {
		if(this.entries == null) {
			this.entries = new Vector();
		}

		int[] entry = new int[3];
		entry[0] = (x << 5) + (width << 5 >> 1);
		entry[1] = (y << 5) + (height << 5 >> 1) + 16;
		entry[2] = type;
		this.entries.addElement(entry);
	}

	public final int[] getEntry(int index) {
		return (int[])this.entries.elementAt(index);
	}

	public final void clearEntries() {
		this.entries = null;
	}

	/**
	 * Indices past the end give -1 here, and false in the flag getters, instead of throwing;
	 * negative indices still throw.
	 */
	public final short getTileId(int index) {
		return index < this.tileIds.length ? this.tileIds[index] : -1;
	}

	public static int toIndex(int x, int y) {
		// The row length is taken from GameCanvas.map's width, whichever map this is called for.
		return GameCanvas.map.width * y + x;
	}

	public final boolean isBlocked(int index) {
		return index < this.tileIds.length ? this.blocked[index] : false;
	}

	public final void setBlocked(int index, boolean blocked) {
		this.blocked[index] = blocked;
	}

	public final boolean isFlipped(int index) {
		return index < this.tileIds.length ? this.flipped[index] : false;
	}

	public final void setTileId(int index, short tileId) {
		this.tileIds[index] = tileId;
	}

	/**
	 * Writes the same blocked array as setBlocked.
	 */
	public final void setOccupied(int index, boolean blocked) {
		this.blocked[index] = blocked;
	}

	public final void setFlipped(int index, boolean flipped) {
		this.flipped[index] = flipped;
	}
}
