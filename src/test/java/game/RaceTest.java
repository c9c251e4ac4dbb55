/*
 * Walks to the race pad in room 0 and steps through the battle's phases, reading private fields by
 * reflection: 0 intro, 1 countdown, 2 racing, 3 finished. In the racing phase it checks
 * acceleration, steering, braking and that UP does not jump, then steers into a chosen obstacle to
 * check the nitro and speed penalty. It records the lanes the rival uses until the finish, checks
 * the win or loss banner, and checks that property 2 holds 100 for a win and 0 for a loss.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import z.grease.Mid;

/** The car race on room 0's red pad (effect 33 kind 1, level 1, result -> property 2). */
public class RaceTest extends GameHarness {
    private static Battle battle;

    /**
     * Phase, speed and the cars are private to Battle, so the inherited reflective get reads them;
     * battle must be set before any of these helpers is called.
     */
    private static int phase() throws Exception {
        return (Integer) get(battle, "phase");
    }

    private static int speed() throws Exception {
        return (Integer) get(battle, "speed");
    }

    private static Track.Car car(String name) throws Exception {
        return (Track.Car) get(battle, name);
    }

    @Test
    public void countdownSteerBrakeObstacleRivalFinishBannerAndProperty2() throws Exception {
        start();
        toGamesRoom();
        walkUntil(UP, "the race pad's row", () -> GameCanvas.player.getYAnchor() < 80);
        walkUntil(RIGHT, "the race pad", () -> GameCanvas.player.getX() > 240);
        press(FIRE);
        waitFor("the race intro", () -> GameCanvas.gameState == 9 && !GameCanvas.isLoading);
        battle = canvas.battle;
        assertEquals(0, phase());
        final Track.Car player = car("playerCar"), rival = car("rivalCar");

        long t0 = System.currentTimeMillis();
        press(FIRE);
        assertEquals("countdown", 1, phase());
        // Remaining countdown time is 3000 ms minus the elapsed value. The shown second may
        // already have rolled over between the press and this read, so either digit is accepted;
        // for example, elapsed 40 gives left 2960, and "2" or "1" passes.
        long left = 3000 - (Long) get(Battle.class, "elapsed");
        assertTrue("the countdown shows its seconds", showsText(GameCanvas.bigFont, "" + left / 1000,
            Mid.centerX, Mid.centerY, Graphics.HCENTER | Graphics.VCENTER)
            || showsText(GameCanvas.bigFont, "" + (left / 1000 - 1), Mid.centerX, Mid.centerY,
                Graphics.HCENTER | Graphics.VCENTER));
        // Positions are 16.16 fixed point, so 10 << 16 is the starting z of 10 units, and the car
        // has not moved yet.
        assertEquals("no start before the countdown ends", 10 << 16, player.z);
        waitFor("the start", 5000, () -> phase() == 2);
        // 2700 ms rather than 3000 leaves slack for timer and polling granularity.
        assertTrue("three seconds of countdown", System.currentTimeMillis() - t0 > 2700);

        int s = speed();
        Thread.sleep(500);
        assertTrue("accelerates", speed() > s);
        int x = player.x;
        hold(LEFT, 300);
        assertTrue("steers left", player.x < x);
        x = player.x;
        hold(RIGHT, 300);
        assertTrue("steers right", player.x > x);
        s = speed();
        hold(DOWN, 400);
        assertTrue("brakes", speed() < s);
        press(UP);
        assertFalse("no jump in the race (jumps not enabled)", (Boolean) get(battle, "launching"));

        // steer onto an obstacle far enough ahead to reach (1 unit sideways per 5 ahead):
        // the hit costs 5 nitro and quarters the speed
        Track.Car obstacle = null;
        // The first layer-5 sprite that is neither car is taken if its lead exceeds 100 units plus
        // 6 per unit of sideways gap. The factor 6 is more than the 5 needed to steer one unit
        // sideways, so it leaves a margin; a sprite 4 units aside needs z more than 124 units
        // ahead.
        for (Track.Car c : (Track.Car[]) get(get(battle, "track"), "sprites"))
            if (obstacle == null && c != player && c != rival && (Integer) get(c, "layer") == 5
                && c.z > player.z + 6 * Math.abs(c.x - player.x) + (100 << 16))
                obstacle = c;
        final int ox = obstacle.x, oz = obstacle.z;
        int nitro = battle.getNitro();
        int slowest = Integer.MAX_VALUE;
        final Set<Integer> rivalLanes = new HashSet<>();
        int held = 0;
        // The player is steered toward the obstacle's x within ±2 units until 20 units past it.
        // Keys are only pressed or released when the wanted direction changes, so the canvas sees
        // clean press and release pairs.
        while (player.z < oz + (20 << 16)) {
            int key = player.x < ox - (2 << 16) ? RIGHT : player.x > ox + (2 << 16) ? LEFT : 0;
            if (key != held) {
                if (held != 0) canvas.keyReleased(held);
                if (key != 0) canvas.keyPressed(key);
                held = key;
            }
            slowest = Math.min(slowest, speed());
            Thread.sleep(5);
        }
        // Without this release a held key would keep steering during the rest of the race.
        if (held != 0) canvas.keyReleased(held);
        assertTrue("the obstacle costs nitro", battle.getNitro() < nitro);
        // Speed is fixed point too: 3 << 16 is 3 units, and the lowest speed seen on the way must
        // drop below it after the hit.
        assertTrue("the obstacle slows the player", slowest < 3 << 16);

        waitFor("the finish", 90000, () -> {
            for (int lane = 0; lane < 3; lane++)
                if (Math.abs(rival.x - ((16 + 33 * lane) << 16)) <= 1 << 16) rivalLanes.add(lane);
            return phase() == 3;
        });
        boolean won = (Boolean) get(battle, "won");
        assertTrue("the " + (won ? "won" : "lost") + " banner", showsText(GameCanvas.bigFont,
            GameCanvas.langStrings[won ? 9 : 10], Mid.centerX, 101, Graphics.BOTTOM | Graphics.HCENTER));
        assertTrue("the rival changes lanes " + rivalLanes, rivalLanes.size() >= 2);
        waitFor("back in the room", 10000, () -> GameCanvas.gameState == 7 && canvas.battle == null);
        // The race result is written to property 2 only after returning to the room, so it is read
        // after battle becomes null.
        assertEquals(won ? 100 : 0, prop(2));
    }
}
