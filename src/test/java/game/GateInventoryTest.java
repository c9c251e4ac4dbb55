/*
 * Starts a new game, walks to the gate and holds right to show that the gate stops the player, its
 * tile is blocked and gate object 1 is visible. It then uses the only inventory item, and checks
 * that the gate object hides, the tile frees and the item is gone. Property 12 must be 1, and the
 * player then walks past x 320.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateInventoryTest extends StoryHarness {
    @Test
    public void choosingTheKeyAtTheGateOpensIt() throws Exception {
        start();
        toMainMenu();
        newGame();
        talkToNpc();
        walkToGate();
        hold(RIGHT, 600);
        // The player's feet must stay left of 288 - 13 after 600 ms of holding right.
        assertTrue("the closed gate blocks at " + feetX(), feetX() < 288 - 13);
        assertTrue(GameCanvas.map.isBlocked(Map.toIndex(9, 4)));
        assertTrue(GameCanvas.gameObjects[1].visible);

        press(LEFT_SOFT);
        waitForState(5, 15);
        assertArrayEquals("the key is the only item", new short[] {86}, GameCanvas.menuIds);
        press(FIRE);
        fireThroughScript();
        assertFalse("gate hidden", GameCanvas.gameObjects[1].visible);
        assertFalse("gate tile passable", GameCanvas.map.isBlocked(Map.toIndex(9, 4)));
        assertFalse("key used up", hasItem(0));
        assertEquals(1, prop(12));
        // Walking waits until trigger 0 is switched off.
        waitFor("the gate's auto trigger", () -> !((boolean[]) canvasStatic("triggerEnabled"))[0]);
        walkUntil(RIGHT, "through the gate", () -> feetX() >= 320);
    }
}
