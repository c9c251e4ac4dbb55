package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race/run track driven by {@link Battle}: sprites placed along the track, a camera that
 * moves along it, and a perspective view of sky, skyline, ground, road, roadside sprites and
 * sprites on the 240x304 screen.
 *
 * Units: lateral positions x run 0..roadWidth across the road (Battle: 0..100, lanes at 16, 49,
 * 82); distances z run along the track. Sprite and camera positions are kept in 16.16 fixed
 * point. The eye sits {@link #EYE} units behind {@link #cameraZ} at height cameraHeight, so a
 * point at distance e = z - cameraZ + EYE is seen at y = HORIZON + cameraHeight * focal / e and
 * x = centre + (x - roadWidth / 2) * focal / e. focal is chosen so the road fills the screen
 * width at the camera position.
 *
 * Sprite sheets (all type 2 so far, loaded with the 5-argument constructor) carry no scaling, so
 * every track sheet holds {@link #STEPS} size steps. Step 0 is the size at distance
 * {@link #NEAR} (the player, 10 units ahead of the camera); step s is half the size of step s-1.
 * A sprite is drawn with step s while e is up to NEAR * 3/2 * 2^s, and not at all beyond the
 * last step it uses. Every layout is anchored at its bottom centre (modules at
 * dx = -width / 2, dy = -height), i.e. drawn at the projected ground point.
 *
 * - kind 0 (static: obstacles os_br/os_ho/os_oi/os_wa/os_fe, trees os_tr) and race_side:
 *   layout s = size step s, drawn with drawFrame.
 * - kind 1 (cars car1/car2, runner c_mc1_run): sequence group * STEPS + s, drawn with
 *   drawSequence at time now - animation start. Groups: 0 idle/driving, 1 running (looped),
 *   2 jump/launch (not looped; its layouts carry the lift), 3 lean, drawn as is while the sprite
 *   moves left and mirrored (transform 2) while it moves right.
 * prepare() bakes every sheet (palette row 0) into images, so sprites are drawn with drawImage
 * (alpha and clipping intact). A holding sprite blinks, hidden every other 100 ms.
 */
public final class Track {

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 304;
    private static final int CENTER_X = SCREEN_W / 2;
    /** Screen row of the horizon. */
    private static final int HORIZON = 70;
    /** Height of the horizon-coloured band above the horizon. */
    private static final int BAND = 10;
    /** Distance of the eye behind the camera position. */
    private static final int EYE = 100;
    /** Eye distance at which size step 0 has its true size. */
    private static final int NEAR = EYE + 10;
    /** Size steps in every track sheet. */
    public static final int STEPS = 5;
    /** Sequence group of the steering lean in kind-1 sheets. */
    private static final int LEAN = 3;
    /** Lateral distance of the side sprites from the road edge. */
    private static final int SIDE = 8;
    /** Depth of the checkered finish band. */
    private static final int FINISH_DEPTH = 20;

    private static final int ROAD_COLOR = 0x707070;
    private static final int ROAD_COLOR2 = 0x666666;
    private static final int CURB_COLOR = 0xE8E8E8;
    private static final int CURB_COLOR2 = 0xC03030;
    private static final int LINE_COLOR = 0xF0F0F0;

    private static int roadWidth = 100;
    private static int trackLength = 10000;
    private static int cameraHeight = 100;
    /**
     * Defaults give 240 * 100 / 100 = 240; a road half-width of 50 at eye distance 100 then
     * projects to 120 pixels, half the screen.
     */
    private static int focal = SCREEN_W * EYE / 100;
    /** Distance between side sprites; stripes on road and ground alternate every spacing/8. */
    private static int spacing = 400;
    private static int groundColor;
    private static int skyColor;
    private static int horizonColor;
    private static int finishLine;

    /** Drawn along the horizon, repeated across the screen. */
    public Image skyline;
    /** Side sprites stand on the right road edge (mirrored) instead of the left one. */
    public boolean rightSide;
    /** Number of lanes; lanes - 1 dashed lines are painted between them. */
    public int lanes;
    /** Sheet of the sprites standing along the road side every spacing units, or null. */
    public SpriteSheet sideSprite;
    /** Camera position along the track, 16.16. */
    public int cameraZ;

    private Vector added = new Vector();
    private Hashtable sheets = new Hashtable();
    /** Sprites in the order they were added; indices returned by checkCollision. */
    private Car[] sprites;
    /** Visible sprites of the current frame, farthest first. */
    private Car[] drawList;
    private int drawCount;

    /**
     * Sets the road width (lateral units), the track length (the road ends there) and the
     * camera height above the road.
     */
    public static void configure(int width, int length, int height) {
        roadWidth = width;
        trackLength = length;
        cameraHeight = height;
        // width must be non-zero, since it divides here; width 80 gives focal 300.
        focal = SCREEN_W * EYE / width;
    }

    public static void setSpacing(int n) {
        spacing = n;
    }

    public static void setGroundColor(int argb) {
        groundColor = argb;
    }

    public static void setSkyColor(int argb) {
        skyColor = argb;
    }

    public static void setHorizonColor(int argb) {
        horizonColor = argb;
    }

    /** Distance of the finish line, painted as a checkered band across the road. */
    public static void setFinishLine(int finish) {
        finishLine = finish;
    }

    /**
     * Adds a sprite and returns it.
     *
     * @param name  sprite sheet name; sprites of the same name share one sheet
     * @param layer collision group: a car only collides with solid sprites of its own layer
     * @param x     lateral position of the centre, 0..roadWidth on the road
     * @param z     distance along the track
     * @param w     width (lateral units): collision span and screen clipping
     * @param h     height: screen clipping
     * @param d     depth along the track: collision span
     * @param solid whether cars collide with it
     * @param kind  0 static picture, 1 animated car (sequences, lean, holding)
     * @param steps number of size steps used (1..STEPS); beyond the last one it is not drawn
     */
    public Car addSprite(String name, int layer, int x, int z, int w, int h, int d, boolean solid, int kind, int steps) {
        SpriteSheet sheet = (SpriteSheet) sheets.get(name);
        if (sheet == null) {
            // Each name is loaded once from /sprites/ and the sheet is shared by every later
            // sprite of that name.
            sheet = new SpriteSheet(Assets.getInstance().loadBytes(name, false), 0, 1, true, false);
            sheets.put(name, sheet);
        }
        // Stored in 16.16: lane x 49 becomes 49 << 16 = 3211264.
        Car car = new Car(sheet, layer, x << 16, z << 16, w, h, d, solid, kind, steps);
        added.addElement(car);
        return car;
    }

    /**
     * Fixes the sprite list once all sprites are added, bakes the sheets (and the side sheet)
     * into images and collects the first frame.
     */
    public void prepare() {
        Enumeration e = sheets.elements();
        while (e.hasMoreElements())
            ((SpriteSheet) e.nextElement()).prepare();
        if (sideSprite != null)
            sideSprite.prepare();
        sprites = new Car[added.size()];
        added.copyInto(sprites);
        // added is dropped, so every addSprite call must come before prepare.
        added = null;
        // drawList can hold every sprite, so collect never runs past its end.
        drawList = new Car[sprites.length];
        collect();
    }

    /**
     * Per-frame step, run before painting: moves each sprite by its own speed, notes which way
     * it moved sideways since the last frame (for the lean), and collects the visible sprites.
     */
    public void advance() {
        for (int i = 0; i < sprites.length; i++) {
            Car c = sprites[i];
            c.z += c.speed;
            // Positive after a move right, negative after a move left, 0 when standing; read
            // before lastX is updated.
            c.leanDir = c.x - c.lastX;
            c.lastX = c.x;
        }
        collect();
    }

    /** Fills drawList with the sprites ahead of the camera within their size steps, farthest first. */
    private void collect() {
        drawCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            Car c = sprites[i];
            int dz = c.z - cameraZ;
            // A sprite at or behind the camera is skipped; adding EYE turns the distance from the
            // camera into an eye distance.
            if (dz > 0 && stepFor(dz + (EYE << 16), c.steps) >= 0) {
                int j = drawCount++;
                // Insertion by z, farthest first; the strict test keeps sprites with equal z in
                // the order they were added.
                while (j > 0 && drawList[j - 1].z < c.z) {
                    drawList[j] = drawList[j - 1];
                    j--;
                }
                drawList[j] = c;
            }
        }
    }

    /** Drops the sprites, sheets and images. */
    public void release() {
        sprites = null;
        drawList = null;
        drawCount = 0;
        sheets.clear();
        skyline = null;
        sideSprite = null;
    }

    /**
     * Returns the index of the first solid sprite of the car's layer that overlaps the car
     * sideways and along the track, or -1.
     */
    public int checkCollision(Car car) {
        for (int i = 0; i < sprites.length; i++) {
            Car c = sprites[i];
            if (c == car || !c.solid || c.layer != car.layer)
                continue;
            // (w + w2) << 15 is half the summed widths in 16.16: widths 10 and 20 collide when the
            // centres are under 15 units apart, and touching spans do not.
            if (Math.abs(c.x - car.x) < ((c.w + car.w) << 15)
                    && Math.abs(c.z - car.z) < ((c.d + car.d) << 15))
                return i;
        }
        return -1;
    }

    /**
     * Size step for eye distance e16 (16.16) with the given number of steps, or -1 when farther than the last one.
     */
    private static int stepFor(int e16, int steps) {
        int e = e16 >> 16;
        // NEAR 110 gives a limit of 165 for step 0, then 330, 660, 1320 and 2640; past the limit
        // of step steps - 1 the result is -1.
        int limit = NEAR * 3 / 2;
        int s = 0;
        while (e > limit) {
            if (++s >= steps)
                return -1;
            limit <<= 1;
        }
        return s;
    }

    private static int screenX(int x16, int e16) {
        // roadWidth << 15 is the road centre in 16.16; both operands are 16.16, so the quotient is
        // in pixels, and long keeps the product from overflowing.
        return CENTER_X + (int) ((long) (x16 - (roadWidth << 15)) * focal / e16);
    }

    private static int screenY(int e16) {
        // The cast binds before the shift, so the shift happens in long: height 100, focal 240 and
        // e 100 give y 70 + 240 = 310.
        return HORIZON + (int) (((long) cameraHeight << 16) * focal / e16);
    }

    public void render(Graphics g) {
        g.setColor(skyColor);
        g.fillRect(0, 0, SCREEN_W, HORIZON);
        g.setColor(horizonColor);
        g.fillRect(0, HORIZON - BAND, SCREEN_W, BAND);
        // skyline must be set and must have non-zero width, or this loop fails or never ends.
        for (int x = 0; x < SCREEN_W; x += skyline.getWidth())
            g.drawImage(skyline, x, HORIZON, Graphics.LEFT | Graphics.BOTTOM);

        drawGround(g);

        int i = 0;
        if (sideSprite != null) {
            // side sprites stand at multiples of spacing, up to the track's end
            int far = (cameraZ >> 16) + ((NEAR * 3 / 2) << (STEPS - 1)) - EYE;
            if (far > trackLength)
                far = trackLength;
            // Side posts are walked from far to near and only while strictly ahead of the camera.
            for (int k = far / spacing; ((k * spacing) << 16) > cameraZ; k--) {
                int z = (k * spacing) << 16;
                // Sprites at or beyond each post are drawn before it, so nearer things cover
                // farther ones.
                for (; i < drawCount && drawList[i].z >= z; i++) {
                    if (!drawList[i].isPlayer)
                        drawCar(g, drawList[i]);
                }
                drawSide(g, z);
            }
        }
        for (; i < drawCount; i++) {
            if (!drawList[i].isPlayer)
                drawCar(g, drawList[i]);
        }
        // the player's own sprite stays on top
        for (i = 0; i < drawCount; i++) {
            if (drawList[i].isPlayer)
                drawCar(g, drawList[i]);
        }
    }

    /**
     * Paints ground and road row by row from the horizon down. Each row shows one distance;
     * shading, curbs and lane dashes alternate every spacing/8, the road stops at the track's
     * length and the finish band is checkered.
     */
    private void drawGround(Graphics g) {
        int stripe = spacing / 8;
        // Darkens each channel by an eighth; the mask keeps bits from crossing channels, and the
        // alpha byte is unchanged.
        int ground2 = groundColor - ((groundColor >> 3) & 0x1F1F1F);
        for (int y = HORIZON + 1; y < SCREEN_H; y++) {
            int dy = y - HORIZON;
            // Inverse of screenY: e = cameraHeight * focal / dy, so with defaults the bottom row
            // (dy 233) shows z = camera + 3.
            int z = (cameraZ >> 16) + cameraHeight * focal / dy - EYE;
            // spacing must be at least 8, or stripe is 0 and this divides by zero.
            boolean odd = ((z / stripe) & 1) != 0;
            g.setColor(odd ? ground2 : groundColor);
            g.fillRect(0, y, SCREEN_W, 1);
            if (z > trackLength)
                continue;

            // focal / e equals dy / cameraHeight, so the half-width is roadWidth / 2 * dy /
            // cameraHeight: dy 120 gives 60 pixels.
            int hw = roadWidth * dy / (2 * cameraHeight);
            int left = CENTER_X - hw;
            if (z >= finishLine && z < finishLine + FINISH_DEPTH) {
                // Two checker rows of 10 units each, with 10 squares across the road.
                int row = (z - finishLine) / (FINISH_DEPTH / 2);
                for (int k = 0; k < 10; k++) {
                    int x0 = left + 2 * hw * k / 10;
                    int x1 = left + 2 * hw * (k + 1) / 10;
                    g.setColor(((k + row) & 1) == 0 ? 0xFFFFFF : 0x000000);
                    g.fillRect(x0, y, x1 - x0, 1);
                }
                continue;
            }
            g.setColor(odd ? ROAD_COLOR2 : ROAD_COLOR);
            g.fillRect(left, y, 2 * hw, 1);
            // The +1 keeps the curb at least one pixel wide near the horizon.
            int curb = hw / 10 + 1;
            g.setColor(odd ? CURB_COLOR2 : CURB_COLOR);
            g.fillRect(left - curb, y, curb, 1);
            g.fillRect(CENTER_X + hw, y, curb, 1);
            if (!odd) {
                // The line is 1 pixel wide at the horizon and gains a pixel every 60 rows.
                int lw = 1 + dy / 60;
                g.setColor(LINE_COLOR);
                for (int k = 1; k < lanes; k++) {
                    // Line k sits k / lanes across the road: 3 lanes on width 100 put lines at 33
                    // and 66.
                    int lx = CENTER_X + (k * roadWidth / lanes - roadWidth / 2) * dy / cameraHeight;
                    g.fillRect(lx - lw / 2, y, lw, 1);
                }
            }
        }
    }

    private void drawSide(Graphics g, int z16) {
        int e16 = z16 - cameraZ + (EYE << 16);
        int s = stepFor(e16, STEPS);
        if (s < 0)
            return;
        // Side sprites stand SIDE units outside the road edge: at -8, or at 108 for width 100.
        int x = rightSide ? roadWidth + SIDE : -SIDE;
        sideSprite.drawFrame(g, s, screenX(x << 16, e16), screenY(e16), rightSide ? 2 : 0);
    }

    private void drawCar(Graphics g, Car c) {
        int e16 = c.z - cameraZ + (EYE << 16);
        int s = stepFor(e16, c.steps);
        int sx = screenX(c.x, e16);
        int sy = screenY(e16);
        int pw = (int) (((long) c.w << 16) * focal / e16);
        int ph = (int) (((long) c.h << 16) * focal / e16);
        // The sprite is skipped when its projected box lies wholly left of, right of or below the
        // screen.
        if (sx + pw / 2 < 0 || sx - pw / 2 >= SCREEN_W || sy - ph >= SCREEN_H)
            return;
        // Hidden in every odd 100 ms window of gameTime.
        if (c.holding && ((GameCanvas.gameTime / 100) & 1) != 0)
            return;
        if (c.kind == 0) {
            c.sheet.drawFrame(g, s, sx, sy, 0);
        } else {
            int group = c.anim;
            int transform = 0;
            // The jump group never shows the lean; a move right picks the mirrored lean.
            if (c.anim != 2 && c.lean != 0 && c.leanDir != 0) {
                group = LEAN;
                if (c.leanDir > 0)
                    transform = 2;
            }
            // Only the jump group is played without looping.
            c.sheet.drawSequence(g, group * STEPS + s, GameCanvas.gameTime - c.animTime,
                    sx, sy, transform, c.anim != 2);
        }
    }

    /** A sprite on the track: a car, the runner, an obstacle or a roadside tree. */
    public static final class Car {
        /** Lateral position of the centre, 16.16. */
        public int x;
        /** Distance along the track, 16.16. */
        public int z;
        /** Own speed in 16.16 per frame, added by the track's frame step (Battle moves its cars itself). */
        public int speed;
        /** The player's sprite; drawn on top of all others. */
        public boolean isPlayer;

        private final SpriteSheet sheet;
        private final int layer;
        private final int w;
        private final int h;
        private final int d;
        private final boolean solid;
        private final int kind;
        private final int steps;
        private int anim;
        private long animTime;
        private int lean;
        private int lastX;
        private int leanDir;
        private boolean holding;

        Car(SpriteSheet sheet, int layer, int x, int z, int w, int h, int d, boolean solid, int kind, int steps) {
            this.sheet = sheet;
            this.layer = layer;
            this.x = x;
            this.lastX = x;
            this.z = z;
            this.w = w;
            this.h = h;
            this.d = d;
            this.solid = solid;
            this.kind = kind;
            this.steps = steps;
        }

        /** Starts animation anim (0 idle, 1 running, 2 jump/launch) with its clock at time. */
        public void setAnimation(int anim, long time) {
            this.anim = anim;
            this.animTime = time;
        }

        /** Lean amount; while not 0 the lean pose is shown whenever the sprite moves sideways. */
        public void setLean(int n) {
            lean = n;
        }

        /** Makes the sprite blink while set. */
        public void setHolding(boolean b) {
            holding = b;
        }
    }
}
