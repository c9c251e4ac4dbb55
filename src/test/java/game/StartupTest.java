/*
 * First run with no settings: the language menu offers five choices, the second (French) is
 * picked, and the sound prompt appears in French; yes turns sound on, and FIRE on the title opens
 * the main menu. A second start from a descriptor with three-character flags and gameEnabled
 * cleared must still list MORE GAMES.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.grease.Mid;

public class StartupTest extends GameHarness {
    @Test
    public void firstRunAsksLanguageThenSoundThenShowsTitleAndMenu() throws Exception {
        start();
        // Sub-state 3 of state 6 is the language menu.
        waitForState(6, 3);
        assertEquals("five languages offered", 5, GameCanvas.menuIds.length);
        press(DOWN);
        assertEquals(1, MenuList.selected);
        press(FIRE);
        waitFor("the sound prompt", () -> GameCanvas.activeDialog != null && GameCanvas.gameState == 1);
        assertEquals("FRANÇAIS chosen", 1, Mid.languageIndex);
        assertEquals("Activer le son ?", new String(GameCanvas.activeDialog.text));
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.gameState == 4 && GameCanvas.transPhase == 7);
        assertTrue("yes turns sound on", Mid.soundOn);
        assertEquals("still on the title", 4, GameCanvas.gameState);
        press(FIRE);
        waitForState(6, 0);
        // The main menu entries are langStrings indices, so entry 0 reads JOUER in French.
        assertArrayEquals("PLAY, OPTIONS, MORE GAMES, HELP, ABOUT", new short[] {1, 3, 4, 5, 6}, GameCanvas.menuIds);
        assertEquals("JOUER", GameCanvas.langStrings[GameCanvas.menuIds[0]]);

        // more-games mode off and sflags of three characters (no reload flag): char 1 turns MORE GAMES on
        Mid.gameEnabled = false;
        // MORE GAMES (id 4) still appears even though gameEnabled was cleared before this start.
        restart("src/test/resources/flags3.jad");
        answerSoundToMenu(false);
        assertArrayEquals("PLAY, OPTIONS, MORE GAMES, HELP, ABOUT", new short[] {1, 3, 4, 5, 6}, GameCanvas.menuIds);
    }
}
