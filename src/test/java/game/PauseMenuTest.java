/*
 * Opens the pause menu with the right soft key after talking to the NPC, resumes, and checks that
 * walking works again. It then opens the second entry, which shows the objective text set by the
 * NPC, closes it back to the menu, and finally quits to the title, which must clear the player.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseMenuTest extends StoryHarness {
    @Test
    public void resumeShowsObjectiveAndQuitsToTitle() throws Exception {
        start();
        toMainMenu();
        newGame();
        talkToNpc();
        press(RIGHT_SOFT);
        waitForState(8, 8);
        // Menu state 8 opens with entry id 32 selected, and FIRE on that entry resumes the room.
        assertEquals(32, GameCanvas.menuIds[MenuList.selected]);
        press(FIRE);
        waitFor("resumed", () -> GameCanvas.gameState == 7 && GameCanvas.subState == 0);
        hold(LEFT, 300);
        // talkToNpc leaves the feet at x 112, so holding LEFT for 300 ms must move them below that
        // if movement came back after the resume.
        assertEquals("walking again after resume", true, feetX() < 112);

        press(RIGHT_SOFT);
        waitForState(8, 8);
        press(DOWN);
        assertEquals(33, GameCanvas.menuIds[MenuList.selected]);
        press(FIRE);
        waitFor("the objective screen", () -> GameCanvas.activeDialog != null);
        Dialog shown = GameCanvas.activeDialog;
        assertNotNull(shown);
        assertEquals(GameCanvas.gameStrings[1].toUpperCase(), new String(shown.text));
        press(RIGHT_SOFT);
        waitFor("back in the pause menu", () -> GameCanvas.activeDialog == null && GameCanvas.menuState == 8);

        quitToTitle();
        assertEquals("world released", null, GameCanvas.player);
    }
}
