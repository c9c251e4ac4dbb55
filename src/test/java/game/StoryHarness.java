package game;

/** Walks of room 1 (see the README's world section), shared by the story tests. */
public abstract class StoryHarness extends GameHarness {
    protected static int feetX() {
        return GameCanvas.player.getX();
    }

    /**
     * The Y anchor is the feet, not the sprite's top, so the walk bounds use the same feet
     * coordinates as the comments.
     */
    protected static int feetY() {
        return GameCanvas.player.getYAnchor();
    }

    /** From the spawn (192,208) to below the NPC, feet (112,176), in its talk area. */
    protected static void walkToNpc() throws Exception {
        walkUntil(LEFT, "left of the spawn", () -> feetX() <= 112);
        walkUntil(UP, "below the NPC", () -> feetY() <= 176);
    }

    /** Talks to the NPC and plays its whole script (speech pages, item, objective). */
    protected static void talkToNpc() throws Exception {
        walkToNpc();
        press(FIRE);
        fireThroughScript();
    }

    /** From below the NPC to in front of the gate, feet (256,144). */
    protected static void walkToGate() throws Exception {
        walkUntil(RIGHT, "right of the NPC", () -> feetX() >= 256);
        walkUntil(UP, "in front of the gate", () -> feetY() <= 144);
    }

    /** Inventory (left soft key), pick the only item, run the gate's script. */
    protected static void useKeyAtGate() throws Exception {
        press(LEFT_SOFT);
        waitForState(5, 15);
        press(FIRE);
        fireThroughScript();
        // This returns only once trigger 0 is disabled, so callers see the state after the gate's
        // script has finished.
        waitFor("the gate's auto trigger", () -> !((boolean[]) canvasStatic("triggerEnabled"))[0]);
    }
}
