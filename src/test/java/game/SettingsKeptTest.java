/*
 * Sets sound on and picks the third language from the options menu, then checks that "ud" holds
 * that language with a false reload flag. A restart on the same stores must skip the language
 * menu, ask about sound again in German, and leave sound off after answering no.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import z.grease.Mid;

/**
 * OPTIONS > SOUND and LANGUAGE, then a restart on the same record stores: only the language (and
 * the reload flag) is kept in "ud"; the sound answer is not saved, so the prompt comes again.
 */
public class SettingsKeptTest extends GameHarness {
    @Test
    public void languageIsKeptInUdAcrossARestartAndSoundIsAskedAgain() throws Exception {
        start();
        toMainMenu();
        assertFalse(Mid.soundOn);
        press(DOWN);
        press(FIRE);
        waitForState(6, 2);
        // Sub-state 6 is the sound prompt; FIRE accepts it and returns to the options list at
        // sub-state 2.
        press(FIRE);
        waitForState(6, 6);
        press(FIRE);
        waitForState(6, 2);
        assertTrue("SOUND > ON", Mid.soundOn);
        assertNotNull("menu music starts", MusicPlayer.players[GameCanvas.menuMidi]);

        press(DOWN);
        press(FIRE);
        waitForState(6, 16);
        // Two DOWN presses from the first language select index 2.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForState(6, 2);
        assertEquals("DEUTSCH", 2, Mid.languageIndex);
        assertEquals("OPTIONEN", GameCanvas.langStrings[3]);
        assertEquals("back on LANGUAGE", 1, MenuList.selected);
        DataInputStream ud = Mid.readRecord("ud");
        assertEquals(2, ud.readInt());
        assertFalse("reload flag", ud.readBoolean());

        // The restart reuses the record stores, so only what was saved in "ud" can carry over.
        restart("target/game.jad");
        waitFor("the sound prompt, with no language menu first", () -> GameCanvas.activeDialog != null && GameCanvas.gameState == 1);
        assertEquals(2, Mid.languageIndex);
        assertEquals("Ton einschalten?", new String(GameCanvas.activeDialog.text));
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.gameState == 4);
        assertFalse(Mid.soundOn);
    }
}
