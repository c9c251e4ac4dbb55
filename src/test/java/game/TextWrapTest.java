/*
 * Checks BitmapFont wrapping on the shipped small and big fonts, which only exist after the game
 * has started. wrapText returns one short array per line: the first and last character index,
 * inclusive, and the pixel width. getWrappedHeight is lines × (height + leading), and drawWrapped
 * clips lines that don't fit with their leading. The fonts are also checked for a glyph for every
 * language character.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.grease.Mid;

/** BitmapFont's line breaking and heights with the shipped fonts (loaded by a started game). */
public class TextWrapTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        waitForState(6, 3);
    }

    /**
     * measureWidth is taken as the pixel width; a zero width is read as a missing glyph by the
     * last test.
     */
    private static int width(BitmapFont font, String text) {
        return font.measureWidth(text.toCharArray());
    }

    @Test
    public void linesBreakAtSpacesAndNewlinesOnlyWhenTheNextWordDoesNotFit() {
        BitmapFont font = GameCanvas.smallFont2;
        char[] text = "AB CD".toCharArray();
        int full = width(font, "AB CD");
        // "AB CD" spans indices 0 to 4, so a box one pixel wider than the text keeps a single line
        // {0, 4, full}.
        assertArrayEquals(new short[][] {{0, 4, (short) full}}, font.wrapText(text, full + 1));
        // the word must fit with room to spare: at exactly its width it moves to the next line
        assertArrayEquals(new short[][] {{0, 1, (short) width(font, "AB")}, {3, 4, (short) width(font, "CD")}},
            font.wrapText(text, full));
        assertArrayEquals("a newline always breaks", new short[][] {{0, 1, (short) width(font, "AB")}, {3, 4, (short) width(font, "CD")}},
            font.wrapText("AB\nCD".toCharArray(), 240));
        // The 16-letter word alone is wider than 10 px, yet it stays whole on one line.
        assertEquals("a word wider than the box keeps its own line", 1, font.wrapText("ABCDEFGHIJKLMNOP".toCharArray(), 10).length);
        assertEquals(3 * (font.height + font.leading), font.getWrappedHeight("A\nB\nC".toCharArray(), 240));
    }

    @Test
    public void helpTextWrapsInsideTheDialogBoxAndCoversEveryWord() {
        BitmapFont font = GameCanvas.smallFont2;
        char[] help = GameCanvas.langStrings[26].toCharArray();
        // The box is the screen's 240 px minus the menu's left margin and 8 px.
        int box = 240 - MenuLayout.left - 8;
        short[][] lines = font.wrapText(help, box);
        StringBuilder joined = new StringBuilder();
        for (short[] line : lines) {
            // Each line must be strictly narrower than the box, matching the rule that text at
            // exactly the box width does not fit.
            assertTrue("line " + new String(help, line[0], line[1] - line[0] + 1) + " is " + line[2], line[2] < box);
            joined.append(new String(help, line[0], line[1] - line[0] + 1)).append(' ');
        }
        // Rejoining the lines with single spaces must rebuild the text with newlines as spaces, so
        // no word is lost or repeated.
        assertEquals(new String(help).replace('\n', ' ') + " ", joined.toString());
        assertEquals(lines.length * (font.height + font.leading), font.getWrappedHeight(help, box));
    }

    @Test
    public void onlyLinesThatFitWithTheirLeadingAreDrawn() {
        BitmapFont font = GameCanvas.smallFont2;
        int box = 3 * font.height; // two lines and their leading fit, a third would end below
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 60);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 60);
        // The text has four lines, but box is 3 × height, so only lines whose leading also fits
        // are drawn.
        font.drawWrapped(g, "HHH\nHHH\nHHH\nHHH", 0, 0, 240, box, 20);
        int[] rgb = new int[240 * 60];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        int lowest = -1;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0xFF00FF) lowest = i / 240;
        assertTrue("second line drawn, lowest ink at " + lowest, lowest >= font.height + font.leading);
        assertTrue("nothing below the box, lowest ink at " + lowest, lowest < box);
    }

    @Test
    public void theFontsHaveAGlyphForEveryCharacterOfEveryLanguage() throws Exception {
        for (String code : Mid.languageCodes) {
            // Each language file is read as UTF-8, and the language names are added because the
            // language menu draws them too.
            String text = new String(Assets.getInstance().loadBytes("lang" + code + ".dat", true), "UTF-8");
            for (char c : (text + String.join("", Mid.languageNames)).toCharArray()) {
                // Spaces, line breaks and '^' are skipped and need no glyph.
                if (c == ' ' || c == '\n' || c == '\r' || c == '^') continue;
                assertTrue("small font lacks '" + c + "' (" + code + ")", width(GameCanvas.smallFont2, String.valueOf(c)) > 0);
                assertTrue("big font lacks '" + c + "' (" + code + ")", width(GameCanvas.bigFont, String.valueOf(c)) > 0);
            }
        }
    }
}
