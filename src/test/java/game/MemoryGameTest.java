package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.grease.Mid;

/** The memory game on room 0's purple pad (effect 33 kind 3, level 3, result -> property 1). */
public class MemoryGameTest extends GameHarness {
    /** Key for each sequence value: 0 down, 1 up, 2 left, 3 right. */
    private static final int[] KEY = {DOWN, UP, LEFT, RIGHT};
    /** Marker of each direction inside its 32x32 tile (dm_Int): bottom, top, left, right edge. */
    private static final int[][] MARK = {{16, 25}, {16, 7}, {7, 16}, {25, 16}};

    @Test
    public void showsSequenceScoresRightAndWrongAndWritesProperty1() throws Exception {
        start();
        toGamesRoom();
        // The memory pad lies left of and above room 0's start at x 160.
        walkUntil(LEFT, "the memory pad's column", () -> GameCanvas.player.getX() < 80);
        walkUntil(UP, "the memory pad", () -> GameCanvas.player.getYAnchor() < 80);
        press(FIRE);
        waitFor("the memory intro", () -> GameCanvas.gameState == 10 && GameCanvas.activeMenu != null);
        final MemoryBoard board = canvas.minigame;
        // Left soft leaves the intro and starts the first round.
        press(LEFT_SOFT);

        int[] seq = shownSequence(board);
        assertEquals(3, seq.length);
        Image screen = Image.createImage(240, 304);
        canvas.paint(screen.getGraphics());
        int[] px = new int[1];
        for (int i = 0; i < 3; i++) {
            assertTrue(seq[i] >= 0 && seq[i] <= 3);
            // A step never repeats the one before it.
            if (i > 0) assertNotEquals("no step repeats the one before", seq[i - 1], seq[i]);
            for (int d = 0; d < 4; d++) {
                // Tiles start 53 px left of centre and sit 37 px apart: tile 2's right marker is
                // at centerX - 53 + 74 + 25 = centerX + 46.
                screen.getRGB(px, 0, 1, Mid.centerX - 53 + i * 37 + MARK[d][0], MenuLayout.bottomY + MARK[d][1], 1, 1);
                // Only the marker of the shown direction is white.
                assertEquals("tile " + i + " shows direction " + seq[i], d == seq[i], (px[0] & 0xFFFFFF) == 0xFFFFFF);
            }
        }

        answer(board, seq, -1, 4);
        // 10 points per right step at multiplier 1: 3 × 10 = 30.
        assertEquals("three right steps at multiplier 1", 30, board.score);

        // wrong first step: the multiplier (2 after the right round) drops to 1, the round is lost
        answer(board, shownSequence(board), 0, 5);
        // The two right steps after the miss add 10 each: 30 + 20 = 50.
        assertEquals(50, board.score);

        // Rounds 2 to 10 are answered right, 11 rounds in all with 10 of them right.
        for (int round = 2; round <= 10; round++)
            answer(board, shownSequence(board), -1, 4);
        waitFor("back in the room", 10000, () -> GameCanvas.gameState == 7 && canvas.minigame == null);
        // Each right round is worth 100 / 11 = 9 in integer maths, so 10 rounds give 90.
        assertEquals("10 right rounds of 11, 100 / 11 each", 90, prop(1));
    }

    private static int[] shownSequence(final MemoryBoard board) throws Exception {
        // Phase 2 is the sequence shown and waiting for input; phase 4 follows a right round,
        // phase 5 a wrong one.
        waitFor("the sequence shown", 10000, () -> (Integer) get(board, "phase") == 2);
        return ((int[]) get(MemoryBoard.class, "sequence")).clone();
    }

    /** Presses the sequence's keys (step wrongStep with a wrong key) and waits for the phase of the result. */
    private static void answer(final MemoryBoard board, int[] seq, int wrongStep, final int phase) throws Exception {
        for (int i = 0; i < seq.length; i++)
            press(KEY[i == wrongStep ? (seq[i] + 1) % 4 : seq[i]]);
        waitFor("round result " + phase, 5000, () -> (Integer) get(board, "phase") == phase);
    }
}
