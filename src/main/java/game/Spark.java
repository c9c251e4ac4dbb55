/*
 * A particle that falls, shrinks and fades from white toward a target colour, stepped once per
 * update and removed once isDead reports true.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Spark {
    public int x;
    public int y;
    public int startColor;
    public int targetColor;
    public int velX;
    public int velY;
    public int size;
    public int red;
    public int green;
    public int blue;
    public int targetRed;
    public int targetGreen;
    public int targetBlue;

    public Spark(MemoryBoard board, int startX, int startY, int color, int vX, int vY) {
        x = startX;
        y = startY;
        velX = vX;
        velY = vY;
        // Size is 16.16 fixed point, so this is 5 pixels; losing 8192 (an eighth of a pixel) each
        // step, it drops below one pixel after 33 steps.
        size = 5 << 16;
        targetColor = color;
        targetRed = (targetColor & 0xff0000) >> 16;
        targetGreen = (targetColor & 0xff00) >> 8;
        targetBlue = targetColor & 0xff;
        // A value of -1 gives 255 in each channel, so every spark starts white.
        startColor = -1;
        red = (startColor & 0xff0000) >> 16;
        green = (startColor & 0xff00) >> 8;
        blue = startColor & 0xff;
    }

    public final void step() {
        velY++;
        x += velX;
        // Only half the vertical speed is applied, which slows the fall.
        y += velY >> 1;
        size -= 8192;
        red -= 15;

        if (red < targetRed) {
            red = targetRed;
        }

        green -= 15;

        if (green < targetGreen) {
            green = targetGreen;
        }

        blue -= 15;

        if (blue < targetBlue) {
            blue = targetBlue;
        }
    }

    public final boolean isDead() {
        if ((size < (1 << 16)) || (y > 304)) {
            return true;
        } else {
            return false;
        }
    }

    public final void draw(Graphics g) {
        g.setColor(red, green, blue);
        g.fillRect(x, y, size >> 16, size >> 16);
    }
}
