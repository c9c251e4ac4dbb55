/*
 * A map object placed on a 32-pixel grid and drawn as a block of tiles. The block comes from the
 * shared tile graph chosen by graphIndex, which also gives the size used for width, height and
 * anchor.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Map object drawn from a block of tiles.
 */
public final class TileObject extends Sprite {
    public byte graphIndex;

    public TileObject(byte tileX, byte tileY, byte type) {
        this.tileCol = tileX;
        this.tileRow = tileY;
        super.tag = type;
        visible = true;
        updatePosition();
    }

    private void updatePosition() {
        x = tileCol * 32;
        y = tileRow * 32;
    }

    public final void paint(Graphics g, long time, int offsetX, int offsetY) {
        g.setClip(0, 0, 240, 304);

        // The tile counter walks the graph's arrays row by row, so the tile at row r and column c
        // is read at index r*cols+c.
        short tile = 0;
        TileGraph graph = GameCanvas.tileGraphs[graphIndex];

        for (short yTile = 0; yTile < graph.rows; yTile++) {
            for (short xTile = 0; xTile < graph.cols; xTile++) {
                GameCanvas.drawTileSprite(g,
                    (x + (xTile * 32)) - offsetX,
                    (y + (yTile * 32)) - offsetY, graph.tiles[tile],
                    graph.tileFlags[tile]);

                tile++;
            }
        }
    }

    public final int getWidth() {
        return GameCanvas.tileGraphs[graphIndex].cols * 32;
    }

    public final int getHeight() {
        return GameCanvas.tileGraphs[graphIndex].rows * 32;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * The anchor is the bottom edge, for example y 64 plus 2 rows gives 128.
     */
    public final int getYAnchor() {
        return y + (GameCanvas.tileGraphs[graphIndex].rows * 32);
    }
}
