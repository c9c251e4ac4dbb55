/*
 * Plays to room 0 through the NPC and the door, then stops the loop and restarts the MIDlet on the
 * same record stores. Before the restart it wipes the story statics the save must restore. After
 * the sound prompt, title and menu, CONTINUE must put back the room, the entry position, the
 * character, the item, property 10 and the objective line.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import z.grease.Mid;

public class SaveContinueTest extends StoryHarness {
    /** Stops the game loop like a power-off, then starts the MIDlet again on the same record stores. */
    private static void restartMidlet() throws Exception {
        // Clearing gameRunning ends the loop, and the join waits at most 10 s for it.
        Thread loop = mid.thread;
        GameCanvas.gameRunning = false;
        loop.join(10000);
        // A fresh JVM would not remember the story: wipe what the save has to bring back.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("propVals");
        f.setAccessible(true);
        // Sizes match a fresh start: 128 properties and 3 × 40 owned-item flags.
        f.set(null, new int[128]);
        f = GameCanvas.class.getDeclaredField("ownedItems");
        f.setAccessible(true);
        f.set(null, new boolean[3][40]);
        // Room 1 and character 0 differ from the saved room 0 and character 2, so the later
        // asserts only pass if the save restores them.
        GameCanvas.currentRoom = 1;
        GameCanvas.currentCharacter = 0;
        f = GameCanvas.class.getDeclaredField("objectiveLine");
        f.setAccessible(true);
        f.set(null, -1);
        GameCanvas.player = null;
        GameCanvas.langStrings = null;
        GameCanvas.exitPending = false;
        // Clearing the MIDlet and canvas lets the wait below notice the new canvas that initMIDlet
        // creates.
        Mid.instance = null;
        Mid.canvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the restarted canvas", () -> Mid.canvas != null && GameCanvas.gameRunning);
        mid = (Mid) MIDletBridge.getCurrentMIDlet();
        canvas = Mid.canvas;
    }

    @Test
    public void continueRestoresRoomPositionItemsAndProperties() throws Exception {
        start();
        toMainMenu();
        newGame();
        talkToNpc();
        walkUntil(RIGHT, "the spawn column", () -> feetX() >= 192);
        walkUntil(UP, "the door", () -> GameCanvas.subState != 0);
        toWorld();
        assertEquals(0, GameCanvas.currentRoom);
        // The player walks away from the entry, so the restored feet at (160,208) show that
        // continuing places the player at the room entry, not at the last position.
        hold(LEFT, 400);

        restartMidlet();
        // Second run: the language is remembered, so the sound prompt comes first.
        waitFor("the sound prompt", () -> GameCanvas.activeDialog != null && GameCanvas.gameState == 1);
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.gameState == 4 && GameCanvas.transPhase == 7);
        press(FIRE);
        waitForState(6, 0);
        press(FIRE);
        waitForState(6, 1);
        // With a save present, the first menu entry is CONTINUE (id 12).
        assertEquals("CONTINUE first", 12, GameCanvas.menuIds[MenuList.selected]);
        press(FIRE);
        toWorld();
        assertEquals(0, GameCanvas.currentRoom);
        assertEquals("entry position", 160, feetX());
        assertEquals(208, feetY());
        assertEquals(2, GameCanvas.currentCharacter);
        assertTrue("key restored", hasItem(0));
        assertEquals("talked restored", 1, prop(10));
        assertEquals("objective restored", 1, canvasStatic("objectiveLine"));
    }
}
