package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTriggerTest extends StoryHarness {
    @Test
    public void talkingGivesSpeechItemObjectiveAndTheDoorLeadsToRoomZero() throws Exception {
        start();
        toMainMenu();
        newGame();
        walkToNpc();
        press(FIRE);
        waitFor("the speech bubble", () -> GameCanvas.dialogActive && GameCanvas.bubbleState == 4);
        assertEquals(7, GameCanvas.gameState);
        assertEquals("bubble", 2, GameCanvas.subState);
        assertTrue("several pages", GameCanvas.dialogPageCount > 1);
        assertTrue(new String(GameCanvas.dialogText).equals(GameCanvas.gameStrings[0]));
        assertFalse("no item before the speech ends", hasItem(0));
        // Counting starts at 1 because the bubble opens on its first page; each FIRE that leaves
        // the dialog open must land on the next page, so a skipped or repeated page fails the
        // loop.
        int pages = 1;
        while (GameCanvas.dialogActive) {
            press(FIRE);
            if (GameCanvas.dialogActive) {
                pages++;
                assertEquals(pages, GameCanvas.dialogPage);
            }
        }
        assertEquals(GameCanvas.dialogPageCount, pages);
        // The speech has ended, but the item and objective effects only run after the rest of the
        // script is fired through.
        fireThroughScript();
        assertTrue("key given (effect 6)", hasItem(0));
        assertEquals("objective set (effect 26)", 1, canvasStatic("objectiveLine"));
        assertEquals("talked", 1, prop(10));
        // Door straight up from the spawn (effect 5, room 0 entry 0, character 2).
        walkUntil(RIGHT, "back to the spawn column", () -> feetX() >= 192);
        walkUntil(UP, "the door", () -> GameCanvas.subState != 0);
        toWorld();
        assertEquals(0, GameCanvas.currentRoom);
        assertEquals(2, GameCanvas.currentCharacter);
        assertEquals(160, feetX());
        assertEquals(208, feetY());
        assertTrue("item kept through the door", hasItem(0));
    }
}
