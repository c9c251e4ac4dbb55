/*
 * Keeps an NPC on its tile and drives its stance from update. While the NPC is idle in stance 0, a
 * random roll may start stance 0 or 1; once the sheet reports that the sequence has ended, the NPC
 * drops back to stance 0. setAction, setDirection and setBaseFrame all end in configure, which
 * turns the base frame, stance and facing into one frame index. startTime then restarts, and paint
 * draws that index using the time elapsed since then.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * NPC sprite that idles in stance 0, now and then plays a random stance 0 or 1, and returns to
 * stance 0 when that sequence ends. The direction field holds the facing.
 */
public final class Npc extends Sprite {
      /**
       * Facing 0 to 3 from faceTowards; 1 and 2 draw flipped, and 1 and 3 use the first frame of
       * each pair.
       */
      private byte direction;
      private byte stage = 0;
      private byte baseFrame = 0;
      /**
       * True while a randomly started stance plays; update then waits for the sequence to end
       * instead of rolling again.
       */
      private boolean wanderActive = false;
      public boolean enabled;

      public Npc() {
            enabled = true;
            wanderActive = false;
      }

      public final byte getType() {
            return 1;
      }

      public final void setSheet(SpriteSheet ss) {
            super.setSheet(ss);
      }

      public final void update() {
            if (this.enabled) {
                  if (stage == 0 && !wanderActive) {
                        // Each update while idle starts a stance only when the roll from 1 to 100
                        // comes out below 5.
                        if (MathUtil.randomInt(1, 100) < 5) {
                              wanderActive = true;
                              setAction((byte) MathUtil.randomInt(0, 1));
                        }
                  }

                  if (wanderActive) {
                        // Timing is measured from startTime, which setAction resets, so every stance
                        // change restarts the sequence clock.
                        if (sheet.hasEnded(frame, MapView.getTime() - super.startTime)) {
                              setAction((byte) 0);
                              wanderActive = false;
                        }
                  }
            }
      }

      public final void setAction(byte code) {
            stage = code;

            this.configure((byte) 0, code, true);
            super.startTime = MapView.getTime();
      }

      /**
       * Picks the facing from which quadrant the point lies in relative to the NPC; an NPC at
       * (100,100) facing (50,50) gets direction 1. Equal coordinates count as the NPC being at or
       * right of, or at or below, the point.
       */
      public final void faceTowards(int px, int py) {
            byte dir = 0;

            if (getX() >= px && getYAnchor() >= py) {
                  dir = 1;
            } else if (getX() < px && getYAnchor() < py) {
                  dir = 0;
            } else if (getX() < px && getYAnchor() >= py) {
                  dir = 3;
            } else {
                  dir = 2;
            }

            setDirection(dir);
      }

      public final void setDirection(byte direction) {
            this.direction = direction;

            // The flip is set before setAction so the re-applied stance is drawn with the new
            // facing.
            flipped = (this.direction == 2 || this.direction == 1);
            setAction(stage);
      }

      /**
       * Changing the base frame drops the NPC back to stance 0.
       */
      public final void setBaseFrame(byte base) {
            baseFrame = base;
            setAction((byte) 0);
      }

      /**
       * x is the centre, so the left edge lies half the width to the left.
       */
      public final int getDrawX() {
            return x - (width >> 1);
      }

      public final byte getDirection() {
            return direction;
      }

      /**
       * In drawMode 0, frame names a sequence, so the size comes from that sequence's first frame
       * entry; other modes size the frame directly. The position is then snapped to the tile:
       * column 2, row 3 gives x 80, y 80.
       */
      public final void refreshSize() {
            if (drawMode == 0) {
                  byte frm = sheet.frameData[sheet.sequenceStarts[frame]];
                  width = sheet.getLayoutWidth(frm);
                  height = sheet.getLayoutHeight(frm);
            } else {
                  width = sheet.getLayoutWidth(frame);
                  height = sheet.getLayoutHeight(frame);
            }

            x = (tileCol * 32 + 16);
            y = (tileRow * 32 - 16);
      }

      private void configure(byte drawMode, byte stance, boolean forever) {
            this.stage = stance;
            this.drawMode = drawMode;

            // directions 1 and 3 use the first frame of each pair
            byte i = 1;
            if (this.direction == 1 || this.direction == 3) {
                  i = 0;
            }

            // Each stage owns a pair of frames. For example, base 4, stage 1 and direction 2
            // gives 4 + 2 + 1 = 7.
            this.frame = (byte) (baseFrame + this.stage * 2 + i);

            this.looping = forever;
            this.finished = false;
      }

      public final void paint(Graphics g, long time, int camX, int camY) {
            // Time given to the sheet is measured from startTime, so each setAction restarts the
            // animation.
            long ms = time - super.startTime;

            switch (drawMode) {
                  case 0:
                        if (this.looping) {
                              drawResult = sheet.drawSequence(g, frame, ms, (x - camX), (y - camY), flipped ? 2 : 0, looping);
                        } else {

                              drawResult = sheet.drawSequence(g, frame, ms, (x - camX), (y - camY), flipped ? 2 : 0, looping);

                              // Only non-looping draws can end; a -1 from drawSequence marks the
                              // sprite finished.
                              if (drawResult == -1) {
                                    finished = true;
                              }
                        }
                        break;
                  // Modes 1 and 2 draw a single frame without timing.
                  case 1:
                        sheet.drawFrame(g, frame, (x - camX), (y - camY), flipped ? 2 : 0);
                        break;
                  case 2:
                        sheet.paintFrame(g, frame, (x - camX), (y - camY), flipped ? 2 : 0);
            }
      }
}
