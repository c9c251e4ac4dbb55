/*
 * Runs the room 0 yellow-pad run, where fences stand every 375 units from z 800. It picks the
 * first fence with no other layer-5 hazard close before it in the player's lane, and jumps every
 * fence before that one with UP. It then lets the player run into the chosen fence and checks the
 * 5-nitro cost, and at the finish checks the banner and that property 3 holds the nitro left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import z.grease.Mid;

/** The run on room 0's yellow pad (effect 33 kind 2, level 1, fences every 375, result -> property 3). */
public class RunTest extends GameHarness {
    private static Battle battle;
    private static Track.Car player;

    private static boolean launching() throws Exception {
        return (Boolean) get(battle, "launching");
    }

    @Test
    public void jumpsAFenceWithUpHitsOneWithoutAndWritesProperty3() throws Exception {
        start();
        toGamesRoom();
        walkUntil(LEFT, "the run pad", () -> GameCanvas.player.getX() < 80);
        press(FIRE);
        waitFor("the run intro", () -> GameCanvas.gameState == 9 && !GameCanvas.isLoading);
        battle = canvas.battle;
        assertTrue("a run (mode 1) with jumps armed", battle.mode == 1 && battle.jumpEnabled);
        player = (Track.Car) get(battle, "playerCar");
        press(FIRE);
        waitFor("the start", 5000, () -> (Integer) get(battle, "phase") == 2);

        // the fence to run into: no hazard in the player's lane for 520 units (2 s of collision cooldown) before it
        Track.Car[] sprites = (Track.Car[]) get(get(battle, "track"), "sprites");
        int target = 0;
        // Candidate fences are at 800 + 375k below 4600, from k = 1; for example k = 1 is z 1175.
        // The fence at 800 is never the target, so at least one jump always happens.
        for (int k = 1; target == 0 && 800 + 375 * k < 4600; k++) {
            int fz = (800 + 375 * k) << 16;
            boolean clear = true;
            for (Track.Car c : sprites)
                if (c != player && (Integer) get(c, "layer") == 5 && (c.z - (800 << 16)) % (375 << 16) != 0
                    && c.z > fz - (520 << 16) && c.z < fz + (12 << 16) && Math.abs(c.x - player.x) < 18 << 16)
                    clear = false;
            if (clear) target = fz;
        }
        assertTrue("a fence with a clear run-up", target != 0);

        // Each fence before the target is jumped, so only the target fence can cause a hit.
        for (int fz = 800 << 16; fz < target; fz += 375 << 16) {
            int nitro = jumpOver(fz);
            if (fz == 800 << 16) assertEquals("jumping over the fence costs nothing", nitro, battle.getNitro());
        }
        final int fence = target;
        waitFor("the run-up to the fence", 20000, () -> player.z > fence - (40 << 16));
        int nitro = battle.getNitro();
        // The run-up was chosen clear of hazards, so no collision may be flagged before the fence.
        assertTrue("no hit in the run-up", !(Boolean) get(battle, "collided"));
        waitFor("past the fence", 20000, () -> player.z > fence + (12 << 16));
        assertEquals("running into the fence costs 5", nitro - 5, battle.getNitro());

        waitFor("the finish", 60000, () -> (Integer) get(battle, "phase") == 3);
        nitro = battle.getNitro();
        assertTrue("the finish banner", showsText(GameCanvas.bigFont, GameCanvas.langStrings[28], Mid.centerX, 101,
            Graphics.BOTTOM | Graphics.HCENTER));
        waitFor("back in the room", 10000, () -> GameCanvas.gameState == 7 && canvas.battle == null);
        // The nitro at the finish becomes property 3 once the room is back.
        assertEquals(nitro, prop(3));
    }

    /** Holds up shortly before the fence until the jump starts; the player is in the air while crossing it. Returns the nitro at the take-off. */
    private static int jumpOver(final int fz) throws Exception {
        // The jump starts at 15 units before the fence, or 6 ticks of the current speed if that is
        // farther, so faster running presses earlier.
        waitFor("near the fence", 20000, () -> fz - player.z < Math.max(15 << 16, 6 * (Integer) get(battle, "speed")));
        canvas.keyPressed(UP);
        try {
            waitFor("the jump", 2000, RunTest::launching);
        } finally {
            canvas.keyReleased(UP);
        }
        int nitro = battle.getNitro();
        while (player.z < fz + (12 << 16)) {
            // Within 10 units either side of the fence the player must be airborne.
            if (Math.abs(fz - player.z) < 10 << 16) assertTrue("in the air over the fence", launching());
            Thread.sleep(5);
        }
        return nitro;
    }
}
