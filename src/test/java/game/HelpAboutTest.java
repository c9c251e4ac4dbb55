/*
 * Checks the HELP and ABOUT dialogs from the main menu. Each is reached by moving the selection,
 * and each dialog's title and text are compared with language strings. Closing each with the right
 * soft key must return to the menu with the selection still on that item, index 3 for HELP and 4
 * for ABOUT.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.grease.Mid;

public class HelpAboutTest extends GameHarness {
    @Test
    public void helpAndAboutShowTheirTextsAndReturnToTheMenu() throws Exception {
        start();
        toMainMenu();
        press(UP);
        press(UP);
        // Two UP presses from item 0 go through 4 to 3, wrapping at the top. The item's label is
        // found by looking its menuIds entry up in langStrings.
        assertEquals("HELP", GameCanvas.langStrings[GameCanvas.menuIds[MenuList.selected]]);
        press(FIRE);
        waitFor("the help screen", () -> GameCanvas.activeDialog != null && GameCanvas.menuState == 5);
        assertEquals(GameCanvas.langStrings[26], new String(GameCanvas.activeDialog.text));
        assertEquals("HELP", new String(GameCanvas.activeDialog.title));
        press(RIGHT_SOFT);
        waitFor("the menu", () -> GameCanvas.activeDialog == null && GameCanvas.menuState == 0);
        assertEquals(3, MenuList.selected);

        press(DOWN);
        press(FIRE);
        waitFor("the about screen", () -> GameCanvas.activeDialog != null && GameCanvas.menuState == 5);
        // The version between the two language strings must equal Mid.version, which the next line
        // checks as 1.0.0.
        assertEquals(GameCanvas.langStrings[0] + "\nV 1.0.0" + GameCanvas.langStrings[30], new String(GameCanvas.activeDialog.text));
        assertEquals("ABOUT", new String(GameCanvas.activeDialog.title));
        assertEquals("1.0.0", Mid.version);
        press(RIGHT_SOFT);
        waitFor("the menu", () -> GameCanvas.activeDialog == null && GameCanvas.menuState == 0);
        assertEquals(4, MenuList.selected);
    }
}
