/*
 * Plays a new game through to the end pad and checks the ending. The main menu offers the replay
 * action (id 2) only after the end cutscene. Choosing it starts room 0 with character 1 at feet
 * (160, 208).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameEndTest extends StoryHarness {
    @Test
    public void endPadPlaysEndCutsceneThenReplayStartsRoomZero() throws Exception {
        start();
        toMainMenu();
        assertFalse("no replay item before the end " + Arrays.toString(GameCanvas.menuIds), menuOffers(2));
        newGame();
        talkToNpc();
        walkToGate();
        useKeyAtGate();
        // Holds RIGHT until the feet pass x 336; FIRE there starts the end cutscene, game state
        // 11.
        walkUntil(RIGHT, "the end pad", () -> feetX() > 336);
        press(FIRE);
        waitFor("the end cutscene", () -> GameCanvas.gameState == 11 && !GameCanvas.isLoading);
        assertEquals("c_2", 2, canvas.cutsceneId);
        press(FIRE);
        waitForState(6, 0);
        // The replay item depends on reloadFlag being set when the menu is built.
        assertTrue(GameCanvas.reloadFlag);
        assertTrue("replay item offered " + Arrays.toString(GameCanvas.menuIds), menuOffers(2));
        while (GameCanvas.menuIds[MenuList.selected] != 2) press(DOWN);
        press(FIRE);
        toWorld();
        // Replay opens room 0, not the new game's room 1.
        assertEquals(0, GameCanvas.currentRoom);
        assertEquals("replay character", 1, GameCanvas.currentCharacter);
        assertEquals("replay mode", 1, GameCanvas.roomIndex);
        assertEquals(160, feetX());
        assertEquals(208, feetY());
    }
}
