package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key '1' toggles the debug overlay only when the JAD's sflags enables it (third char '1'). */
public class DebugKeyTest extends GameHarness {
    @Test
    public void keyOneTogglesDebugOnlyWithSflags() throws Exception {
        start();
        waitForState(6, 3);
        press('1');
        assertFalse("shipped JAD: no debug", GameCanvas.debug);

        restart("src/test/resources/debug.jad");
        answerSoundToMenu(false);
        press('1');
        assertTrue("sflags 0010: debug on", GameCanvas.debug);
        press('1');
        assertFalse(GameCanvas.debug);
    }
}
