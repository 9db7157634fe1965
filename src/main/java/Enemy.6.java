public final class Enemy extends Actor {
	public static int animationDelay;
	public static int animationDelay2;
	public static boolean isCameraLeader;
	public static boolean paused3 = false;
	public static boolean hintPending = false;
	public static final int[] rewardScores = new int[] { 300, 400, 500 };
	public static final int[] attackRanges = new int[] { 100, 140, 200 };
	public static final int[] attackCostByLevel = new int[] { 50, 40, 30 };
	static final int[] kickScores = new int[] { 40, 30, 20 };
	public static Enemy current;
	private boolean hurt = false;
	static int deathFrameDelay = 28;
	static int deathTimer = 40;

	private void updateState5() {
		this.velX = 0;
		boolean knockedDown = false;
		boolean checkAttack = true;
		boolean canBlock = false;
		boolean canTakeHit = false;
		boolean canEvade = false;
		if (!this.isFacingTo(GameEngine.hero)) {
			canEvade = true;
			canTakeHit = true;
		}
		this.attackChoice = this.chooseAttack();
		switch (this.state) {
		case 0:
		case 43:
		case 55:
			if (this.attached != null) {
				this.attached = null;
			}
			this.velX = 0;
			this.velY = 0;
			this.mode = 2;
			return;

		case 1:
		case 26:
		case 51:
			if (this.mode == 0) {
				this.facingLeft = GameEngine.hero.posX - this.posX > 0;
			}
			if (this.state == 26) {
				this.velX = this.facingLeft ? 2048 : -2048;
			} else {
				this.velX = this.facingLeft ? 2048 : -2048;
			}
			if (this.atFrameEnd()) {
				// States 26 and 51 fall under this test too; only 51 is 38 or higher, so it goes
				// to 52 and the others go to 25.
				if (this.state >= 38) {
					this.setState(52);
					return;
				}
				this.setState(25);
			}
			return;

		case 2:
		case 3:
		case 38:
		case 40:
			this.mode = 0;
			if (this.state == 3 || this.state == 38) {
				this.flag = true;
				this.velX = this.facingLeft ? -512 : 512;
				this.timer = 20;
			}
			// timer counts down ticks of retreat before the enemy turns around and resets it to
			// 20.
			if (this.flag && this.shouldRetreat(this.rangeMin, this.rangeMax)) {
				if (this.state >= 38) {
					this.setState(40);
				} else {
					this.setState(2);
				}
				if (this.timer > 0) {
					this.timer--;
				} else {
					this.timer = 20;
					if (this.state >= 38) {
						this.setState(38);
					} else {
						this.setState(3);
					}
					this.facingLeft = !this.facingLeft;
				}
			}
			canEvade = true;
			if (this.attackChoice == 6
					&& (GameEngine.hero.state == 27 || GameEngine.hero.state == 25 || GameEngine.hero.state == 51
							|| GameEngine.hero.state == 43)
					&& GameEngine.hero.bounds[3] < this.bounds[1] + this.bounds[3] >> 1) {
				if (this.param4 == 0) {
					GameEngine.hero.setState(110);
					this.velY = 0;
					this.velX = 0;
					GameEngine.hero.posY = this.bounds[1];
					// Centres the hero on the enemy's top edge; the pixel position is copied into
					// the 8-bit fixed-point fields so the next physics step starts from it (posX
					// 100 gives fixedX 25600).
					GameEngine.hero.posX = this.bounds[0] + this.bounds[2] >> 1;
					GameEngine.hero.fixedY = GameEngine.hero.posY << 8;
					GameEngine.hero.fixedX = GameEngine.hero.posX << 8;
					this.setState(24);
				}
				checkAttack = false;
			}
			if (this.state != 24 && (this.hurt || !this.tryAttack(GameEngine.hero))
					&& (GameEngine.partner == null
							|| GameEngine.partner.state != 23 && GameEngine.partner.state != 29
							|| !this.tryAttack(GameEngine.partner))) {
				break;
			}
			this.mode = 1;
			break;

		case 4:
		case 22:
		case 41:
			this.snapToFloor(true);
			canTakeHit = true;
			canEvade = false;
			canBlock = true;
			if (this.state == 4) {
				this.velX = this.facingLeft ? -2048 : 2048;
			} else {
				this.velX = this.facingLeft ? -512 : 512;
			}
			if (Actor.intersects(GameEngine.hero.bounds, this.bounds)) {
				this.timer = 3;
				if (this.state >= 38) {
					this.setState(42);
					break;
				}
				this.setState(23);
				break;
			}
			this.updateMovement();
			break;

		case 5:
		case 39:
			Actor.lastNear = this;
			canTakeHit = true;
			canBlock = true;
			if (this.atFrameEnd()) {
				if (this.counterAttack != 0) {
					this.setState(4);
				}
				this.timer = 0;
				this.updateMovement();
			}
			break;

		case 6:
			if (hintPending) {
				paused3 = false;
				GameEngine.showHint(13);
				GameEngine.hintTimer = 0;
			}
			this.mode = 1;
			// Pushes the enemy only when both bottom corners have a free tile (below 12) in the
			// row above its feet.
			if (GameEngine.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24, this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				this.attached = null;
				this.setState(23);
			}
			break;

		case 7:
		case 10:
		case 15:
		case 45:
			checkAttack = true;
			canTakeHit = true;
			canEvade = false;
			canBlock = true;
			// Both branches are 0, so velX is always cleared.
			this.velX = this.facingLeft ? 0 : 0;
			if (Actor.intersects(GameEngine.hero.bounds, this.altBounds) && GameEngine.hero.state == 8
					&& GameEngine.hero.isFacingTo(this) && GameEngine.keyPressed(49412)) {
				GameEngine.hero.handleEvent(34, 0, 0, this);
				this.grabIndex = -1;
				Actor.grabber = this;
				if (this.state == 45) {
					this.setState(53);
				} else if (this.state == 10) {
					this.setState(18);
				} else {
					this.setState(19);
				}
			}
			if (this.atFrameEnd()) {
				this.releaseLink();
				if (this.state >= 38) {
					this.setState(42);
				} else {
					this.setState(23);
				}
				this.timer = 20;
			}
			break;

		case 9:
		case 14:
			canTakeHit = true;
			// The child at 13 is spawned once; after that attached is no longer null, which makes
			// the hero-launch check below reachable.
			if (this.attached == null && Math.abs(this.posX - GameEngine.hero.posX) < 80
					&& this.frame >= 6) {
				if (GameEngine.hasHint(1)) {
					GameEngine.clearHint(1);
					if (GameEngine.canShowHint(0, 0, 54, -1)) {
						GameEngine.showHint(21);
					}
				}
				this.spawnChildAt(13, 45);
			}
			if (this.attached != null && Math.abs(this.posX - GameEngine.hero.posX) < 80
					&& GameEngine.hero.state != 69 && GameEngine.hero.state != 70 && GameEngine.hero.state != 51
					&& GameEngine.hero.state != 133 && GameEngine.actionPressed()
					&& Actor.inputMode == 0) {
				if (!GameEngine.hero.isFacingTo(this)) {
					GameEngine.hero.facingLeft = !GameEngine.hero.facingLeft;
				}
				GameEngine.hero.velX = GameEngine.hero.facingLeft ? -2560 : 2560;
				this.releaseLink();
				this.spawnChildAt(14, 45);
				GameEngine.hero.setState(this.param6 == 0 ? 131 : 132);
				this.setState(this.param6 == 0 ? 12 : 13);
				return;
			}
			if (this.atFrameEnd()) {
				this.spawnChildAt(15, 45);
				if (this.state == 9) {
					this.setState(10);
					break;
				}
				this.setState(15);
			}
			break;

		case 12:
		case 13:
			this.snapToFloor(true);
			if (this.frame >= 6) {
				this.releaseLink();
				GameEngine.hero.posX = this.posX;
				GameEngine.hero.posY = this.posY;
			} else {
				GameEngine.hero.velX = GameEngine.hero.facingLeft ? -4608 : 4608;
			}
			// Pressing this key during the carry drops the hero early and knocks this enemy down
			// (state 20).
			if (GameEngine.keyDown(65568)) {
				GameEngine.playSound(14);
				this.releaseLink();
				this.spawnChildAt(19, 45);
				this.speedLimit = 0;
				this.setState(20);
				GameEngine.hero.handleEvent(6, 130, this.posX, this);
				GameEngine.hero.releaseLink();
				return;
			}
			if (this.atFrameEnd()) {
				this.releaseLink();
				this.spawnChildAt(20, 45);
				this.setStateByFlag(15, 10, this.param6);
				GameEngine.hero.setState(10);
				GameEngine.hero.releaseLink();
				return;
			}
			break;

		case 44:
			this.mode = 1;
			if (GameEngine.hero.state != 10) {
				GameEngine.hero.setState(10);
			}
			if (this.atFrameEnd()) {
				// No break here: after state 44 the code falls into case 16, so updateMovement
				// also runs once the frame ends.
				this.setState(42);
			}

		case 16:
			if (this.atFrameEnd()) {
				this.updateMovement();
			}
			break;

		case 17:
			GameEngine.hero.setState(10);
			if (this.atFrameEnd()) {
				this.setState(23);
			}
			break;

		case 18:
		case 19:
		case 53:
			this.snapToFloor(true);
			canTakeHit = true;
			this.timer = 20;
			if (!this.hasWallBehindLow()) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				if (this.state == 53) {
					this.setState(42);
					break;
				}
				this.setState(23);
			}
			break;

		case 20:
		case 49:
			canEvade = true;
			if (this.atFrameEnd()) {
				this.releaseLink();
				knockedDown = true;
				if (this.state == 49) {
					this.setState(43);
					break;
				}
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 19) {
					this.setState(1);
				} else {
					this.setState(0);
				}
			} else {
				return;
			}
			break;

		case 21:
			if (this.atFrameEnd()) {
				knockedDown = true;
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 19) {
					this.setState(1);
				} else {
					this.facingLeft = !this.facingLeft;
					this.setState(0);
				}
			} else {
				return;
			}
			break;

		case 23:
		case 42:
			this.snapToFloor(true);
			this.releaseLink();
			// Keeps sliding only while two free rows sit above both bottom corners.
			if (GameEngine.tileAt(this.bounds[0] / 24,
					this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[0] / 24,
							this.bounds[3] / 24 - 2) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 2) < 12) {
				this.velX = this.facingLeft ? 512 : -512;
			}
			canTakeHit = true;
			canEvade = false;
			this.updateMovement();
			canBlock = false;
			break;

		case 24:
			canEvade = true;
			GameEngine.holdTimer = 60;
			GameEngine.hero.velX = GameEngine.hero.velY = 0;
			GameEngine.hero.posY = this.bounds[1];
			GameEngine.hero.posX = this.bounds[0] + this.bounds[2] >> 1;
			GameEngine.hero.fixedY = GameEngine.hero.posY << 8;
			GameEngine.hero.fixedX = GameEngine.hero.posX << 8;
			break;

		case 25:
		case 52:
			this.attached = null;
			this.velX = 0;
			this.accelY = 1536;
			this.velY = 5120;
			Actor.lastNear = null;
			if (GameEngine.hero.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
			// Falling state: every frame this resets gravity and downward speed, so the fall
			// restarts each tick until a floor tile is found.
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
				// Floor tiles (18 or higher) may sit up to two rows below; the enemy is moved down
				// onto the first one found before snapping.
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 18) {
					if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
						this.posY += 24;
					} else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
						this.posY += 48;
					}
				}
				// Snaps to the top of the landing tile row plus one pixel, e.g. posY 53 becomes
				// 49.
				this.posY = this.posY / 24 * 24 + 1;
				this.accelY = 0;
				this.accelX = 0;
				this.velY = 0;
				this.velX = 0;
				if (this.state >= 38) {
					this.setState(43);
				} else {
					this.setState(0);
				}
				this.timer = 10;
			}
			// Tile value 2 or a blocked way ahead also ends the fall, but without snapping posY.
			if (this.isBlockedAhead() || GameEngine.tileAt(this.posX / 24, this.posY / 24) == 2) {
				this.velY = 0;
				this.accelY = 0;
				if (this.state >= 38) {
					this.setState(43);
				} else {
					this.setState(0);
				}
				this.timer = 10;
			}
			return;

		case 27:
		case 56:
			this.attached = null;
			// Picks a facing from the solid tiles on either side; with neither side solid it turns
			// around and starts falling.
			if (GameEngine.tileAt(this.bounds[0] / 24, this.posY / 24) >= 12) {
				this.facingLeft = true;
			} else {
				if (GameEngine.tileAt(this.bounds[2] / 24, this.posY / 24) < 12) {
					this.facingLeft = !this.facingLeft;
					if (this.state >= 38) {
						this.setState(52);
						return;
					}
					this.setState(25);
					return;
				}
				this.facingLeft = false;
			}
			// altBounds with equal left and right edges mean the hero has no active hit box.
			if (GameEngine.hero.altBounds[0] != GameEngine.hero.altBounds[2]
					&& Actor.intersects(this.bounds,
							GameEngine.hero.altBounds)) {
				if (this.state >= 38) {
					this.setState(51);
					return;
				}
				this.setState(1);
				return;
			}
			if (this.atFrameEnd()) {
				if (this.attackChoice == 0) {
					GameEngine.holdTimer = 0;
					this.velX = this.facingLeft ? -512 : 512;
					if (this.state >= 38) {
						this.setState(38);
						break;
					}
					this.setState(3);
					break;
				}
				this.velX = this.facingLeft ? -512 : 512;
				if (this.state >= 38) {
					this.setState(41);
					break;
				}
				this.setState(22);
			}
			break;

		case 28:
			if (this.carrier == null && this.param5 != -1) {
				this.carrier = GameEngine.findActor(this.param5);
			}
			// carrier must be non-null here; if param5 is -1 and no carrier was set, this
			// dereference fails.
			this.carrier.velX = this.velX = this.facingLeft ? -1024 : 1024;
			this.carrier.setState(23);
			if (!this.carrier.isUnsupported()) {
				this.carrier.setState(10);
				this.carrier.velY = 2560;
				this.linkTo((Enemy) null);
				this.facingLeft = !this.facingLeft;
				this.setState(3);
			}
			break;

		case 30:
			if (GameEngine.hero.mode <= 1) {
				GameEngine.holdTimer = 0;
			}

			this.snapToFloor(true);
			this.velX = this.facingLeft ? -2048 : 2048;
			// Post-decrement: param2 is compared before it drops, so the dash lasts param2 + 2
			// ticks (3 gives 5).
			if (this.param2-- < 0) {
				this.setState(57);
			}

			if (Actor.intersects(GameEngine.hero.bounds, this.altBounds)) {
				this.setState(57);
				GameEngine.hero.handleEvent(4, 0, 0, this);
			}

			if (Actor.intersects(GameEngine.hero.bounds, this.bounds) && GameEngine.keyDown(65568)) {
				GameEngine.hero.setState(156);
				this.setState(31);
			}

			return;

		case 31:
			this.velX = this.facingLeft ? 2048 : -2048;

		case 57:
			if (Actor.intersects(this.bounds, GameEngine.hero.bounds)) {
				GameEngine.hero.handleEvent(4, 0, 0, this);
			}

		case 54:
			if (this.atFrameEnd()) {
				GameEngine.holdTimer = 0;
				this.setState(55);
			}
			return;

		case 32:
			this.posY = this.bounds[1] / 24 * 24 + 12;
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 5) {
				this.velX = this.facingLeft ? -768 : 768;
			} else {
				this.setState(33);
			}
			if (Math.abs(this.posX - GameEngine.hero.posX) < 80) {
				this.setState(34);
			}
			return;

		case 33:
			this.pushAside();
			if (this.carrier == null && this.param5 != -1) {
				this.linkTo(GameEngine.findActor(this.param5));
			}
			this.alignToTarget();
			if (!this.checkHeroBump() && !this.hitHeroIfOverlapping()) {
				if (this.timer-- < 0) {
					if (this.isInStrikeRange()) {
						this.setState(34);
					}
				}
			}
			return;

		case 34:
			this.pushAside();
			this.alignToTarget();
			if (!this.checkHeroBump() && !this.hitHeroIfOverlapping()) {
				if (this.atFrameEnd()) {
					this.timer = 15;
					this.setState(33);
				}
				if (Actor.intersects(this.altBounds, GameEngine.hero.bounds)) {
					GameEngine.hero.handleEvent(4, 0, 0, this);
				}
			}
			return;

		case 35:
			this.alignToTarget();
			if (this.atFrameEnd()) {
				if (this.speedLimit <= 0) {
					this.setState(25);
					this.linkTo((Enemy) null);
				} else {
					this.setState(33);
				}
			}
			return;

		case 36:
			if (this.atFrameEnd()) {
				this.setState(25);
			}
			return;

		case 46:
		case 47:
			if (!this.hasWallBehindLow() && this.isBlockedBehind()) {
				this.velX = this.facingLeft ? 1792 : -1792;
			}
			if (this.atFrameEnd()) {
				this.setState(41);
			}
			break;

		case 48:
			canEvade = true;
			if (this.atFrameEnd()) {
				this.setState(47);
				this.releaseLink();
			}
			break;

		case 50:
			if (GameEngine.hero.altBounds[0] != GameEngine.hero.altBounds[2]
					&& Actor.intersects(this.bounds,
							GameEngine.hero.altBounds)) {
				GameEngine.hero.setWaitTimer(2);
			}
			if (GameEngine.tileAt(this.bounds[0] / 24,
					this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 3072 : -3072;
			}
			if (this.atFrameEnd()) {
				this.setState(42);
			}
			break;

		default:
			break;
		}

		if (this.prevState == 6) {
			this.attached = null;
		}
		// Overlap with any type-4 actor in state 80 knocks the enemy down, unless it is already
		// down or was knocked down this tick.
		if (this.overlapsObjectOfType(4, 80)
				&& this.state != 20 && !knockedDown) {
			this.speedLimit = 0;
			knockedDown = true;
			this.setState(20);
		}
		// Runs after every state: with no solid tile (12 or higher) at the enemy's or the next
		// lower row, the enemy starts falling, except in state 37.
		if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 12
				&& GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) < 12
				&& this.state != 37) {
			if (this.state >= 38) {
				this.setState(56);
			} else {
				this.setState(27);
			}
		}
		// A knocked-down enemy skips block, evade, hit and attack checks for this tick.
		if (knockedDown) {
			Actor.lastNear = null;
			if (GameEngine.hero.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
			return;
		}
		// Block is tried before evade/hit, so a successful block suppresses damage this tick.
		if (canBlock && this.tryBlock()) {
			return;
		}
		// Evade is tried before taking a hit; either one caps the hero's speedLimit at 3.
		if (canEvade && this.tryEvade() || canTakeHit && this.handleHit()) {
			GameEngine.hero.speedLimit = 3;
			return;
		}
		if (checkAttack) {
			this.checkAttackHit();
		}
		if (this.mode == 0) {
			// -17 clears bit 16, the bit set in the other branches.
			this.flags &= -17;
			if (GameEngine.hero.mode > 2 && this.isInStrikeRange()) {
				GameEngine.hero.handleEvent(32, 0, 0, this);
			}
		} else if ((GameEngine.hero.state >= 119 && GameEngine.hero.state <= 121)
				|| !GameEngine.hero.isFacingTo(this)
				|| this.state < 38
				|| !Actor.intersects(GameEngine.hero.bounds, this.bounds)) {
			this.flags |= 16;
			if (GameEngine.hero.mode <= 1 && GameEngine.hero.isFacingTo(this)
					&& this.attackChoice != 0) {
				GameEngine.hero.handleEvent(32, 0, 0, this);
			}
		} else {
			this.spawnAt(1, this.posX, this.bounds[1] - 45);
			if (GameEngine.actionPressed()) {
				this.attached = null;
				// cx is the horizontal midpoint of the bounds, e.g. 96 and 120 give 108.
				int cx = this.bounds[0] + this.bounds[2] >> 1;
				int cy = this.bounds[1];
				// three free tiles above are needed to throw the hero over
				if (GameEngine.tileAt(cx / 24, cy / 24) < 12
						&& GameEngine.tileAt(cx / 24, cy / 24 - 1) < 12
						&& GameEngine.tileAt(cx / 24,
								cy / 24 - 2) < 12) {
					GameEngine.hero.handleEvent(36, 0, cx, this);
					this.facingLeft = !GameEngine.hero.facingLeft;
					this.setState(48);
					GameEngine.hero.posX = this.posX;
					GameEngine.hero.posY = this.posY;
					this.spawnAt(8, this.posX + 47,
							this.bounds[1] - 45);
				}
			}
		}

		if (!paused3) {
			this.pushAside();
		}

		this.triggerIfHeroOn(54);
	}

	/**
	 * Returns true if this enemy's bounds overlap the altBounds of any actor with the given type
	 * and state; null slots and null boxes are skipped.
	 */
	private boolean overlapsObjectOfType(int type, int state) {
		for (int i = 0; i < GameEngine.actorCount; ++i) {
			if (GameEngine.actors[i] != null && GameEngine.actors[i].type == type
					&& GameEngine.actors[i].state == state
					&& GameEngine.actors[i].altBounds != null
					&& this.bounds != null
					&& Actor.intersects(this.bounds,
							GameEngine.actors[i].altBounds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a type-22 carrier exactly; otherwise centres posY in the tile row of the top edge
	 * (top 50 gives 60).
	 */
	private void alignToTarget() {
		if (this.carrier != null && this.carrier.type == 22) {
			this.posX = this.carrier.posX;
			this.posY = this.carrier.posY;
		} else {
			this.posY = this.bounds[1] / 24 * 24 + 12;
		}
	}

	/**
	 * A hero strike costs 250 speedLimit; state 35 later drops the enemy once speedLimit reaches 0
	 * or less.
	 */
	private boolean hitHeroIfOverlapping() {
		if (Actor.intersects(GameEngine.hero.altBounds, this.bounds)) {
			GameEngine.hero.setWaitTimer(2);
			this.speedLimit -= 250;
			GameEngine.playSound(14);
			this.setState(35);
			return true;
		}
		return false;
	}

	/**
	 * Only carrier states 20 to 25 count. A head-on bump reverses the carrier at 1.25 times its
	 * speed (velX 1024 becomes -1280) and advances it one state.
	 */
	private boolean checkHeroBump() {
		if (GameEngine.hero.carrier != null
				&& (GameEngine.hero.carrier.state >= 26 || GameEngine.hero.carrier.state < 20)) {
			return false;
		}
		if (GameEngine.hero.carrier != null && GameEngine.hero.carrier.state != 25
				&& Actor.intersects(GameEngine.hero.carrier.bounds,
						this.bounds)
				&& GameEngine.hero.carrier.velX
						* (GameEngine.hero.carrier.posX - this.posX) <= 0
				&& this.isInStrikeRange()) {
			GameEngine.hero.carrier.velX += GameEngine.hero.carrier.velX >> 2;
			GameEngine.hero.carrier.velX = -GameEngine.hero.carrier.velX;
			this.setState(34);
			GameEngine.hero.carrier
					.setState(GameEngine.hero.carrier.state + 1);
		}
		if (GameEngine.hero.carrier != null
				&& Actor.intersects(GameEngine.hero.carrier.altBounds,
						this.bounds)) {
			GameEngine.hero.carrier.setState(26);
			this.setState(25);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the given state when the hero's carrier is a type-4 actor in state 39 and overlaps
	 * this enemy.
	 */
	private void triggerIfHeroOn(final int state) {
		if (GameEngine.hero.carrier == null) {
			return;
		}
		if (GameEngine.hero.carrier.type == 4
				&& GameEngine.hero.carrier.state == 39
				&& Actor.intersects(GameEngine.hero.carrier.bounds, this.bounds)) {
			this.setState(state);
			if (GameEngine.hero.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
		}
	}

	/**
	 * Update for states 71 to 83. It turns to face the hero, except in state 80, and starts a fall
	 * when no solid tile is underfoot.
	 */
	private void updateSpecialState() {
		this.mode = 1;
		if (!this.isFacingTo(GameEngine.hero) && this.state != 80) {
			this.facingLeft = !this.facingLeft;
		}
		boolean shouldHurt = false;
		switch (this.state) {
		case 71: {
			this.mode = 0;
			this.velX = 0;
			shouldHurt = true;
			if (this.isOnScreen()) {
				this.setState(75);
				break;
			}
			break;
		}
		case 74: {
			this.mode = 1;
			if (GameEngine.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				this.attached = null;
				this.setState(71);
				break;
			}
			break;
		}
		case 75: {
			shouldHurt = true;
			this.velX = 0;
			this.flags |= 16;
			// While the hit box is active, each tick spawns a projectile from its centre, thrown
			// up and forward.
			if (this.altBounds[0] != this.altBounds[2]) {
				this.spawnEffect(16, 15, 17, 200);
				Actor.spawned.facingLeft = false;
				Actor.spawned.posX = this.altBounds[0] + this.altBounds[2] >> 1;
				Actor.spawned.posY = this.altBounds[1] + this.altBounds[3] >> 1;
				Actor.spawned.velX = this.facingLeft ? -768 : 768;
				Actor.spawned.velY = -2304;
				Actor.spawned.updateBounds();
				Actor.spawned.flags |= 16;
				GameEngine.addActor(Actor.spawned);
			}
			if (this.atFrameEnd()) {
				if (Math.abs(GameEngine.hero.posX - this.posX) < 100) {
					this.setState(77);
				} else {
					this.setState(76);
				}
				this.timer = 30;
				break;
			}
			break;
		}
		case 76: {
			shouldHurt = true;
			if (this.isBlockedAhead()) {
				this.velX = (this.facingLeft ? -512 : 512);
			} else {
				this.velX = 0;
			}
			if (Actor.intersects(GameEngine.hero.bounds, this.bounds)) {
				this.setState(77);
			}
			// The check happens before the decrement, so a timer of 30 lasts 32 ticks.
			if (this.timer-- < 0) {
				this.setState(75);
				break;
			}
			break;
		}
		case 77: {
			shouldHurt = true;
			if (this.isBlockedBehind()) {
				this.velX = (this.facingLeft ? 512 : -512);
			} else {
				this.velX = 0;
			}
			if (this.timer-- < 0) {
				this.setState(75);
				break;
			}
			break;
		}
		case 78: {
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 18) {
					if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
						this.posY += 24;
					} else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
						this.posY += 48;
					}
				}
				this.posY = this.posY / 24 * 24 + 1;
				this.accelY = 0;
				this.accelX = 0;
				this.velY = 0;
				this.velX = 0;
				this.setState(80);
				break;
			}
			break;
		}
		case 79: {
			if (this.atFrameEnd()) {
				this.setState(80);
				break;
			}
			break;
		}
		case 80: {
			this.velY = 0;
			this.velX = 0;
			this.flags &= -17;
			this.flags |= 64;
			break;
		}
		case 81: {
			if (Actor.intersects(GameEngine.hero.bounds, this.bounds)
					&& GameEngine.hero.state == 104) {
				GameEngine.playSound(14);
				this.setState(82);
			}
			return;
		}
		case 82: {
			if (this.atFrameEnd()) {
				this.setState(83);
			}
			return;
		}
		case 83: {
			if (this.atFrameEnd()) {
				this.flags |= 64;
			}
			return;
		}
		default:
			break;
		}
		if (this.state != 80) {
			this.pushAside();
		}
		if (shouldHurt) {
			this.handleHit();
		}
		// State 78 is excluded so the fall is not restarted every tick.
		if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 12 && this.state != 78) {
			this.setState(78);
			this.velX = 0;
			this.accelY = 1536;
			this.velY = 5120;
		}
	}
}
