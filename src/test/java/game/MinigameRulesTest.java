package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the minigames rest on: the sprite-sheet reader and sequence timing, Track collisions, memory scoring. */
public class MinigameRulesTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    private static SpriteSheet sheet(String name) {
        return new SpriteSheet(Assets.getInstance().loadBytes(name, false), 0, 1, true, false);
    }

    @Test
    public void sheetReaderGivesModuleLayoutAndSequenceCountsAndSizes() {
        // os_fe (type 2): one 39x22, 20x11, 10x5, 5x3, 2x1 module and layout per size step
        SpriteSheet fence = sheet("os_fe");
        assertEquals(5, fence.frameCount);
        assertEquals(5, fence.frameStarts.length - 1);
        assertEquals(0, fence.sequenceCount);
        int[][] sizes = {{39, 22}, {20, 11}, {10, 5}, {5, 3}, {2, 1}};
        for (int s = 0; s < 5; s++) {
            assertEquals(sizes[s][0], fence.getFrameWidth(s));
            assertEquals(sizes[s][1], fence.getFrameHeight(s));
            assertEquals(sizes[s][0], fence.getLayoutWidth(s));
            assertEquals(sizes[s][1], fence.getLayoutHeight(s));
        }
        // dm_Int (type -2, PNG modules): seven 32x32 squares and a 10x10 marker, 13 layouts of 32x32
        SpriteSheet memory = sheet("dm_Int");
        assertEquals(8, memory.frameCount);
        assertEquals(13, memory.frameStarts.length - 1);
        assertEquals(10, memory.getFrameWidth(7));
        assertEquals(10, memory.getFrameHeight(7));
        assertEquals(32, memory.getLayoutWidth(0));
        assertEquals(32, memory.getLayoutHeight(12));
        // c_mc1_run: 3 modules and 5 layouts per size step, 4 sequence groups of 5; the jump's lifted layout keeps its size
        SpriteSheet runner = sheet("c_mc1_run");
        assertEquals(15, runner.frameCount);
        assertEquals(25, runner.frameStarts.length - 1);
        assertEquals(20, runner.sequenceCount);
        assertEquals(runner.getLayoutHeight(0), runner.getLayoutHeight(4));
        assertEquals(20, runner.sequenceLengths[5]);
        assertEquals(60, runner.sequenceLengths[10]);
    }

    @Test
    public void compoundSheetsTakeSizesAndImagesFromTheirPartsAndPreparingAFileSheetKeepsIt() throws Exception {
        // test sheet t6 (type 6): one module, the 6x4 red image t60000.png, and one layout of it
        SpriteSheet files = new SpriteSheet(Assets.getInstance().loadBytes("t6", false), 0, 1, true, false, "t6");
        files.prepare();
        assertEquals(6, files.getLayoutWidth(0));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write(new byte[] {0, 5, 0, 1, 2}); // type 5, one sub-sheet: "t6"
        out.writeChars("t6");
        out.write(new byte[] {1, 1, 0}); // one compound frame of one part: t6's layout 0
        out.writeShort(0);
        out.write(new byte[] {1, 1}); // one sequence of one step
        out.writeShort(10);
        out.writeShort(0);
        SpriteSheet compound = new SpriteSheet(bytes.toByteArray(), 0, 1, true, false);
        assertEquals("width", 6, compound.getLayoutWidth(0));
        assertEquals("height", 4, compound.getLayoutHeight(0));
        Image img = Image.createImage(20, 20);
        compound.drawSequence(img.getGraphics(), 0, 0, 10, 10, 0, true);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 15, 13, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
    }

    @Test
    public void sequencesLoopOrEndAfterTheirLength() {
        // sequence 10: the jump, steps of 15, 30 and 15 (x 10 ms) = 600 ms
        SpriteSheet runner = sheet("c_mc1_run");
        runner.prepare();
        Graphics g = Image.createImage(240, 304).getGraphics();
        assertEquals(0, runner.drawSequence(g, 10, 0, 100, 100, 0, false));
        assertEquals(0, runner.drawSequence(g, 10, 150, 100, 100, 0, false));
        assertEquals(1, runner.drawSequence(g, 10, 160, 100, 100, 0, false));
        assertEquals(1, runner.drawSequence(g, 10, 450, 100, 100, 0, false));
        assertEquals(2, runner.drawSequence(g, 10, 460, 100, 100, 0, false));
        assertEquals("a non-looping sequence ends", -1, runner.drawSequence(g, 10, 600, 100, 100, 0, false));
        assertEquals("a looping one starts again", 0, runner.drawSequence(g, 10, 600, 100, 100, 0, true));
        assertEquals(1, runner.drawSequence(g, 10, 760, 100, 100, 0, true));
        assertFalse(runner.hasEnded(10, 590));
        assertTrue(runner.hasEnded(10, 600));
        assertTrue(runner.hasEnded(10, 5000));
    }

    @Test
    public void trackCollidesOnLateralAndDepthOverlapInTheCarsLayerWithSolidsOnly() {
        Track track = new Track();
        track.addSprite("os_fe", 1, 50, 100, 18, 10, 10, true, 0, 5);  // other layer
        track.addSprite("os_fe", 5, 50, 100, 18, 10, 10, false, 0, 5); // not solid
        track.addSprite("os_fe", 5, 50, 100, 18, 10, 10, true, 0, 5);
        Track.Car car = track.addSprite("c_mc1_run", 5, 50, 100, 18, 10, 10, true, 1, 1);
        track.prepare();
        assertEquals(2, track.checkCollision(car));
        int[][] hits = {{67, 100}, {33, 100}, {50, 109}, {50, 91}, {67, 109}};
        for (int[] p : hits) {
            car.x = p[0] << 16;
            car.z = p[1] << 16;
            assertEquals("hit at " + p[0] + "," + p[1], 2, track.checkCollision(car));
        }
        int[][] misses = {{68, 100}, {32, 100}, {50, 110}, {50, 90}};
        for (int[] p : misses) {
            car.x = p[0] << 16;
            car.z = p[1] << 16;
            assertEquals("miss at " + p[0] + "," + p[1], -1, track.checkCollision(car));
        }
    }

    @Test
    public void memoryScoresEachRightStepTimesTheMultiplierAndAWrongStepResetsIt() throws Exception {
        MemoryBoard board = new MemoryBoard(sheet("dm_Int"), 3, 0, null);
        board.reset();
        set(MemoryBoard.class, "sequence", new int[] {0, 1, 2});
        // down, up, then right instead of left: 10 + 10, round lost, no progress
        round(board, '\u0006', '\u0005', '\u0004');
        assertEquals(20, board.score);
        assertEquals("wrong round", 5, get(board, "phase"));
        assertEquals(0, board.getProgress());
        // all right at multiplier 1 (reset by the wrong step), then at 2 (keypad digits too)
        round(board, '\u0006', '\u0005', '\u0003');
        assertEquals(50, board.score);
        assertEquals("right round", 4, get(board, "phase"));
        assertEquals(9, board.getProgress());
        round(board, '8', '2', '4');
        assertEquals(110, board.score);
        assertEquals(18, board.getProgress());
        // first step wrong at multiplier 3: back to 1 for the rest
        round(board, '\u0005', '\u0005', '\u0003');
        assertEquals(130, board.score);
        assertEquals(18, board.getProgress());
    }

    /** One answer in the input phase, then the frame that checks it. */
    private static void round(MemoryBoard board, char... keys) throws Exception {
        set(board, "phase", 3);
        set(board, "answerEnd", Long.MAX_VALUE);
        set(MemoryBoard.class, "inputIndex", 0);
        for (char k : keys)
            board.onKey(k);
        board.update();
    }
}
