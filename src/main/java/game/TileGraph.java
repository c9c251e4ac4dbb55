package game;

/**
 * A block of map tiles drawn by TileObject. tiles and tileFlags hold rows * cols entries, row by
 * row: entry r * cols + c is the tile at row r, column c.
 */
public final class TileGraph {
	/**
	 * Both arrays are indexed r * cols + c, so rows does not enter the index.
	 */
	public int rows;
	public int cols;
	/** Tile ids, as in Map. */
	public short[] tiles;
	/** Mirror flag of each tile. */
	public boolean[] tileFlags;
}
