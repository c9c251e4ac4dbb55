package game;

import javax.microedition.lcdui.Graphics;

/**
 * Manages the game's viewport, including centering on a game element, scrolling of the viewport and
 * double buffering support.
 */
public final class MapView {
    //double buffer stuff

	
	public static int rowOffset;

	public static int colOffset;


	/** Minimum view position */
	private static int minClipX, minClipY;
		/** Map dimensions in pixels */
	private static int mapWidthPx, mapHeightPx;
	
	public static int drawnTileX,drawnTileY;

	/** Current viewport X position (in pixels) */
	public static int viewX, viewY;
	
	/** Viewport dimensions */
	public static int viewWidth, viewHeight;

	/** Half of the viewport dimensions, used for centering */
	private static int halfWidth, halfHeight;

	/** Anchor position within the viewport (its center) */
	private static int anchorX, lockX;
	private static int lockY, anchorY;
	
	public int rowIndex;
	public int colIndex;

	public static int prevRowOffset;
	public  int prevColOffset;

	/**
	 * Paints the viewport: background tiles first, then game sprites sorted by depth.
	 */
	public final void paint(Graphics graphics, int offsetX, int offsetY) {
		// The clip covers only the map area, so the background's wrapped copies and any sprite
		// drawn off the map edge are cut at its border.
		graphics.setClip(GameCanvas.mapOffsetX, GameCanvas.mapOffsetY, GameCanvas.viewW, GameCanvas.viewH);
		paintBackground(graphics,offsetX + GameCanvas.mapOffsetX, offsetY + GameCanvas.mapOffsetY);
		// Draw the logo image at the player's position
		if (GameCanvas.player.active && GameCanvas.player.visible) {
			graphics.drawImage(GameCanvas.logoImg, GameCanvas.player.getX() - getScreenX(), GameCanvas.player.getYAnchor() - getScreenY(), 3);
		}
		for (int i = 0; i < GameCanvas.npcList.length; i++) {
			if (GameCanvas.npcList[i].visible && GameCanvas.npcList[i].active) {
				graphics.drawImage(GameCanvas.logoImg, GameCanvas.npcList[i].getX() - getScreenX(), GameCanvas.npcList[i].getYAnchor() - getScreenY(), 3);
			}
		}
		// The sprites get the same screen offset as the logo images, so each sits on its logo.
		int scrollX = getScreenX();
		int scrollY = getScreenY();
		paintSprites(graphics, scrollX, scrollY);
	}

	/** Renders all visible sprites sorted by Y-position (painter's algorithm) */
	private static void paintSprites(Graphics graphics, int scrollX, int scrollY) {
		// The list is copied into an array so sorting does not reorder the shared visibleObjects
		// vector.
		Sprite[] sprites = new Sprite[GameCanvas.visibleObjects.size()];

		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = (Sprite)GameCanvas.visibleObjects.elementAt(i);
		}

