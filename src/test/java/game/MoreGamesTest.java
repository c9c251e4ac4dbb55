/*
 * Opens MORE GAMES from the main menu and checks the two slideshow pages. The first is a game page
 * with name, description and image; the second is the link page holding Mid.infoUrl. LEFT and
 * RIGHT turn pages and stay within 0 and 1. The left soft key opens the link, and the test records
 * the request through MicroEmulator's message listener. It then leaves the pause screen, goes back
 * to the menu, and checks the ending of Mid.buildUrl's result.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import z.grease.Mid;

/** The JAD's slideshow: one game page plus the link page; the left soft key opens the link. */
public class MoreGamesTest extends GameHarness {
    @Test
    public void pagesTurnAndTheLinkOpensWhileTheGameStaysOpen() throws Exception {
        // A synchronized Vector takes what the listener adds while waitFor polls its size.
        final Vector<String> requests = new Vector<String>();
        // MicroEmulator's headless platformRequest only reports the URL as an info message.
        Message.addListener((level, title, text, error) -> requests.add(String.valueOf(title) + " " + text));
        start();
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForState(12, 13);
        assertEquals(2, GameCanvas.creditLines.length);
        assertEquals(0, GameCanvas.creditPage);
        assertEquals("Tile Racer", GameCanvas.creditLines[0].name);
        assertEquals("Race on tiles.", GameCanvas.creditLines[0].desc);
        assertNotNull("game1.png", GameCanvas.creditLines[0].image);
        assertEquals("http://localhost:8080/more", Mid.infoUrl);
        assertEquals(Mid.infoUrl, GameCanvas.creditLines[1].url);

        press(RIGHT);
        assertEquals(1, GameCanvas.creditPage);
        press(RIGHT);
        assertEquals("no page past the link page", 1, GameCanvas.creditPage);
        press(LEFT);
        press(LEFT);
        assertEquals(0, GameCanvas.creditPage);
        // The test goes back to page 1 before pressing the left soft key.
        press(RIGHT);

        press(LEFT_SOFT);
        waitFor("the URL request", () -> requests.size() > 0);
        assertTrue(requests.get(0), requests.get(0).endsWith(": http://localhost:8080/more"));
        // After the request a pause screen appears. Its left soft key returns to the pages, with
        // gameState still 12.
        waitFor("the pause screen", () -> GameCanvas.activeMenu != null);
        assertTrue("GMG-AppState open keeps the game", GameCanvas.gameRunning && !GameCanvas.exitRequested);
        press(LEFT_SOFT);
        waitFor("the pages again", () -> GameCanvas.activeMenu == null);
        assertEquals(12, GameCanvas.gameState);
        press(RIGHT_SOFT);
        waitForState(6, 0);
        // Leaving the pages puts the selection back on the item that opened them.
        assertEquals("back on MORE GAMES", 2, MenuList.selected);
        assertFalse(Mid.exitMode);
        // the service URL built for the WAP link ends with the extended data, once
        Mid.extendedData = "x1";
        // On failure the assertion message shows the whole built URL.
        assertTrue(Mid.buildUrl("u"), Mid.buildUrl("u").endsWith("&2&x1"));
    }
}
