package game;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import z.grease.Mid;

/**
 * Starts the MIDlet inside MicroEmulator's headless runtime in the test's own JVM (record stores in
 * memory) and drives its canvas with the phone's key codes. Surefire forks one JVM per test class,
 * so each class starts from a fresh game.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static Mid mid;
    protected static GameCanvas canvas;

    protected static void start() throws Exception {
        start("target/game.jad");
    }

    protected static void start(String jad) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "304", "--appclassloader", "system",
            "--propertiesjad", jad, "z.grease.Mid"});
        mid = (Mid) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas is shown", new Callable<Boolean>() {
            public Boolean call() {
                return Mid.canvas != null && GameCanvas.gameRunning;
            }
        });
        canvas = Mid.canvas;
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static void waitForState(final int gameState, final int menuState) throws Exception {
        waitFor("game state " + gameState + " menu " + menuState, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.gameState == gameState && (menuState < 0 || GameCanvas.menuState == menuState)
                    && !GameCanvas.isLoading;
            }
        });
    }

    /** One key press and release, with the game loop given time to take each. */
    protected static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(90);
        canvas.keyReleased(keyCode);
        Thread.sleep(90);
    }

    protected static void hold(int keyCode, long millis) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(90);
    }
}
