/*
 * Moves a sprite in fixed-point coordinates and chooses its animation from the animType value.
 * Each tick first calls turnTo, which, when a direction is held, writes the candidate next
 * position into prevX and prevY while x and y stay put; then updateState, for animType 1, runs
 * canStep on that candidate and copies it into x and y when both probed corners are free. On a
 * blocked step chooseTurn may set the shared static want flags, so later ticks side-step around
 * the obstacle until a forward step succeeds and endDetour clears them. animTypes 2 and 3 call
 * reset when their animation ends.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite {
	private int action;
	public byte direction;
	public boolean canMove;
	public int prevX;
	public int prevY;
	/**
	 * These statics are shared by every Player; chooseTurn and endDetour use the want flags,
	 * pathPending and targetX only for the instance that is GameCanvas.player, while stepTo in any
	 * instance consumes stepOverride.
	 */
	public static boolean wantUp = false;
	public static boolean wantDown = false;
	public static boolean wantLeft = false;
	public static boolean wantRight = false;
	public static boolean pathPending = false;
	/**
	 * One step's length in fixed point, or -1 for the default 4096 (4 pixels); stepTo sets it back
	 * to -1 after a single use.
	 */
	public static int stepOverride = -1;
	public static int targetX;
	public long nextThinkTime;
	public byte boxWidth;
	public byte boxHeight;

	/**
	 * x and y are pixels, shifted into fixed point; prevX and prevY start equal to the position.
	 */
	public Player(int x, int y) {
		this.width = 28;
		this.height = 74;
		this.visible = true;
		this.direction = 0;
		this.boxWidth = (byte)28;
		this.boxHeight = (byte)8;
		super.x = x << 10;
		super.y = y << 10;
		this.prevX = super.x;
		this.prevY = super.y;
		this.looping = true;
		this.reset();
	}

	public final void syncGlobals() {
		GameCanvas.cX = this.getX();
		GameCanvas.cY = this.getYAnchor();
		GameCanvas.tX = this.getX();
		GameCanvas.tY = this.getYAnchor();
		GameCanvas.moving = false;
	}

	public final byte getType() {
		return -100;
	}

	// positions are kept in fixed point with 10 fractional bits
	public final int getX() {
		return super.x >> 10;
	}

	public final int getYAnchor() {
		return super.y >> 10;
	}

	/**
	 * The footprint is centred on the point: with boxWidth 28, centre x 100 gives a left edge of
	 * 86, and with boxHeight 8, centre y 100 gives a top of 96.
	 */
	private int leftEdge(int centerX) {
		return centerX - (this.boxWidth >> 1);
	}

	private int topEdge(int centerY) {
		return centerY - (this.boxHeight >> 1);
	}

	public final void setX(int x) {
		super.x = x << 10;
	}

	public final void setY(int y) {
		super.y = y << 10;
	}

	public final byte getDirection() {
		return this.direction;
	}

	/**
	 * Picks frame row equal to direction (action 0 in the four-rows-per-action layout) and moves
	 * the next idle-action roll 2000 ms past GameCanvas.nowTime.
	 */
	public final void reset() {
		this.nextThinkTime = GameCanvas.nowTime + 2000L;
		this.action = 0;
		this.setAnimation((byte)0, MapView.getTime());
		this.setFrame((byte)0, this.direction, true);
	}

	/**
	 * Clearing flipped makes paint pass 0 as the transform after any turn.
	 */
	public final void setDirection(byte direction) {
		this.direction = direction;
		super.flipped = false;
	}

	/**
	 * The larger axis distance wins and ties go horizontal: at (100,50) facing (90,45), dx 10
	 * beats dy 5, giving direction 2; if both are 0 the direction becomes 0.
	 */
	public final void faceTowards(int pointX, int pointY) {
		int direction = 0;
		int dx = this.getX() - pointX;
		int dy = this.getYAnchor() - pointY;
		if(MathUtil.abs(dx) >= MathUtil.abs(dy)) {
			if(dx > 0) {
				direction = 2;
			} else if(dx < 0) {
				direction = 3;
			}
		} else if(dy > 0) {
			direction = 1;
		} else if(dy < 0) {
			direction = 0;
		}

		this.setDirection((byte)direction);
	}

	public final void setAction(byte action) {
		this.startAction(action, false);
	}

	public final void startAction(byte action, boolean loop) {
		this.action = action;
		super.finished = false;
		this.setAnimation((byte)2, MapView.getTime());
		// The frame row packs both values, four rows per action: action 3 with direction 2 gives
		// row 14.
		this.setFrame((byte)0, this.action * 4 + this.direction, loop);
	}

	private void startIdleAction(byte action) {
		this.action = action;
		super.finished = false;
		this.setAnimation((byte)3, MapView.getTime());
		this.setFrame((byte)0, this.action * 4 + this.direction, false);
	}

	/**
	 * turnTo runs first so that updateState checks the candidate position it has just written.
	 */
	public final void tick(long time) {
		this.turnTo((byte)-1);
		this.updateState(time);
	}

	public final int getDrawX() {
		return this.getX() - (this.getWidth() >> 1);
	}

	public final int getRight() {
		return this.getX() + (this.getWidth() >> 1);
	}

	public final int getTop() {
		return this.getYAnchor() - this.getHeight();
	}

	public final int getY() {
		return this.getYAnchor();
	}

	private void updateState(long time) {
		switch(super.animType) {
		case 0:
			// This fires only when idle, with action 0, the think deadline passed, canMove
			// set, and a roll below 10 from randomInt(1, 100).
			if(this.action == 0 && GameCanvas.nowTime > this.nextThinkTime && this.canMove && MathUtil.randomInt(1, 100) < 10) {
				super.animType = 3;
				this.startIdleAction((byte)MathUtil.randomInt(3, 4));
			}

			return;
		case 1:
			// canStep returns true when blocked. An unblocked step ends any detour and copies the
			// candidate into x and y, dropping its fractional bits; a blocked step resets when no
			// detour is pending, and otherwise keeps the state so the next tick tries again.
			if(!this.canStep(time)) {
				this.endDetour();
				if(this.prevX != super.x || this.prevY != super.y) {
					this.setX(this.prevX >> 10);
					this.setY(this.prevY >> 10);
				}

				return;
			} else if(!pathPending) {
				this.reset();
			}

			return;
		case 2:
			if(super.finished) {
				this.reset();
			}

			return;
		case 3:
			// animType 3 lasts until sheet.hasEnded reports true for the time elapsed since
			// startTime, then drops back to animType 0.
			if(super.sheet.hasEnded(super.frame, MapView.getTime() - super.startTime)) {
				super.animType = 0;
				this.reset();
				return;
			}

			return;
		default:
		}
	}

	/**
	 * Acts only for GameCanvas.player with a detour pending, and clears all four want flags
	 * together.
	 */
	private void endDetour() {
		if(this == GameCanvas.player && pathPending) {
			this.reset();
			wantUp = false;
			wantDown = false;
			wantLeft = false;
			wantRight = false;
			pathPending = false;
		}

	}

	/**
	 * With a want flag set it takes one side step and commits that x or y change at once, with no
	 * canStep check; otherwise it looks at tiles beside the blocked corner (probeX, probeY) and
	 * starts a detour when both tiles it probes report flag 1.
	 */
	private void chooseTurn(int probeX, int probeY) {
		if(this == GameCanvas.player) {
			if(wantLeft) {
				int dist = this.getX() - targetX;
				// Within 4 pixels the step is cut to land exactly on targetX: x 114 with targetX
				// 112 gives dist 2, a 2048 step; x 111 gives dist -1, and subtracting -1024 moves
				// right onto 112.
				if(dist < 4) {
					stepOverride = dist << 10;
				}

				this.turnTo((byte)2);
				this.setX(this.prevX >> 10);
			} else if(wantRight) {
				int dist = targetX - this.getX();
				if(dist < 4) {
					stepOverride = dist << 10;
				}

				this.turnTo((byte)3);
				this.setX(this.prevX >> 10);
			} else if(wantUp) {
				this.turnTo((byte)1);
				this.setY(this.prevY >> 10);
			} else if(wantDown) {
				this.turnTo((byte)0);
				this.setY(this.prevY >> 10);
			} else {
				int col;
				int row;
				byte flagAtProbe;
				byte flagAtAnchor;
				// look for a free neighbouring tile to slide around the obstacle
				switch(this.direction) {
				case 0:
					// col is the left pixel edge of the probe's 32-pixel tile; if the player's x
					// is more than 16 past it, the tile to the right is tried, otherwise the one
					// to the left. For probeX 76 and x 90, col is 64 and 90 - 64 = 26, so right.
					col = (probeX >> 5) * 32;
					if(this.getX() - col > 16) {
						flagAtProbe = MapView.getTileFlag(col + 32, probeY);
						flagAtAnchor = MapView.getTileFlag(col + 32, this.getYAnchor());
						if(flagAtProbe == 1 && flagAtAnchor == 1) {
							// targetX is the centre of the next column: column 2 gives 3 * 32 + 16
							// = 112.
							targetX = (MapView.toTileColumn(this.getX()) + 1) * 32 + 16;
							wantRight = true;
							pathPending = true;
						}

						return;
					}

					flagAtProbe = MapView.getTileFlag(col - 32, probeY);
					flagAtAnchor = MapView.getTileFlag(col - 32, this.getYAnchor());
					if(flagAtProbe == 1 && flagAtAnchor == 1) {
						targetX = (MapView.toTileColumn(this.getX()) - 1) * 32 + 16;
						wantLeft = true;
						pathPending = true;
					}

					return;
				case 1:
					col = (probeX >> 5) * 32;
					if(this.getX() - col > 16) {
						flagAtProbe = MapView.getTileFlag(col + 32, probeY);
						flagAtAnchor = MapView.getTileFlag(col + 32, this.getYAnchor());
						if(flagAtProbe == 1 && flagAtAnchor == 1) {
							targetX = (MapView.toTileColumn(this.getX()) + 1) * 32 + 16;
							wantRight = true;
							pathPending = true;
						}

						return;
					}

					flagAtProbe = MapView.getTileFlag(col - 32, probeY);
					flagAtAnchor = MapView.getTileFlag(col - 32, this.getYAnchor());
					if(flagAtProbe == 1 && flagAtAnchor == 1) {
						targetX = (MapView.toTileColumn(this.getX()) - 1) * 32 + 16;
						wantLeft = true;
						pathPending = true;
					}

					return;
				case 2:
					// For sideways moves the top edge of the probe's tile picks between trying
					// below (anchor more than 16 past it) and above; these vertical detours set no
					// targetX, so they advance in default 4-pixel steps.
					row = (probeY >> 5) * 32;
					if(this.getYAnchor() - row > 16) {
						flagAtProbe = MapView.getTileFlag(probeX, row + 32);
						// The second tile sits one column right of the probe, toward the player,
						// since this direction probes the footprint's left edge.
						flagAtAnchor = MapView.getTileFlag(probeX + 32, row + 32);
						if(flagAtProbe == 1 && flagAtAnchor == 1) {
							wantDown = true;
							pathPending = true;
						}

						return;
					}

					flagAtProbe = MapView.getTileFlag(probeX, row - 32);
					flagAtAnchor = MapView.getTileFlag(this.getX(), row - 32);
					if(flagAtProbe == 1 && flagAtAnchor == 1) {
						wantUp = true;
						pathPending = true;
					}
					break;
				case 3:
					row = (probeY >> 5) * 32;
					if(this.getYAnchor() - row > 16) {
						flagAtProbe = MapView.getTileFlag(probeX, row + 32);
						// Here the probe is on the right edge, so the second tile is one column to
						// its left.
						flagAtAnchor = MapView.getTileFlag(probeX - 32, row + 32);
						if(flagAtProbe == 1 && flagAtAnchor == 1) {
							wantDown = true;
							pathPending = true;
						}

						return;
					}

					flagAtProbe = MapView.getTileFlag(probeX, row - 32);
					flagAtAnchor = MapView.getTileFlag(this.getX(), row - 32);
					if(flagAtProbe == 1 && flagAtAnchor == 1) {
						wantUp = true;
						pathPending = true;
					}

					return;
				}

			}
		}
	}

	/**
	 * A negative direction means reading GameCanvas.getHeldDirection: held 0 becomes direction 1
	 * (y decreases in stepTo) and held 1 becomes 0, 2 and 3 pass through, and any other value
	 * returns with nothing changed.
	 */
	private void turnTo(byte direction) {
		byte mapped;
		if(direction >= 0) {
			mapped = direction;
		} else {
			switch(GameCanvas.getHeldDirection()) {
			case 0:
				mapped = 1;
				break;
			case 1:
				mapped = 0;
				break;
			case 2:
				mapped = 2;
				break;
			case 3:
				mapped = 3;
				break;
			default:
				return;
			}

			direction = mapped;
		}

		// Any held or forced direction delays the idle-action roll by 2000 ms, even when the state
		// then returns without stepping.
		this.nextThinkTime = GameCanvas.nowTime + 2000L;
		// Only the idle, walking and idle-action states step; other states keep their current frame.
		switch(super.animType) {
		case 0:
		case 3:
			this.stepTo(direction);
			this.setAnimation((byte)1, MapView.getTime());
			break;
		case 1:
			this.stepTo(direction);
			break;
		default:
			return;
		}

		// Row 4 + direction is action 1 in the four-rows-per-action layout, looping.
		this.setFrame((byte)0, 4 + direction, true);
	}

	/**
	 * prevX and prevY receive the candidate position, the current x and y plus the step, while x
	 * and y stay unchanged until updateState or chooseTurn commits them; the default step of 4096
	 * is 4 pixels.
	 */
	private void stepTo(byte moveDir) {
		this.prevX = super.x;
		this.prevY = super.y;
		this.setDirection(moveDir);
		int speed = stepOverride != -1?stepOverride:4096;
		stepOverride = -1;
		switch(moveDir) {
		case 1:
			this.prevY -= speed;
			break;
		case 2:
			this.prevX -= speed;
			break;
		case 3:
			this.prevX += speed;
			break;
		case 0:
			this.prevY += speed;
			break;
		default:
		}

	}

	private boolean canStep(long time) {
		boolean blocked = false;
		int x = 0;
		int y = 0;
		// This probes the two corners of the leading edge of the boxWidth x boxHeight footprint at the
		// candidate position; x and y end on the corner that hit.
		switch(this.direction) {
		case 0:
			x = this.leftEdge(this.prevX >> 10);
			y = this.topEdge(this.prevY >> 10) + this.boxHeight;
			if(MapView.isBlocked(x, y)) {
				blocked = true;
			} else if(MapView.isBlocked(x + this.boxWidth, y)) {
				x += this.boxWidth;
				blocked = true;
			}
			break;
		case 1:
			x = this.leftEdge(this.prevX >> 10);
			y = this.topEdge(this.prevY >> 10);
			if(MapView.isBlocked(x, y)) {
				blocked = true;
			} else if(MapView.isBlocked(x + this.boxWidth, y)) {
				x += this.boxWidth;
				blocked = true;
			}
			break;
		case 2:
			x = this.leftEdge(this.prevX >> 10);
			y = this.topEdge(this.prevY >> 10);
			if(MapView.isBlocked(x, y)) {
				blocked = true;
			} else if(MapView.isBlocked(x, y + this.boxHeight)) {
				y += this.boxHeight;
				blocked = true;
			}
			break;
		case 3:
			x = this.leftEdge(this.prevX >> 10) + this.boxWidth;
			y = this.topEdge(this.prevY >> 10);
			if(MapView.isBlocked(x, y)) {
				blocked = true;
			} else if(MapView.isBlocked(x, y + this.boxHeight)) {
				y += this.boxHeight;
				blocked = true;
			}
		}

		// chooseTurn runs only when the hit corner lies strictly inside the map's pixel size; a
		// corner on or past an edge just blocks.
		if(blocked && x > 0 && y > 0 && x < GameCanvas.mapPixelW && y < GameCanvas.mapPixelH) {
			this.chooseTurn(x, y);
		}

		return blocked;
	}

	public final void paint(Graphics graphics, long time, int cameraX, int cameraY) {
		if(this.visible) {
			// The sequence time is measured from startTime, so animations restart when startTime
			// changes.
			long renderTime = time - super.startTime;
			switch(this.drawMode) {
			case 0:
				if(this.looping) {
					this.drawResult = super.sheet.drawSequence(graphics, this.frame, renderTime, this.getX() - cameraX, this.getYAnchor() - cameraY, this.flipped?2:0, this.looping);
					return;
				}

				this.drawResult = super.sheet.drawSequence(graphics, this.frame, renderTime, this.getX() - cameraX, this.getYAnchor() - cameraY, this.flipped?2:0, this.looping);
				// Only the non-looping path marks the animation finished when the sheet returns -1;
				// the looping path never sets finished.
				if(this.drawResult == -1) {
					this.finished = true;
					return;
				}
				break;
			case 1:
				super.sheet.drawFrame(graphics, this.frame, this.getX() - cameraX, this.getYAnchor() - cameraY, this.flipped?2:0);
				return;
			default:
				break;
			case 2:
				super.sheet.drawFrame(graphics, this.frame, this.getX() - cameraX, this.getYAnchor() - cameraY, this.flipped?2:0);
				return;
			}

		}
	}
}
