package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Room 1's 2x2 block (graph 0 at tile (1,7): tiles 6 dark, 7 light) is drawn, scrolls and is depth-sorted by its bottom edge. */
public class TiledObjectTest extends StoryHarness {
    private static final int DARK = 0x553311, LIGHT = 0xcc9955, PLAYER_BODY = 0x2255ee;

    private static int px(Image img, int x, int y) {
        int[] a = new int[1];
        img.getRGB(a, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so pixels compare as 0xRRGGBB.
        return a[0] & 0xffffff;
    }

    private static Image screen() throws Exception {
        // paint is called directly, so the camera has to stop moving first or the sampled
        // positions shift.
        Thread.sleep(1200); // camera settles
        Image img = Image.createImage(240, 304);
        canvas.paint(img.getGraphics());
        return img;
    }

    /** Player (feet at 48,feetY) and block painted alone by MapView.paintSprites with no scroll. */
    private static Image depth(TileObject block, int feetY) throws Exception {
        GameCanvas.player.setX(48);
        GameCanvas.player.setY(feetY);
        Vector v = new Vector();
        v.addElement(GameCanvas.player);
        v.addElement(block);
        // With only the player and the block in the list, their draw order alone decides the
        // pixels.
        GameCanvas.visibleObjects = v;
        Image img = Image.createImage(240, 304);
        // paintSprites is private and is called by reflection with scroll (0,0), so screen and map
        // coordinates are the same.
        Method m = MapView.class.getDeclaredMethod("paintSprites", Graphics.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, img.getGraphics(), 0, 0);
        return img;
    }

    @Test
    public void blockIsDrawnScrollsAndSortsByItsBottomEdge() throws Exception {
        start();
        toMainMenu();
        newGame();
        walkUntil(LEFT, "the left of the room", () -> feetX() <= 112);
        Image img = screen();
        int vx = MapView.getScreenX(), vy = MapView.getScreenY();
        assertEquals(0, vx);
        // Tile (1,7) starts at pixel (32,224) with 32 px tiles, and +8 samples inside it, while
        // the tiles at x 64 and y 256 are the light ones.
        assertEquals(DARK, px(img, 32 + 8 - vx, 224 + 8 - vy));
        assertEquals(LIGHT, px(img, 64 + 8 - vx, 224 + 8 - vy));
        assertEquals(LIGHT, px(img, 32 + 8 - vx, 256 + 8 - vy));

        walkUntil(RIGHT, "the view scrolls", () -> MapView.viewX >= 16);
        img = screen();
        int vx2 = MapView.getScreenX();
        assertTrue(vx2 >= 16);
        assertEquals("scrolled with the map", DARK, px(img, 32 + 2 - vx2, 224 + 8 - vy));
        assertEquals(LIGHT, px(img, 64 + 2 - vx2, 224 + 8 - vy));

        press(RIGHT_SOFT); // the pause menu stops the world's own sprite collection
        waitForState(8, 8);
        TileObject block = GameCanvas.tiledObjects[0];
        // 288 is tile row 7 at y 224 plus the block's two 32 px rows.
        assertEquals("bottom edge", 288, block.getYAnchor());
        // Feet at 270, above the block's bottom edge 288: the block covers the player's body.
        assertEquals("player behind", DARK, px(depth(block, 270), 48, 250));
        // Feet at 300, below it: the player's body covers the block.
        assertEquals("player in front", PLAYER_BODY, px(depth(block, 300), 48, 280));
    }
}
