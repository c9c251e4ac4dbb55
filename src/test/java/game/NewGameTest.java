/*
 * Drives a new game from the main menu through the intro cutscene and the loading screen into room
 * 1. Each stage is awaited by polling the canvas's static state, and then the player's spawn
 * position, character and facing are checked. The harness's start and toMainMenu must run before
 * the first FIRE press.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    @Test
    public void playWithoutSaveShowsIntroThenLoadsRoomOneAtTheEntrySpawn() throws Exception {
        start();
        toMainMenu();
        press(FIRE);
        waitFor("the intro cutscene", () -> GameCanvas.gameState == 11 && !GameCanvas.isLoading);
        assertEquals("intro cutscene c_1", 1, canvas.cutsceneId);
        press(FIRE);
        // State 7 with sub-state 5 is the loading screen, and sub-state 0 is the playable room, so
        // room 1 is already chosen before the room itself appears.
        waitFor("the loading screen", () -> GameCanvas.gameState == 7 && GameCanvas.subState == 5);
        assertEquals(1, GameCanvas.currentRoom);
        press(FIRE);
        waitFor("the room", () -> GameCanvas.gameState == 7 && GameCanvas.subState == 0);
        assertEquals(1, GameCanvas.currentRoom);
        assertEquals("new story character", 2, GameCanvas.currentCharacter);
        assertEquals(192, GameCanvas.player.getX());
        assertEquals(208, GameCanvas.player.getYAnchor());
        assertEquals("facing up", 1, GameCanvas.player.direction);
    }
}
