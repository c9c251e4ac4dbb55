package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkingTest extends StoryHarness {
    @Test
    public void wallsAndTheNpcBlockAndTheCameraFollowsThePlayer() throws Exception {
        start();
        toMainMenu();
        newGame();
        int camX = GameCanvas.cX, viewX = MapView.viewX;
        // West wall: holding left along row 6 stops the feet inside column 1.
        hold(LEFT, 2500);
        int stopX = feetX();
        // Column 1 spans x 32..64 with 32 px tiles.
        assertTrue("stopped by the wall at " + stopX, stopX > 32 && stopX < 64);
        assertEquals(208, feetY());
        // Holding longer shows the stop is kept and never passed on later frames.
        hold(LEFT, 400);
        assertEquals("still against the wall", stopX, feetX());
        assertTrue("camera followed left", GameCanvas.cX < camX);
        assertTrue("view scrolled left", MapView.viewX < viewX);
        assertEquals("view clamped at the map's left edge", 0, MapView.viewX);
        // NPC tile (3,4): walking up under it, the feet never enter it (the player steps round it).
        walkUntil(RIGHT, "under the NPC", () -> feetX() >= 112);
        long end = System.currentTimeMillis() + 5000;
        canvas.keyPressed(UP);
        // The key is sent by hand so the position can be checked on every step, and 116 lies above
        // the NPC tile's rows 128..160.
        while (feetY() > 116) {
            int x = feetX(), y = feetY();
            // NPC tile (3,4) covers x 96..128 and y 128..160.
            assertFalse("feet inside the NPC tile at " + x + "," + y, x > 96 && x < 128 && y > 128 && y < 160);
            assertTrue("stuck below the NPC at " + x + "," + y, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        canvas.keyReleased(UP);
        Thread.sleep(90);
        // East: the view scrolls right as the player walks right (13 tiles > 240 px screen).
        int before = MapView.viewX;
        walkUntil(RIGHT, "east", () -> feetX() >= 260);
        Thread.sleep(400);
        assertTrue("view scrolled right", MapView.viewX > before);
        // A delta of 7 px lets the eased camera lag slightly behind the feet.
        assertEquals("camera eased onto the player", feetX(), GameCanvas.cX, 7);
        // an empty (negative) map cell keeps no pixels of the tile drawn in its buffer cell before
        GameCanvas.map.setTileId((MapView.viewY / 32) * GameCanvas.map.width + MapView.viewX / 32, (short) -1);
        MapView.redrawAll();
        int[] px = new int[1];
        // (16,16) is the middle of the first 32 px buffer cell, and it must read as black.
        GameCanvas.offscreenImg.getRGB(px, 0, 1, 16, 16, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);
    }
}
