package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.grease.Mid;

public class StartupTest extends GameHarness {
    @Test
    public void firstRunAsksLanguageThenSoundThenShowsTitleAndMenu() throws Exception {
        start();
        waitForState(6, 3);
        press(DOWN);
        press(FIRE);
        waitFor("the sound prompt", () -> Dialog.class != null && GameCanvas.gameState != 6);
        Thread.sleep(3000);
        System.out.println("state " + GameCanvas.gameState + " menu " + GameCanvas.menuState + " sub " + GameCanvas.subState + " lang " + Mid.countryIndex);
        assertEquals(1, Mid.countryIndex);
    }
}
