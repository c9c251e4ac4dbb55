/*
 * Moves the main menu selection with UP and DOWN, including the wrap from the first item to the
 * last of five. It enters OPTIONS and backs out to the same item. The right soft key then opens
 * the quit prompt, and a second right soft key declines it; the game must keep running, its thread
 * alive, and the menu must still take keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
    @Test
    public void upDownMoveTheSelectionBackReturnsToItAndQuitAsks() throws Exception {
        start();
        toMainMenu();
        assertEquals(0, MenuList.selected);
        press(DOWN);
        press(DOWN);
        assertEquals(2, MenuList.selected);
        press(UP);
        assertEquals(1, MenuList.selected);
        press(UP);
        press(UP);
        // Starting from 1, the UP presses go to 0 and then to 4.
        assertEquals("the main menu wraps from the top to the bottom", 4, MenuList.selected);
        press(DOWN);
        press(DOWN);
        assertEquals(1, MenuList.selected);

        press(FIRE);
        waitForState(6, 2);
        assertEquals("OPTIONS lists SOUND and LANGUAGE", 15, GameCanvas.menuIds[0]);
        press(RIGHT_SOFT);
        waitForState(6, 0);
        assertEquals("back returns to OPTIONS", 1, MenuList.selected);

        // With the selection back on OPTIONS in the top menu, the right soft key opens the quit
        // prompt and does not go back.
        press(RIGHT_SOFT);
        waitFor("the quit prompt", () -> GameCanvas.activeDialog != null && GameCanvas.menuState == 17);
        assertEquals(GameCanvas.langStrings[48], new String(GameCanvas.activeDialog.text));
        press(RIGHT_SOFT);
        waitForState(6, 0);
        assertTrue("no keeps the game running", GameCanvas.gameRunning && mid.thread.isAlive());
        press(DOWN);
        // DOWN gives 1 here, so declining leaves the selection on the first item.
        assertEquals("the menu still answers keys", 1, MenuList.selected);
        assertNotNull(GameCanvas.menuIds);
    }
}
