package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Key '1' toggles the debug overlay only when the JAD's sflags enables it (third char '1'); with it on,
 * '7' warps to room 48 with every item and '0' enters every room, then unlocks the replay item.
 */
public class DebugKeyTest extends GameHarness {
    /**
     * The shipped JAD leaves debug off, so the first '1' must change nothing; the debug JAD's
     * sflags turns the same key into a toggle.
     */
    @Test
    public void debugKeysNeedSflagsAndReachEveryRoom() throws Exception {
        start();
        waitForState(6, 3);
        press('1');
        assertFalse("shipped JAD: no debug", GameCanvas.debug);

        // Record stores survive restart, so start-up skips the language choice and begins at the
        // sound prompt.
        restart("src/test/resources/debug.jad");
        answerSoundToMenu(false);
        press('1');
        assertTrue("sflags 0010: debug on", GameCanvas.debug);
        press('1');
        assertFalse(GameCanvas.debug);

        // '7' warps to room 48, whose door leads back to room 1
        newGame();
        press('1');
        press('7');
        toWorld();
        assertEquals(48, GameCanvas.currentRoom);
        assertEquals(208, GameCanvas.player.getYAnchor());
        walkUntil(DOWN, "room 48's door", () -> GameCanvas.isLoading || GameCanvas.subState == 5);
        toWorld();
        assertEquals(1, GameCanvas.currentRoom);
        assertEquals("room 1's door entry", 80, GameCanvas.player.getYAnchor());

        // '0' enters every room, then offers the replay item
        press('0');
        // Entering every room takes far longer than the default 20 s wait; debugFlag clears once
        // the last room has loaded.
        waitFor("the last room", 120000, () -> !GameCanvas.debugFlag && !GameCanvas.isLoading);
        assertTrue("game thread alive", mid.thread.isAlive());
        assertEquals(48, GameCanvas.currentRoom);
        toWorld();
        press(RIGHT_SOFT);
        waitForState(8, 8);
        quitToTitle();
        assertTrue("replay item " + Arrays.toString(GameCanvas.menuIds), menuOffers(2));

        // from FREE PLAY, '7' gives character 1 every item
        while (GameCanvas.menuIds[MenuList.selected] != 2) press(DOWN);
        press(FIRE);
        toWorld();
        press('7');
        toWorld();
        assertEquals(48, GameCanvas.currentRoom);
        // Items 0 to 39 must all be owned by the current character.
        for (int item = 0; item < 40; item++) assertTrue("item " + item, hasItem(item));
    }
}
