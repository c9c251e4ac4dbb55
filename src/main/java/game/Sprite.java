package game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int x;
	public int y;
	public int width;
	public int height;
	public byte tileCol;
	public byte tileRow;
        public boolean active = true;
	public boolean visible;
	public short sheetIndex;
	public int frame;
        public int drawResult;
	public byte drawMode;
	public boolean looping;
	public boolean flipped;
	public short tag;

        public SpriteSheet sheet;
	public boolean finished;
	public Sprite() {
                // Starting the timer up to 5000 time units in the past puts new sprites at
                // different points in their animations.
                startTime = MathUtil.randomInt((int) MapView.getTime() - 5000,
                                               (int) MapView.getTime());
        }

        public final void activate() {
            active = true;
        }

        public final void deactivate() {
            active = false;
        }
        public byte getType() {
            return 0;
        }
        public byte animType;
        public long startTime;
        public final void setAnimation(byte type, long start) {
            animType = type;
            startTime = start;
        }

        public int getDrawX() {
            if (flipped) {
                // A flipped sprite is shifted one whole width further left than the unflipped one.
                return x - width - (width >> 1);
            } else {
                return x - (width >> 1);
            }
	}

	public int getTop() {
		return y - height;
	}

	public int getY() {
		return y;
	}
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}
	/**
	 * @param x the x to set
	 */
	public void setX(int x) {
		this.x = x;
	}
	/**
	 * @return the yAnchor
	 */
	public int getYAnchor() {
		// The Y anchor is the sprite's bottom edge; getTop subtracts the height, and paint and the
		// depth sort use this value.
		return y;
	}
	/**
	 * @param y the y to set
	 */
	public void setY(int y) {
		this.y = y;
	}
	
	public void update() {
	}

	/**
	 * Restarts the animation timer at the current time.
	 */
	public final void resetTimer() {
        startTime = MapView.getTime();
    }
	 

	/**
	 * Initializes (or restarts) an animation sequence. Resets the timer and
	 * delegates to {@link #setFrame} in draw mode 0.
	 *
	 * @param sequence    index of this animation in the sprite sheet
  	 * @param loop        flag passed on to {@link #setFrame}
	 */
	public final void startAnimation(int sequence, boolean loop) {
		resetTimer();


                // Draw mode 0 plays a sequence; the loop flag sets looping.
                setFrame((byte)0, sequence, loop);
	}
	
	/**
	 * Draws the sprite with the current sheet according to its draw mode.
	 * @param graphics
	 * @param time current time
	 * @param scrollOffsetX
	 * @param scrollOffsetY
	 */
    public void paint(Graphics graphics, long time, int scrollOffsetX, int scrollOffsetY) {
        if (sheet == null) {
            return;
        }

        // The sheet gets time since this sprite's start, not absolute time.
        long animTime = time - startTime;

        switch (drawMode) {
            case 0:
                if (looping) {
                    // In looping mode any exception from drawing is swallowed and finished is
                    // never set.
                    try {
                        drawResult = sheet.drawSequence(graphics, frame, animTime,
                                                x - (width >> 1) - scrollOffsetX,
                                                y - scrollOffsetY, flipped ? 2 : 0, looping);
                    } catch (Exception ex) {
                    }
                } else {
                    drawResult = sheet.drawSequence(graphics, frame, animTime, x - (width >> 1) - scrollOffsetX,
                                            y - scrollOffsetY, (flipped ? 2 : 0), looping);
                    // A result of -1 from a non-looping sequence marks the sprite finished;
                    // setFrame clears it again.
                    if (drawResult == -1) {
                        finished = true;
                    }
                }
                break;
            case 1:
                sheet.drawFrame(graphics, frame, x - (width >> 1) - scrollOffsetX, y - scrollOffsetY, flipped ? 2 : 0);
                break;
            case 2:
                sheet.paintFrame(graphics, frame,
                                         x - (width >> 1) - scrollOffsetX, y - scrollOffsetY, flipped ? 2 : 0);
                break;
        }
    }
	
	/**
	 * Sets the animation frame and rendering mode for this sprite.
	 * <br><br>
	 * The renderer supports three draw modes:
	 * <ul>
	 *   <li><b>0</b> - Animation sequence; marks the sprite finished
	 *       when a non-looping sequence ends.</li>
	 *   <li><b>1</b> - Single frame drawn with the sheet's drawFrame.</li>
	 *   <li><b>2</b> - Single frame drawn with the sheet's paintFrame.</li>
	 * </ul>
	 *
	 * @param drawMode the rendering mode (0, 1, or 2)
	 * @param frame the frame index to display 
	 *             (meaning depends on drawMode)
	 * @param looping flag passed to the sheet
	 *               (used only for drawMode 0)
	 */
	public final void setFrame(byte drawMode, int frame, boolean looping) {
		this.drawMode  = drawMode;
		this.frame     = frame;
		this.looping   = looping;
                finished = false;
	}
	
	public void setSheet(SpriteSheet sheet){
            this.sheet = sheet;
	}

	public void refreshSize() {
            int frameId;
            if (drawMode == 0) { // first frame of the animation sequence
                // In mode 0 the frame is a sequence index, so its first frame is looked up through
                // the sheet tables.
                byte sequenceFrame = sheet.frameData[sheet.sequenceStarts[frame]];
                width = sheet.getLayoutWidth(sequenceFrame);
                frameId = sequenceFrame;
            } else {
                width = sheet.getLayoutWidth(frame);
                frameId = frame;
            }
            height = sheet.getLayoutHeight(frameId);
            // x is the horizontal centre and y the top of the tile, both from the 32-pixel tile
            // grid.
            x = tileCol * 32 + (width >> 1);
            y = tileRow * 32;
	}
        
        public void faceTowards(int deltaX, int deltaY) {
        }
        public byte getDirection() {
            return 0;
        }
	public void setAction(byte action) {
	}


    public void setDirection(byte direction) {
    }
}
