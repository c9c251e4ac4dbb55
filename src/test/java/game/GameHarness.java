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
    /**
     * Negative codes are the emulated phone's direction and soft keys; digit and '#' keys are
     * passed as their chars.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static Mid mid;
    protected static GameCanvas canvas;

    protected static void start() throws Exception {
        start("target/game.jad");
    }

    protected static void start(String jad) throws Exception {
        // The 240x304 screen is the size that showsText and the tests' screenshots assume.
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
        // A 20 s cap, so a wait that never ends fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static void waitForState(final int gameState, final int menuState) throws Exception {
        waitFor("game state " + gameState + " menu " + menuState, new Callable<Boolean>() {
            public Boolean call() {
                // A negative menuState matches any menu; requiring !isLoading means the state has
                // settled.
                return GameCanvas.gameState == gameState && (menuState < 0 || GameCanvas.menuState == menuState)
                    && !GameCanvas.isLoading;
            }
        });
    }

    /** One key press and release, with the game loop given time to take each. */
    protected static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // 90 ms on each side lets the game loop take the press, then the release, before the next
        // key arrives.
        Thread.sleep(90);
        canvas.keyReleased(keyCode);
        Thread.sleep(90);
    }

    /** First-run start-up as a player: language (fire = ENGLISH), sound prompt (right soft = no), title (fire). */
    protected static void toMainMenu() throws Exception {
        waitForState(6, 3);
        press(FIRE);
        waitFor("the sound prompt", () -> GameCanvas.activeDialog != null && GameCanvas.gameState == 1);
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.gameState == 4 && GameCanvas.transPhase == 7);
        press(FIRE);
        waitForState(6, 0);
    }

    /** Sound prompt answered yes (left soft) or no (right soft), then the title (fire) to the main menu. */
    protected static void answerSoundToMenu(boolean soundOn) throws Exception {
        waitFor("the sound prompt", () -> GameCanvas.activeDialog != null && GameCanvas.gameState == 1);
        press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.gameState == 4 && GameCanvas.transPhase == 7);
        press(FIRE);
        waitForState(6, 0);
    }

    /**
     * Stops the running game (its loop ends, Mid shuts down) and starts a new Mid in this JVM with
     * the same in-memory record stores and the given JAD. Call it while the game loop runs (no
     * modal Dialog open).
     */
    protected static void restart(String jad) throws Exception {
        // Common keeps its instance private; reflection reaches its record store manager so the
        // saved records carry over.
        java.lang.reflect.Field field = org.microemu.app.Common.class.getDeclaredField("instance");
        field.setAccessible(true);
        org.microemu.app.Common common = (org.microemu.app.Common) field.get(null);
        org.microemu.RecordStoreManager store = common.getRecordStoreManager();
        // The loop is stopped and its thread waited for before Mid's statics are cleared, so the
        // old thread never sees them change.
        GameCanvas.gameRunning = false;
        waitFor("the old game thread ends", () -> !mid.thread.isAlive());
        Mid.instance = null;
        Mid.canvas = null;
        // fresh-JVM values: the old canvas's hideNotify (when it was taken off the display) left
        // the pause screen pending, and with texts loaded the new canvas's showNotify would too
        GameCanvas.langStrings = null;
        GameCanvas.exitPending = false;
        GameCanvas.restore = false;
        GameCanvas.transPhase = 0;
        common.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "memory", "--resizableDevice",
            "240", "304", "--appclassloader", "system", "--propertiesjad", jad, "z.grease.Mid")),
            new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            org.microemu.device.j2se.J2SEDevice.class);
        // The old manager goes back in after initParams, so records saved before the restart are
        // seen by the new Mid.
        common.setRecordStoreManager(store);
        common.initMIDlet(true);
        mid = (Mid) MIDletBridge.getCurrentMIDlet();
        waitFor("the new canvas is shown", () -> Mid.canvas != null && GameCanvas.gameRunning);
        canvas = Mid.canvas;
    }

    /** Main menu PLAY with no save: intro cutscene c_1, loading screen, room 1 ready to walk. */
    protected static void newGame() throws Exception {
        press(FIRE);
        waitFor("the intro cutscene", () -> GameCanvas.gameState == 11 && !GameCanvas.isLoading);
        press(FIRE);
        toWorld();
    }

    /** From the room loading screen (state 7/5) into the walkable room (state 7/0). */
    protected static void toWorld() throws Exception {
        waitFor("the loading screen", () -> GameCanvas.gameState == 7 && GameCanvas.subState == 5 && !GameCanvas.isLoading);
        press(FIRE);
        waitFor("the room", () -> GameCanvas.gameState == 7 && GameCanvas.subState == 0);
    }

    /** Holds a direction until the player's feet satisfy the condition (or fails after the timeout). */
    protected static void walkUntil(int keyCode, String what, Callable<Boolean> condition) throws Exception {
        // The key stays down until the condition holds; finally releases it even on timeout, so no
        // direction is left held for later tests.
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(keyCode);
            Thread.sleep(90);
        }
    }

    /** A private static field of GameCanvas (the story state has no public accessor). */
    protected static Object canvasStatic(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static int prop(int index) throws Exception {
        return ((int[]) canvasStatic("propVals"))[index];
    }

    /** Inventory of the current character. */
    protected static boolean hasItem(int item) throws Exception {
        // Indexed by currentCharacter, so the answer depends on who is being played.
        return ((boolean[][]) canvasStatic("ownedItems"))[GameCanvas.currentCharacter][item];
    }

    /** Presses the action key until a trigger's effect list has run to its end (back to walking). */
    protected static void fireThroughScript() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each press advances one step; the loop ends on walking state 7 with subState 0.
        while (GameCanvas.subState != 0 || GameCanvas.gameState != 7) {
            assertTrue("timed out in the trigger's script", System.currentTimeMillis() < end);
            press(FIRE);
        }
    }

    /** From the main menu to room 0 (the games room) by the replay item; the flag is set before the menu is built. */
    protected static void toGamesRoom() throws Exception {
        // The flag must be set before buildMenuItems for the replay item to appear, second in the
        // list, one DOWN below PLAY.
        GameCanvas.reloadFlag = true;
        Mid.buildMenuItems();
        toMainMenu();
        press(DOWN);
        press(FIRE);
        toWorld();
        assertTrue("in room 0", GameCanvas.currentRoom == 0 && GameCanvas.player.getX() == 160);
    }

    /**
     * A variant with a caller-chosen timeout for slow phases, polling every 5 ms.
     */
    protected static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Whether the canvas, painted now, shows the text as font.drawString(text, x, y, anchor) draws it (90% of its pixels). */
    protected static boolean showsText(BitmapFont font, String text, int x, int y, int anchor) {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 304);
        canvas.paint(screen.getGraphics());
        javax.microedition.lcdui.Image alone = javax.microedition.lcdui.Image.createImage(240, 304);
        javax.microedition.lcdui.Graphics g = alone.getGraphics();
        // Magenta marks pixels the font leaves untouched; only the inked pixels are compared with
        // the screen.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 304);
        font.drawString(g, text, x, y, anchor);
        int[] a = new int[240 * 304], b = new int[240 * 304];
        screen.getRGB(a, 0, 240, 0, 0, 240, 304);
        alone.getRGB(b, 0, 240, 0, 0, 240, 304);
        int ink = 0, same = 0;
        for (int i = 0; i < a.length; i++) {
            if ((b[i] & 0xFFFFFF) != 0xFF00FF) {
                ink++;
                if ((a[i] & 0xFFFFFF) == (b[i] & 0xFFFFFF)) same++;
            }
        }
        // At least 90% of the ink must match: 100 ink pixels need 90 equal. No ink at all counts
        // as not shown.
        return ink > 0 && same * 10 >= ink * 9;
    }

    /** A field (private ones too) of an object, or a static one when obj is a Class. */
    protected static Object get(Object obj, String name) throws Exception {
        // A Class argument means a static field, read with a null receiver.
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj instanceof Class ? null : obj);
    }

    protected static void set(Object obj, String name, Object value) throws Exception {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj instanceof Class ? null : obj, value);
    }

    /** From the open pause menu, QUIT and its question answered yes: back at the main menu. */
    protected static void quitToTitle() throws Exception {
        while (GameCanvas.menuIds[MenuList.selected] != 35) press(DOWN);
        press(FIRE);
        waitFor("the quit question", () -> GameCanvas.activeDialog != null);
        // Left soft answers yes.
        press(LEFT_SOFT);
        waitForState(6, 0);
    }

    /** Whether the menu shown now offers the action. */
    protected static boolean menuOffers(int action) {
        for (short id : GameCanvas.menuIds) if (id == action) return true;
        return false;
    }

    /**
     * Unlike walkUntil, this holds for a fixed time whatever the player's position.
     */
    protected static void hold(int keyCode, long millis) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(90);
    }
}