		// Sort by Y-anchor for correct depth ordering (farther objects drawn first)
		for (int pass = 1; pass < sprites.length; pass++) {
			for (int j = 0; j < sprites.length - pass; j++) {
				if (sprites[j].getYAnchor() > sprites[j + 1].getYAnchor()) {
					Sprite swap = sprites[j];
					sprites[j] = sprites[j + 1];
					sprites[j + 1] = swap;
				}
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].paint(graphics, GameCanvas.gameTime, scrollX, scrollY);
		}
	}

	/** Centers the viewport on the player and redraws all background tiles */
	public static final void recentre() {
		setViewport(
				GameCanvas.player.getX(),
				GameCanvas.player.getYAnchor(),
				GameCanvas.viewW,
				GameCanvas.viewH
		);

		redrawAll();
	}

	public static final long getTime() {
		return GameCanvas.gameTime;
	}

	/**
	 * Updates the player and all visible objects
	 */
	public static void update() {
		GameCanvas.player.tick(GameCanvas.gameTime);

		if(GameCanvas.visibleObjects != null) {
			for (int i = 0; i < GameCanvas.visibleObjects.size(); i++) {
				((Sprite)GameCanvas.visibleObjects.elementAt(i)).update();
			}
		}
	}

	/**
	 * Sets the viewport to a specific size and centers it on the given position
	 */
	public static final void setViewport(int x, int y, int width, int height) {
		viewWidth  = width;
		viewHeight = height;

		// Derived properties
		halfHeight = viewHeight >> 1;
		halfWidth = viewWidth >> 1;

		// Default position: centered anchor
		anchorY = halfHeight;
		anchorX = halfWidth;
		lockY   = halfHeight;
		lockX   = halfWidth;

		followTarget(x, y);
		
		drawnTileX = getTileX();
		drawnTileY = getTileY();
	}

	/**
	 * Sets map dimensions from its size in tiles and the tile size
	 */
	public static void setMapSize(int mapColumns, int mapRows, byte tileWidth, byte tileHeight) {

		minClipX = 0;
		minClipY = 0;
		// Convert tile dimensions to pixels
		mapWidthPx  = mapColumns * tileWidth;
		mapHeightPx = mapRows    * tileHeight;
	}

	/** Centers viewport on target; the anchor used depends on the player's direction */
	private static void followTarget(int x, int y) {
		// Direction 2 uses the X anchor and direction 0 uses the Y anchor; both anchor pairs are
		// set to half the view size, so each choice currently centres the target.
		clampView(
				(GameCanvas.player != null && GameCanvas.player.direction != 2 ? x - lockX : x - anchorX),
				(GameCanvas.player != null && GameCanvas.player.direction != 0 ? y - lockY : y - anchorY)
		);
	}

	/** Scrolls viewport to position the anchor point at the given screen coordinates */
	public static final void scrollTo(int anchorFromX, int anchorFromY) {
		clampView(anchorFromX - anchorX, anchorFromY - anchorY);
	}

	/** Clamps view position to map bounds */
	private static void clampView(int desiredX, int desiredY) {
		// A negative request snaps to the minimum clip position, which setMapSize sets to 0.
		viewX = (desiredX < 0  ? minClipX : desiredX);
		viewY = (desiredY < 0  ? minClipY : desiredY);

		// This runs after the lower-bound step, so a map smaller than the view ends with a
		// negative view position.
		if (desiredX + viewWidth  > mapWidthPx) {
			viewX = mapWidthPx - viewWidth;
		}

		if (desiredY + viewHeight > mapHeightPx) {
			viewY = mapHeightPx - viewHeight;
		}
	}

	/** Checks if a rectangle intersects the current viewport */
	public static final boolean intersectsView(int x, int y, int width, int height) {
		return MathUtil.rectsOverlap(x, y, width, height,
				MapView.getViewX(), MapView.getViewY(), MapView.viewWidth, MapView.viewHeight);
	}

	/** Gets current viewport X position */
	public static final int getViewX() {
		return viewX;
	}
	
	public static final  int getScreenX(){
		return viewX - GameCanvas.mapOffsetX;
	}
	public static final  int getScreenY(){
		return viewY - GameCanvas.mapOffsetY;
	}

	/** Gets current viewport Y position */
	public static final int getViewY() {
		return viewY;
	}


	/** Converts viewport X position to tile column index */
	private static int getTileX() {
		// Tiles are 32 pixels square; integer division gives the tile holding the view's top-left
		// pixel, e.g. viewX 100 gives column 3.
		return viewX / 32;
	}

	/** Converts viewport Y position to tile row index */
	private static int getTileY() {
		return viewY / 32;
	}

	public static int getOffsetX() {
		// Pixel offset inside the stored tile, e.g. viewX 100 with drawnTileX 3 gives 4.
		return getViewX() - (drawnTileX * 32 );
	}
	public static int getOffsetY() {
		return getViewY() - (drawnTileY * 32 );
	}

	/** Draws a single background tile from the map at a specific position in the off-screen buffer */
	private static final void drawTile(Graphics graphics, int bgRowIndex, int bgColIndex, int mapRowIndex, int mapColIndex) {
		// Limits drawing to the tile buffer, which is bufferCols tiles wide and bufferRows tiles high.
		graphics.setClip(0, 0, GameCanvas.bufferCols * 32, GameCanvas.bufferRows * 32);

		int dstX = bgColIndex * 32;
		int dstY = bgRowIndex * 32;
		// The map is stored row-major, width tiles per row.
		int tileRef = mapRowIndex * GameCanvas.map.width + mapColIndex;
		short tileVal = GameCanvas.map.getTileId(tileRef);
		boolean flipped = GameCanvas.map.isFlipped(tileRef);

		// A negative tile value is an empty cell, cleared to black so no pixels of the tile that
		// held this buffer cell before remain.
		if (tileVal >= 0) {
			GameCanvas.drawTileSprite(graphics, dstX, dstY, tileVal, flipped);
		} else {
			graphics.setColor(0);
			graphics.fillRect(dstX, dstY, 32, 32);
		}
	}

	/** Calculates which scroll direction is needed and stores the tile deltas in scrollDelta */
	public static int encodeScroll(byte[] scrollDelta) {
		// Bit 0x01 is left, 0x02 right, 0x04 up, 0x08 down; deltas are cut to a byte, so a jump
		// over 127 tiles wraps.
		int scrollFlags = 0;
		int newTileX = getTileX();
		int newTileY = getTileY();
		// The drawnTileX and drawnTileY fields still hold the last drawn tile position here, so the
		// difference is the number of tiles moved since then.
		scrollDelta[0] = (byte)(newTileX - drawnTileX);
		scrollDelta[1] = (byte)(newTileY - drawnTileY);

		switch (scrollDelta[0]) {
		case 0:
			break;
		default:
			scrollFlags |= scrollDelta[0] > 0 ? 0x02 : 0x01;
			break;
		}

		switch (scrollDelta[1]) {
		case 0:
			break;
		default:
			scrollFlags |= scrollDelta[1] > 0 ? 0x08 : 0x04;
			break;
		}

		// A pending reset forces the right-scroll bit once and clears the flag.
		if (GameCanvas.resetFlag) {
			scrollFlags |= 0x02;
			GameCanvas.resetFlag = false;
		}
		return scrollFlags;
	}

	/** Redraws the entire off-screen buffer with all tiles around the current view position */
	public static final void redrawAll() {
		int bgRow, bgCol, tileX, tileY;

		MapView.colOffset = 0;
		MapView.rowOffset = 0;
		tileY = getTileY();
		tileX = getTileX();

		// Draw all nearby tiles into the off-screen buffer
		for (bgRow = 0, tileX = getTileX(); bgRow < GameCanvas.bufferRows; bgRow++, tileY++) {
			for (bgCol = 0, tileX = getTileX(); bgCol < GameCanvas.bufferCols; bgCol++, tileX++) {
				drawTile(GameCanvas.offscreenGfx,bgRow, bgCol, tileY, tileX);
			}
		}
	}

	/** Scrolls the off-screen buffer horizontally/vertically to match viewport movement */
	public final void scroll(byte[] scrollDelta) {
		// rowOffset is the buffer row holding the view's top map row; it wraps within 0 to
		// bufferRows - 1, e.g. offset 1 moved by -2 with 8 rows gives 7.
		if (scrollDelta[1] != 0) {
			if (scrollDelta[1] > 0) {
				rowIndex = (MapView.rowOffset + scrollDelta[1]) % GameCanvas.bufferRows;
			} else {
				rowIndex = MapView.rowOffset + scrollDelta[1];
				if (rowIndex < 0) {
					rowIndex = rowIndex + GameCanvas.bufferRows;
				}
			}
			// The old offset is kept because drawRowsBehind starts writing there, into the rows
			// that just left the top.
			prevRowOffset = MapView.rowOffset;
			MapView.rowOffset = rowIndex;

		}
		if (scrollDelta[0] != 0) {
			if (scrollDelta[0] > 0) {
				colIndex = (colOffset + scrollDelta[0]) % GameCanvas.bufferCols;
			} else {
				colIndex = colOffset + scrollDelta[0];
				if (colIndex < 0)
					colIndex = colIndex + GameCanvas.bufferCols;
			}
			prevColOffset = colOffset;
			MapView.colOffset = colIndex;
		}
		// Offsets are updated before drawing because the draw methods read rowOffset, colOffset,
		// rowIndex and colIndex.
		if (scrollDelta[1] != 0) {
			if (scrollDelta[1] > 0) {
				drawRowsBehind(scrollDelta[1]);
			} else {
				drawRowsAhead(scrollDelta[1]);
			} 
			// The stored tile position advances only after the new strip is drawn, so the next
			// encodeScroll measures from this point.
			drawnTileY = getTileY();
		}
		if (scrollDelta[0] != 0) {
			if (scrollDelta[0] > 0) {
				drawColumnsBehind(scrollDelta[0]);
			} else {
				drawColumnsAhead(scrollDelta[0]);
			}
			drawnTileX = getTileX();
		}
	}

	/** Draws the new left columns when scrolling left */
	private final void drawColumnsAhead(byte number) {
		int mapRowStart = getTileY();
		int bgColIndex = colIndex;
		int tileX = getTileX();
		for (int column = 0; column < Math.abs(number); column++, tileX++) {
			for (int bgRowIndex = 0, rY = (MapView.rowOffset), tileY = mapRowStart; bgRowIndex < GameCanvas.bufferRows; bgRowIndex++, tileY++, rY = (rY + 1) % GameCanvas.bufferRows) {
				drawTile(GameCanvas.offscreenGfx, rY, bgColIndex, tileY, tileX);
			}

			bgColIndex = (bgColIndex + 1) % GameCanvas.bufferCols;
		}
	}

	/** Draws the new right columns when scrolling right */
	private final void drawColumnsBehind(byte number) {
		int mapRowStart = getTileY();
		int tileX = getTileX();
		// One past the last visible map column; subtracting the step gives the first newly exposed
		// column.
		int mapColEnd = tileX + GameCanvas.bufferCols;
		int screenColIndex;
		int colIndexStart = prevColOffset;
		int mapColIndex;
		int column;
		for (screenColIndex = colIndexStart, column = 0, mapColIndex = (mapColEnd - number); column < number; column++, mapColIndex++) {
			for (int row = 0, screenRowIndex = (rowOffset), mapRowIndex = mapRowStart; row < GameCanvas.bufferRows; row++, mapRowIndex++, screenRowIndex = (screenRowIndex + 1) % GameCanvas.bufferRows) {
				drawTile(GameCanvas.offscreenGfx, screenRowIndex, screenColIndex, mapRowIndex, mapColIndex);
			}
			screenColIndex = (screenColIndex + 1) % GameCanvas.bufferCols;
		}
	}

	/** Draws the new top rows when scrolling up */
	private final void drawRowsAhead(byte number) {
		int mapColStart = getTileX();
		int screenRowIndex = rowIndex;
		for (int row = 0, tileY = getTileY(); row < Math.abs(number); row++, tileY++) {
			for (int tileX = mapColStart, screenColIndex = MapView.colOffset, bgX = 0; bgX < GameCanvas.bufferCols; bgX++, tileX++) {
				drawTile(GameCanvas.offscreenGfx, screenRowIndex, screenColIndex,tileY, tileX);
				screenColIndex = (screenColIndex + 1) % GameCanvas.bufferCols;
			}
			screenRowIndex = (screenRowIndex + 1) % GameCanvas.bufferRows;
		}
	}

	/** Draws the new bottom rows when scrolling down */
	private static final void drawRowsBehind(byte number) {
		int bgRowIndex;
		// One past the last buffered map row; subtracting the step gives the first new row.
		int mapRowEnd = getTileY() + GameCanvas.bufferRows;
		int mapColStart = getTileX();
		bgRowIndex = prevRowOffset;
		int mapRowStart = mapRowEnd - number;
		for (int mapRowIndex = mapRowStart, bgRowCount = 0; bgRowCount < number; bgRowCount++, mapRowIndex++) {
			for (int mapColIndex = mapColStart, screenColIndex = colOffset, bgX = 0; bgX < GameCanvas.bufferCols; bgX++, mapColIndex++) {
				drawTile(GameCanvas.offscreenGfx, bgRowIndex, screenColIndex, mapRowIndex, mapColIndex);
				screenColIndex = (screenColIndex + 1) % GameCanvas.bufferCols;
			}
			bgRowIndex = (bgRowIndex + 1) % GameCanvas.bufferRows;
		}
	}

	/** Paints the off-screen buffer four times, offset so that its
	 *  wrapped-around parts line up on screen. */
	private static void paintBackground(Graphics graphics, int offsetX, int offsetY) {
		// The buffer is a ring: colOffset and rowOffset mark where the view's top-left tile sits,
		// so four copies shifted by these widths put its pieces back in map order.
		int cw2 = (GameCanvas.bufferCols - MapView.colOffset) * 32;
		int ch1 = MapView.rowOffset * 32;
		int cw1 = MapView.colOffset * 32;
		int ch2 = (GameCanvas.bufferRows - MapView.rowOffset) * 32;

		graphics.drawImage(GameCanvas.offscreenImg, offsetX - cw1, offsetY - ch1, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(GameCanvas.offscreenImg, offsetX + cw2, offsetY - ch1, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(GameCanvas.offscreenImg, offsetX - cw1, offsetY + ch2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(GameCanvas.offscreenImg, offsetX + cw2, offsetY + ch2, Graphics.TOP | Graphics.LEFT);
	}

	/** Converts a pixel Y coordinate to a tile row index, clamped to map bounds */
	private static int clampRow(int y) {
		// Division truncates toward zero, so y from -31 to -1 already gives row 0 before the
		// clamp.
		int tileRow = y / 32;
		if (tileRow < 0) {
			tileRow = 0;
		}

		if (tileRow >= GameCanvas.map.height) {
			tileRow = GameCanvas.map.height - 1;
		}

		return tileRow;
	}

	/** Converts a pixel X coordinate to a tile column index, clamped to map bounds */
	public static final int toTileColumn(int x) {
		// Unlike clampRow, a negative column returns at once instead of being stored and returned.
		int tileCol = x / 32;
		if (tileCol < 0) {
			return 0;
		}

		if (tileCol >= GameCanvas.map.width) {
			tileCol = GameCanvas.map.width - 1;
		}

		return tileCol;
	}

	/** Returns 2 for a solid tile, 1 for a passable one, 0 when GameCanvas.tileSpr is not set */
	public static final byte getTileFlag(int x, int y) {
		if (GameCanvas.tileSpr != null) {
			int baseRow   = clampRow(y);
			int baseCol  = toTileColumn(x);
			int index = baseRow * GameCanvas.map.width + baseCol;
			boolean blocked = GameCanvas.map.isBlocked(index);
			if (blocked)
			{
				return 2;
			}
			return 1;
		}
		return 0;
	}
	
	public static boolean isBlocked(int x, int y) {
		
		// Points outside the map's pixel size count as blocked; a point exactly on the far edge
		// passes here and is clamped to the last tile.
		if(x < 0 || y < 0 || x > GameCanvas.mapPixelW || y > GameCanvas.mapPixelH) return true;
		
		byte tileFlag = getTileFlag(x, y);
		if (tileFlag == 2)
			return true;
		return false;
	}


}
