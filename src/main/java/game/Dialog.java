/*
 * Runs a modal text screen on the canvas. A private constructor fixes the box geometry from a
 * layout code and wraps the text. One of two blocking static entry points stores the instance in a
 * GameCanvas slot and spins until a key closes it. showStory uses runLoop, which advances fixed 40
 * ms ticks for held scrolling, the screenType 2 input delay and the exit prompt; runScreen uses
 * runMainLoop, which only repaints and afterwards restarts music. Both loops sleep 5 ms per pass
 * and drain the key queue through handleInput, which sets result and clears running.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import z.grease.Mid;

public final class Dialog {
      /**
       * Set only when a key closes the screen: 1 for the left button, and 2 for the right button
       * on screenType 1; a right-button close on screenType 0 leaves it at 0.
       */
      public int result = 0;
      public GameCanvas game;
      /**
       * Selects key handling: types 0, 2, 3 and 4 close with the left button, type 0 also with the
       * right, type 1 with either, and type 2 also blocks input for its first second.
       */
      public int screenType = 0;
      /**
       * Index 0 to 6 into the fixed box rectangles set in initialize; any other value leaves the
       * box at 0,0 with zero size.
       */
      public int layout = 0;
      /**
       * Alignment code passed to drawWrappedChars when the text is not scrollable.
       */
      public int anchor;

      public BitmapFont font;

      public char[] text = new char[0];
      /**
       * Wrapped line ranges from font.wrapText for textWidth; assigned only when text is non-null.
       */
      public short[][] lines;

      public char[] title = new char[0];

      public int x = 0;
      public int y = 0;
      public int width = 0;
      public int height = 0;
      public int centerX = 0;
      public int topY = 0;
      public int bottomY = 0;
      public int markerSize = 0;
      public int margin = 0;

      public int textX = 0;
      public int textY = 0;
      public int textWidth = 0;
      public int textHeight = 0;
      /**
       * Pixel height of all wrapped lines: one line step per line minus the trailing leading, so
       * 10 lines of height 12 with leading 2 give 140 - 2 = 138.
       */
      public int totalTextHeight = 0;

      /**
       * Held-scroll direction: -1 none, 1 up, 2 down; tick repeats the scroll each step until a
       * new key or a release event clears it.
       */
      public int pendingScroll = -1;
      public boolean scrollable = false;

      /**
       * False while a screenType 2 dialog waits out its first second; handleInput leaves keys
       * queued until it turns true.
       */
      public boolean inputReady = true;

      /**
       * Pixels scrolled from the top, kept between 0 and the offset that puts the last line at the
       * bottom of the text area.
       */
      public int scrollOffset = 0;
      public int visibleLines = 0;

      public long lastTickTime = 0L;

      public byte leftButton;
      public byte rightButton;

      /**
       * Static clock in milliseconds, advanced 40 per tick and shared by every dialog; timeMark
       * keeps its value from when a screenType 2 dialog opened.
       */
      public static long elapsedTime = 0L;
      private static long timeMark = 0L;
      /**
       * Cleared by handleInput to end whichever loop is running.
       */
      private boolean running;

      private Dialog(int screenType, int layout, char[] title, char[] text, BitmapFont font, GameCanvas game, byte leftButton, byte rightButton, int anchor) {
            initialize(screenType, layout, title, text, font, game, leftButton, rightButton, anchor);
      }

      /**
       * Sets all state for a fresh dialog; the box rectangle must be chosen first because every
       * text metric below is derived from it.
       */
      private void initialize(int screenType, int layout, char[] title, char[] text, BitmapFont font, GameCanvas game, byte leftButton, byte rightButton, int anchor) {
            this.screenType = screenType;
            this.layout = layout;

            this.text = text;
            this.title = title;

            this.leftButton = leftButton;
            this.rightButton = rightButton;

            this.font = font;
            this.game = game;

            this.scrollable = false;
            this.inputReady = true;

            this.anchor = anchor;

            // Each layout picks a fixed box inside the 240 by 304 canvas; layout 0 stops 35 pixels
            // short of the bottom, leaving a height of 269.
            switch (this.layout) {
                  case 0:
                        this.x = 0;
                        this.y = 0;
                        this.width = (240 - (this.x << 1));
                        this.height = (304 - this.y - 35);
                        break;
                  case 1:
                        this.x = 0;
                        this.y = 104;
                        this.width = 240;
                        this.height = 181;
                        break;
                  case 2:
                        // Layout 2 narrows to a 198-wide box only when screenIndex is non-zero and
                        // menuState is 5 or 14; every other case uses the full-width band.
                        if (GameCanvas.screenIndex == 0) {
                              this.x = 0;
                              this.y = 50;
                              this.width = 240;
                              this.height = 204;
                        } else {
                              if (GameCanvas.menuState == 5 || GameCanvas.menuState == 14) {
                                    this.x = 21;
                                    this.y = 50;
                                    this.width = 198;
                                    this.height = 254;
                              } else {
                                    this.x = 0;
                                    this.y = 50;
                                    this.width = 240;
                                    this.height = 204;
                              }
                        }
                        break;
                  case 3:
                        this.x = 10;
                        this.y = 19;
                        this.width = 220;
                        this.height = 266;
                        break;
                  case 4:
                        this.x = 0;
                        this.y = 0;
                        this.width = (240 - (this.x << 1));
                        this.height = (304 - (this.y << 1));
                        break;
                  case 5:
                        this.x = 0;
                        this.y = 0;
                        this.width = 240;
                        this.height = 304;
                        break;
                  case 6:
                        this.x = MenuLayout.left;
                        this.y = 114;
                        this.width = (240 - MenuLayout.left);
                        this.height = 161;
            }

            // Worked example for layout 0 (240 by 269 at 0,0): centerX 120, topY 4, bottomY 265,
            // textX 4, textY 16, textWidth 232 and textHeight 269 - 8 - 16 - 8 = 237, leaving room
            // above and below the text for the scroll markers.
            this.centerX = (this.x + (this.width >> 1));
            this.topY = (this.y + 4);
            this.bottomY = (this.y + this.height - 4);
            // margin is also the number of rows in each scroll marker, and markerSize is the width
            // of its widest row.
            this.margin = 8;
            this.markerSize = (this.margin * 2);
            this.textX = (this.x + 4);
            this.textY = (this.topY + this.margin + 4);
            this.textWidth = (this.width - 8);
            this.textHeight = (this.height - 8 - (this.margin << 1) - 8);

            if (text != null) {
                  // Wrapping uses the text width, so changing a layout width changes the line
                  // count and whether scrolling is needed.
                  this.lines = font.wrapText(text, this.textWidth);
                  this.totalTextHeight = (this.lines.length * (font.height + font.leading) - font.leading);

                  this.pendingScroll = -1;

                  // Scrolling is enabled only when the wrapped text is taller than the text area;
                  // shorter text is drawn once using the anchor instead.
                  if (this.totalTextHeight > this.textHeight) {
                        this.scrollable = true;
                  }
            }

            // Counts the whole line steps that fit: with textHeight 237 and a 14-pixel step this
            // is 16. font must be non-null here even when text is null.
            this.visibleLines = (this.textHeight / (font.height + font.leading));

            // Layout 3 centres short text vertically; the subtraction binds before the shift, so
            // textHeight 234 and a text height of 100 move textY down by 67.
            switch (this.layout) {
                  case 3:
                        if (!this.scrollable) {
                              this.textY += (this.textHeight - this.totalTextHeight >> 1);
                        }

                        break;
            }

            // screenType 2 records the clock and blocks input; tick reopens input once more than
            // 1000 ms have passed, which takes 26 ticks.
            switch (this.screenType) {
                  case 2:
                        timeMark = elapsedTime;
                        this.inputReady = false;
            }
      }

      public final void paint(Graphics g) {
            // Full clip first so the background covers the whole canvas; paintText narrows the
            // clip, so it is reset again before the overlay and markers.
            g.setClip(0, 0, 240, 304);

            paintBackground(g);
            paintText(g);

            g.setClip(0, 0, 240, 304);

            paintOverlay(g);

            if (this.scrollable) {
                  paintScrollMarkers(g, 0xFF48E5);
            }

            GameCanvas.drawButtons(g, this.leftButton, this.rightButton, false);
      }

      /**
       * Layout 5 draws the buttons an extra time with the last flag set, after the text; other
       * layouts draw nothing here.
       */
      private void paintOverlay(Graphics g) {
            switch (this.layout) {
                  case 5:
                        GameCanvas.drawButtons(g, this.leftButton, this.rightButton, true);
            }
      }

      /**
       * Layouts 0, 3 and 5 clear to black; the rest draw the backdrop, over the game world when
       * gameState is 10, 9 or 5.
       */
      private void paintBackground(Graphics g) {
            switch (this.layout) {
                  case 0:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 304);
                        break;
                  case 3:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 304);
                        break;
                  case 5:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 304);
                        break;
                  default:
                        if (GameCanvas.gameState == 10 || GameCanvas.gameState == 9 || GameCanvas.gameState == 5) {
                              GameCanvas.drawWorld(g);
                        }
                        GameCanvas.drawBackdrop(g);
            }
      }

      private void paintText(Graphics g) {
            g.setClip(0, 0, 240, 304);

            if (this.title != null) {
                  if (!title.equals("")) {
                        // Layouts 2 and 5 put the title in a 50-pixel band at the top; the others
                        // put it in a 28-pixel band at y 85, shifted left by Mid.centerX.
                        switch (this.layout) {
                              case 2:
                              case 5:
                                    GameCanvas.bigFont.drawWrappedChars(g, this.title, 0, 0, 240, 50, 3);
                                    break;
                              default:
                                    GameCanvas.bigFont.drawWrappedChars(g, this.title, 150 - Mid.centerX, 85, 240, 28, 3);
                        }
                  }
            }

            if (GameCanvas.debug) {
                  g.setColor(0xFF0000);
                  g.drawRect(this.textX, this.textY - 1, this.textWidth, this.textHeight + 2);
            }

            // Except on layout 3, text is clipped to the text rectangle plus one pixel above and
            // below, so scrolled lines do not spill over the markers or title.
            if (this.layout != 3) {
                  g.setClip(0, 0, 240, 304);
                  g.setClip(this.textX, this.textY - 1, this.textWidth, this.textHeight + 2);
            }

            if (this.text != null) {
                  switch (this.screenType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                              if (this.scrollable) {
                                    this.font.drawLines(g, this.text, this.lines, this.textX, this.textY - this.scrollOffset % (this.font.height + this.font.leading) + 1, this.textWidth, 1, this.scrollOffset / (this.font.height + this.font.leading), this.visibleLines + 1);
                              } else {
                                    this.font.drawWrappedChars(g, this.text, this.textX, this.textY + 1, this.textWidth, this.textHeight, this.anchor);
                              }
                                    break;
                  }
            }
      }

      /**
       * Each marker is a stack of margin rows shrinking by 2 pixels, from 16 wide down to 2,
       * centred on centerX. The bottom one narrows downward and shows while more text lies below;
       * the top one narrows upward and shows while scrollOffset is above 0. Each row is drawn in
       * white starting one pixel further left, then in color, leaving a white left edge.
       */
      private void paintScrollMarkers(Graphics g, int color) {
            if (this.scrollable) {
                  g.setColor(color);

                  g.setClip(0, 0, 240, 304);

                  for (int i = 0; i < this.margin; i++) {
                        int size = this.markerSize - 2 * i;
                        int lx = this.centerX - size / 2;

                        if (this.scrollOffset < (this.lines.length - this.visibleLines) * (this.font.height + this.font.leading)) {
                              g.setColor(0xFFFFFF);
                              g.drawLine(lx - 1, this.bottomY - this.margin + i, lx + size - 1, this.bottomY - this.margin + i);
                              g.setColor(color);
                              g.drawLine(lx, this.bottomY - this.margin + i, lx + size - 1, this.bottomY - this.margin + i);
                        }

                        if (this.scrollOffset > 0) {
                              g.setColor(0xFFFFFF);
                              g.drawLine(lx - 1, this.topY + this.margin - i - 1, lx + size - 1, this.topY + this.margin - i - 1);
                              g.setColor(color);
                              g.drawLine(lx, this.topY + this.margin - i - 1, lx + size - 1, this.topY + this.margin - i - 1);
                        }
                  }
            }
      }

      /**
       * Blocks until the dialog closes and then returns its result. The instance sits in
       * GameCanvas.activeDialog only while runLoop runs, and transOffset is set to -120 on the way
       * out.
       */
      public static int showStory(int screenType, int layout, char[] text, char[] title, BitmapFont font, GameCanvas game, byte leftButton, byte rightButton, int anchor) {
            GameCanvas.activeDialog = new Dialog(screenType, layout, title, text, font, game, leftButton, rightButton, anchor);
            GameCanvas.activeDialog.runLoop();

            int choice = GameCanvas.activeDialog.result;

            GameCanvas.transOffset = -120;
            GameCanvas.activeDialog = null;

            System.gc();

            return choice;
      }

      /**
       * Blocks on runMainLoop with the instance in GameCanvas.activeMenu and always returns 0, so
       * callers cannot tell which key closed it.
       */
      public static int runScreen(int screenType, int layout, char[] text, char[] title, BitmapFont font, GameCanvas game, byte leftButton, byte rightButton, int anchor) {
            GameCanvas.activeMenu = new Dialog(screenType, layout, title, text, font, game, leftButton, rightButton, anchor);

            // A player with animType 1 is reset, and its previous position is set to its current
            // one, before the screen opens.
            if (GameCanvas.player != null) {
                  if (GameCanvas.player.animType == 1) {
                        GameCanvas.player.reset();
                        GameCanvas.player.prevX = GameCanvas.player.getX();
                        GameCanvas.player.prevY = GameCanvas.player.getYAnchor();
                  }
            }
            // Input and held keys are cleared first so that a key pressed before the screen opened
            // does not close it at once.
            GameCanvas.input.reset();
            GameCanvas.clearHeldKeys();
            GameCanvas.activeMenu.runMainLoop();
            GameCanvas.activeMenu = null;

            return 0;
      }

      /**
       * One 40 ms step of the runLoop clock.
       */
      private void tick() {
            elapsedTime += 40L;

            // A pending exit opens a nested confirmation screen through runScreen, which blocks;
            // the flag is cleared only after that screen closes, and this tick then skips
            // scrolling and the input-delay check.
            if (GameCanvas.exitPending) {
                  runScreen(1, 5, GameCanvas.langStrings[29].toCharArray(), GameCanvas.langStrings[49].toCharArray(), GameCanvas.bigFont, Mid.canvas, (byte) 1, (byte) 0, 3);
                  GameCanvas.exitPending = false;

                  return;
            }

            // Held scroll moves 7 pixels per tick, which is 175 pixels per second at 25 ticks per
            // second.
            if (this.scrollable) {
                  if (this.pendingScroll == 1) {
                        scroll(7, true);
                  } else if (this.pendingScroll == 2) {
                        scroll(7, false);
                  }
            }

            if ((this.screenType == 2) && (elapsedTime - timeMark > 1000L)) {
                  this.inputReady = true;
            }
      }

      /**
       * Does nothing while inputReady is false. Otherwise every queued key is handled in one call,
       * and eventType is then set to -100.
       */
      private void handleInput() {
            if (GameCanvas.input != null) {
                  if (this.inputReady) {
                        while (GameCanvas.input.hasKey) {
                              // Any new key stops a held scroll; a scroll key below sets it again.
                              this.pendingScroll = -1;

                              char action = GameCanvas.input.nextKey();

                              // Every key goes to the debug handler before the dialog acts on it.
                              this.game.handleDebugKey(action);

                              switch (GameCanvas.input.eventType) {
                                    case 0:
                                          switch (action) {
                                                case 0:
                                                      switch (this.screenType) {
                                                            case 0:
                                                            case 2:
                                                            case 3:
                                                            case 4:
                                                                  // screenTypes 0, 2, 3 and 4 fall through into case
                                                                  // 1. Whenever leftButton is non-zero, a left key
                                                                  // closes with result 1. The continue statements skip
                                                                  // to the next key without closing.
                                                                  if (this.leftButton == 0) {
                                                                        continue;
                                                                  }
                                                            case 1:
                                                                  if (this.leftButton == 0) {
                                                                        continue;
                                                                  }
                                                                  this.result = 1;
                                                                  this.running = false;
                                                                  break;
                                                      }
                                                      break;
                                                case 1:
                                                      // On screenType 0 a right key closes without setting
                                                      // result, so it stays 0; on screenType 1 it closes
                                                      // with 2; other types ignore it.
                                                      switch (this.screenType) {
                                                            case 0:
                                                                  if (this.rightButton == 0) {
                                                                        continue;
                                                                  }
                                                                  break;
                                                            case 1:
                                                                  if (this.rightButton != 0) {
                                                                        this.result = 2;
                                                                  } else {
                                                                        continue;
                                                                  }
                                                                  break;
                                                            default:
                                                                  continue;
                                                      }
                                                      this.running = false;
                                                      break;
                                                case 5:
                                                // Keys 5 and '2' scroll up at once and keep
                                                // scrolling in tick while held; keys 6 and '8' do
                                                // the same downward.
                                                case '2':
                                                      if (this.scrollable) {
                                                            this.pendingScroll = 1;
                                                            scroll(7, true);
                                                      }
                                                      break;
                                                case 6:
                                                case '8':
                                                      if (this.scrollable) {
                                                            this.pendingScroll = 2;
                                                            scroll(7, false);
                                                      }
                                          }
                                          break;
                                    case 1:
                                          // eventType 1 stops held scrolling.
                                          this.pendingScroll = -1;
                                          break;
                                    default:
                                          break;
                              }
                        }

                        // Marks the last event as handled after the queue is drained.
                        GameCanvas.input.eventType = -100;
                  }
            }
      }

      /**
       * A true direction lowers the offset, moving toward the top. The maximum is (lines -
       * visibleLines) line steps: with 20 lines, 16 visible and a 14-pixel step it is 56, so 52 +
       * 7 becomes 56. When all lines fit, the maximum is negative and the second check brings the
       * offset back to 0.
       */
      private void scroll(int amount, boolean direction) {
            this.scrollOffset += amount * ((direction) ? -1 : 1);

            if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (font.height + font.leading)) {
                  this.scrollOffset = ((this.lines.length - this.visibleLines) * (font.height + font.leading));
            }

            if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
            }
      }

      /**
       * Fixed-step loop: elapsed time collects in GameCanvas.acc, and each whole 40 ms above it
       * runs one tick, stopping early if a tick closes the dialog; the leftover carries over to
       * the next pass.
       */
      private void runLoop() {
            GameCanvas.input.reset();

            GameCanvas.lastFrameTime = System.currentTimeMillis();
            GameCanvas.acc = 0;

            this.running = true;

            while (this.running) {
                  GameCanvas.done = false;

                  for (GameCanvas.acc = (int) (GameCanvas.acc + GameCanvas.elapsedTicks()); (GameCanvas.acc > 40) && (this.running); GameCanvas.acc -= 40) {
                        GameCanvas.done = true;

                        tick();
                  }

                  // Repaints only when at least one tick ran, so there is at most one frame per
                  // pass.
                  if (GameCanvas.done) {
                        this.game.repaint();
                        this.game.serviceRepaints();
                  }

                  try {
                        Thread.sleep(5L);
                  } catch (InterruptedException ex) {
                        ex.printStackTrace();
                  }

                  // Input is read after the repaint and the sleep; a key that closes the dialog
                  // ends the loop at the next check.
                  handleInput();
            }

            GameCanvas.input.reset();
      }

      /**
       * Milliseconds since the previous call, capped at 120 so a long stall adds at most 120 ms to
       * the accumulator.
       */
      private long frameDelta() {
            long now = System.currentTimeMillis();
            long delta = now - this.lastTickTime;

            this.lastTickTime = now;

            if (delta < 120L) {
                  return delta;
            }

            return 120L;
      }

      /**
       * Like runLoop but without ticks: 40 ms steps are only counted to decide whether to repaint.
       * Because tick is never called here, a scroll key moves the text only once per press.
       */
      private void runMainLoop() {
            // Stays false unless the menu track is chosen, which plays looped.
            boolean loop = false;
            long acc = 0L;

            this.lastTickTime = System.currentTimeMillis();
            this.running = true;

            while (this.running) {
                  boolean needsRepaint = false;

                  for (acc += frameDelta(); acc > 40L; acc -= 40L) {
                        needsRepaint = true;
                  }

                  if (needsRepaint) {
                        this.game.repaint();

                        this.game.serviceRepaints();
                  }

                  try {
                        Thread.sleep(5L);
                  } catch (InterruptedException ex) {
                        ex.printStackTrace();
                  }

                  handleInput();
            }

            GameCanvas.input.reset();

            // Clears GameCanvas.restore when the screen closes.
            GameCanvas.restore = false;

            // After the screen closes, music restarts if Mid.soundOn is set.
            if (Mid.soundOn) {
                  byte track = 0;
                  boolean stopOthers = true;

                  // States 6 and 4 use the menu track. Otherwise savedTrack is consumed once, or a
                  // random midiArr entry is used when none was saved.
                  if (GameCanvas.gameState == 6 || GameCanvas.gameState == 4) {
                        track = GameCanvas.menuMidi;
                        stopOthers = true;
                        loop = true;
                  } else {
                        GameCanvas.currentTrack = GameCanvas.savedTrack;
                        GameCanvas.savedTrack = -1;

                        if (GameCanvas.currentTrack == -1) {
                              GameCanvas.currentTrack = GameCanvas.midiArr[MathUtil.randomInt(0, 2)];
                        }

                        // A PREFETCHED track triggers exactly one more random pick.
                        if (MusicPlayer.getTrackState(GameCanvas.currentTrack) == Player.PREFETCHED) {
                              GameCanvas.currentTrack = GameCanvas.midiArr[MathUtil.randomInt(0, 2)];
                        }

                        track = GameCanvas.currentTrack;
                        stopOthers = true;
                        loop = false;
                  }

                  GameCanvas.playSound(track, stopOthers, loop, true);
            }
      }
}
