public final class Enemy extends Actor {
	private static boolean enabled = true;
	public static int frame2 = 0;
	public static Enemy current;
	public static boolean paused4;
	public static int bonusCount;
	public static int frameCounter;
	public static boolean paused2 = false;
	public static boolean paused3 = false;
	public static boolean cheatEnabled = false;
	static int animationDelay = 28;
	
	public static final int[] rewardScores = { 300, 400, 500 };
	public static final int[] attackRanges = { 100, 140, 200 };
	public static final int[] attackCostByLevel = { 50, 40, 30 };
	public static final int[] attackDelays = { 20, 30, 30 };
	public static final int[] costTable = { 10, 20, 30 };
	
	// Fills while the key is pressed repeatedly; true once the meter is full.
	private boolean advanceChargeMeter(int key) {
		if ((Game.isKeyPressed(key))) {
			// A press adds 8 and each tick without one takes away 1, so 5 presses in quick
			// succession reach 40.
			hurtTimer += 8;
		} else {
			hurtTimer--;
		}
		if (hurtTimer < 0)
			hurtTimer = 0;
		if (hurtTimer >= 40)
			return true;
		return false;
	}
	
	// Fills while the key is held and the player is in state 133.
	private boolean advanceSwingMeter(int key) {
		if (Game.player.state != 133) {
			hurtTimer = 0;
			return false;
		}
		if (Game.isKeyDown(key)) {
			hurtTimer += 3;
		} else {
			hurtTimer -= 2;
		}
		if (hurtTimer < 0)
			hurtTimer = 0;
		if (hurtTimer >= 40)
			return true;
		return false;
	}

	// Each new contact with the player's attack box adds to the meter.
	private boolean advanceFireMeter() {
		// A hit counts only on a new contact. The static flag stays false until the boxes
		// separate, so holding contact does not add 15 every tick. The flag is shared by every
		// Enemy.
		if (intersects(bounds, Game.player.altBounds) && enabled) {
			Game.playSound(13);
			hurtTimer += 15;
			enabled = false;
		} else {
			hurtTimer--;
			if (!intersects(bounds, Game.player.altBounds)) {
				enabled = true;
			}
		}
		if (hurtTimer < 0)
			hurtTimer = 0;
		if (hurtTimer >= 40)
			return true;
		return false;
	}
	
	private void configureChild(int childType, boolean facingLeft, int childX, int childY) {
		if (attached == null) {
			spawnChild(12, 11, childType, behavior - 1);
		}
		attached.facingLeft = facingLeft;
		attached.posX = childX;
		attached.posY = childY;
	}
	
	private void runStateMachine() {
		// The carrier is linked lazily from param2. With param2 == -1 and no carrier, the whole
		// update is skipped every tick.
		if (carrier == null) {
			if (param2 == -1) {
				return;
			} else {
				linkTo(Game.findActor(param2));
				rangeMin = carrier.posX;
			}
		}
		updateBounds();
		lastNear = this;
		switch (state) {
		case 1:
			if (!isFacingTo(Game.player))
				facingLeft = !facingLeft;
			handleHit();
			if (timer-- <= 0) {
				if (speedLimit != 550) {
					facingLeft = rangeMin < posX;
					setState(4);
				}
			}
			break;
		case 2:
			param3 = speedLimit;
			if (atFrameEnd()) {
				if (speedLimit < 55) {
					if (!isFacingTo(Game.player))
						facingLeft = !facingLeft;
					Game.player.facingLeft = !facingLeft;
					setState(0x12);
				} else {
					facingLeft = rangeMin < posX;
					setState(4);
				}
			}
			break;
		case 3:
			if (atFrameEnd()) {
				timer = 25;
				setState(1);
			}
			break;
		case 4:
			velX = facingLeft ? -2048 : 2048;

			// Moving on would overshoot rangeMin, so the actor snaps onto it and is lifted 120
			// units. velX is in 1/256 units, so velX >> 8 is the step per tick: 2048 >> 8 = 8.
			if (Math.abs((posX + (velX >> 8)) - rangeMin) > Math.abs(posX - rangeMin)) {
				posX = rangeMin;
				posX += facingLeft ? 0 : 0;
				posY -= 120;
				setState(5);
			}
			break;
		case 5:
			turnRate = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (atFrameEnd()) {
				posX += facingLeft ? -90 : 90;
				posY += 0;
				timer = 15;
				param4 = Game.random(1, 3);
				// A speedLimit below 275 selects the variant that carries a child (state 7);
				// otherwise state 6 is used.
				setState(speedLimit < 275 ? 7 : 6);
				if (state == 7) {
					attachChild(2, facingLeft, posX, posY);
				}
			}
			break;
		case 6:
		case 7:
			turnRate = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (facingLeft) {
				if (Game.getTile(bounds[0] / 24, posY / 24) < 12)
					posX -= 12;
			} else {
				if (Game.getTile(bounds[2] / 24, posY / 24) < 12)
					posX += 12;
			}
			if (timer-- <= 0) {
				attached = null;
				// param4 holds the number of passes, picked in 1..3. Reaching zero leaves the
				// pattern and jumps (state 8); otherwise the actor crosses back via state 9.
				if (--param4 == 0) {
					facingLeft = !facingLeft;
					setState(8);
				} else {
					posX += facingLeft ? 90 : -90;
					posY += 0;
					timer = 15;
					setState(9);
				}
			}
			break;
		case 8:
			turnRate = 1536;
			if (frame == 1 && tick == 0) {
				velX = facingLeft ? -3328 : 3328;
				velY = -4352;
			}

			// The jump aims at the carrier only when the previous state was 7; otherwise it aims
			// at the player.
			int i = prevState == 7 ? carrier.posX : Game.player.posX;
			// When the next step would move away from the target X, horizontal motion stops. This
			// keeps the jump from overshooting the carrier (after state 7) or the player.
			if (Math.abs((posX + (velX >> 8)) - i) > Math.abs(posX - i))
				velX = 0;

			if (atFrameEnd()) {
				Game.playSound(16);
				setState(speedLimit < 275 ? 11 : 10);
				if (state == 11) {
					attachChild(3, facingLeft, posX, posY);
				}
			}
			break;
		case 9:
			turnRate = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (atFrameEnd()) {
				facingLeft = !facingLeft;
				posX += facingLeft ? -90 : 90;
				posY += 0;
				setState(speedLimit < 275 ? 7 : 6);
				if (state == 7) {
					attachChild(2, facingLeft, posX, posY);
				}
			}
			break;
		case 11:
			// This case falls through into case 10 on purpose, so state 11 gets the same fall, hit
			// and landing handling after re-attaching child 3.
			attachChild(3, facingLeft, posX, posY);
		case 10:
			turnRate = 1536;
			int j = state == 11 ? carrier.posX : Game.player.posX;
			if (Math.abs((posX + (velX >> 8)) - j) > Math.abs(posX - j)) {
				velX = 0;
			}

			if (intersects(Game.player.bounds, bounds)) {
				Game.player.handleEvent(4, 0, 0, this);
			}

			if ((spawned) != null) {
				(spawned).posX = posX;
				(spawned).posY = posY;
			}

			// Landing: snap to the solid tile found at or below the current position
			if (Game.getTile(posX / 24, posY / 24) >= 18 || Game.getTile(posX / 24, (posY / 24) + 1) >= 18
					|| Game.getTile(posX / 24, (posY / 24) + 2) >= 18) {

				// The first solid row found within three rows decides the drop. A hit one row down
				// adds 24, and a hit two rows down adds 48.
				if (Game.getTile(posX / 24, posY / 24) < 18) {
					if (Game.getTile(posX / 24, (posY / 24) + 1) >= 18)
						posY = posY + 24;

					else if (Game.getTile(posX / 24, (posY / 24) + 2) >= 18)
						posY = posY + 48;
				}

				// Rounds down to the top of the 24-unit row and adds 1. For example, posY 50
				// becomes 49.
				posY = (((posY) / 24) * 24) + 1;

				turnRate = 0;
				accelX = 0;
				velY = 0;
				velX = 0;

				// Only state 11 releases the child on landing and adds two type-4 objects at the
				// landing point, one facing each way.
				if (state == 11) {
					attached = null;
					spawnObject(8, 7, 4, 201);
					spawned.facingLeft = false;
					spawned.fixedX = posX << 8;
					spawned.fixedY = posY << 8;
					spawned.posX = posX;
					spawned.posY = posY;
					spawned.velX = spawned.accelX =spawned.velY=spawned.turnRate = 0;
					spawned.updateBounds();
					Game.addActor(spawned);
					spawnObject(8, 7, 4, 201);
					spawned.facingLeft = true;
					spawned.fixedX = posX << 8;
					spawned.fixedY = posY << 8;
					spawned.posX = posX;
					spawned.posY = posY;
					spawned.velX = spawned.accelX =spawned.velY=spawned.turnRate = 0;
					spawned.updateBounds();
					Game.addActor(spawned);
				}
				setState(14);
			}
			break;
		case 14:
			handleHit();

			if (atFrameEnd()) {
				facingLeft = rangeMin < posX;
				setState(4);
			}
			break;
		case 0x10:
			speedLimit = 0;

			if (atFrameEnd()) {
				setState(0x11);
				endStun();
				wallCounter = 2;
			}
			break;
		case 0x11:
			// Flag 0x20 makes this run once. The spawned object is placed mirrored from the player
			// about this actor, 40 above it.
			if ((flags & 0x20) == 0) {
				Actor.lastNear = null;
				flags |= 0x40;
				flags |= 0x20;

				spawnObject(16, 15, 11, 201);
				spawned.facingLeft = false;
				spawned.posX = posX + (posX - Game.player.posX);
				spawned.posY = posY - 40;
				spawned.velX = spawned.accelX = spawned.velY = spawned.turnRate = 0;
				spawned.updateBounds();
				Game.addActor(spawned);
			}
			break;
		case 0x12:
			if (atFrameEnd()) {
				setState(0x13);

				if (!Game.player.isFacingTo(this))
					Game.player.facingLeft = !Game.player.facingLeft;

				Game.player.setState(0x98);
				Game.player.velX = Game.player.accelX = Game.player.velY = Game.player.accelX = 0;

				spawnChildAt(17, 35);
				hurtTimer = 20;
			}
			break;
		case 0x13:
			// hurtTimer is set to 20 in state 0x12. At zero the player is pushed away at 4096 (16
			// per tick) and released. A catch before that moves this actor to state 0x14 with a
			// stun.
			if (hurtTimer == 0) {
				if (attached != null) {
					releaseLink();
				}

				Game.player.velX = posX > Game.player.posX ? 4096 : -4096;
				Game.player.setState(0);

				if (intersects(bounds, Game.player.bounds)) {
					setState(21);
					Game.player.handleEvent(4, 0, 0, this);
					Game.player.velX = Game.player.accelX = Game.player.velY = Game.player.accelX = 0;
					return;
				}
			} else if (updateCatch(65568)) {
				setState(20);
				startStun(4);
			}
			break;
		case 0x14:
			if (attached != null) {
				releaseLink();
			}

			velX = posX > Game.player.posX ? -4096 : 4096;

			if (intersects(bounds, Game.player.bounds)) {
				spawnEffect(1);
				velX = 0;
				setState(0x10);
				Game.player.setState(0x39);
			}
			break;
		case 0x15:
			if (atFrameEnd()) {
				facingLeft = rangeMin < posX;
				setState(4);
			}
			break;
		case 0x17:
			if (atFrameEnd()) {
				setState(1);
			}
			break;
		}
	}
	
	private void runPatrolStateMachine() {
		boolean flag = false;
		if (isOnScreen()) {
			flags |= 0x10;
		}
		this.updateBounds();
		lastNear = this;
		if (attached != null && attached.atFrameEnd()) {
			releaseLink();
		}
		// Caps the fall speed at 5120, which is 20 per tick.
		if (velY > 5120) {
			velY = 5120;
		}
		if(swingAngle == 0 && onFloor) {
			swingAngle = Game.player.posY;
		}
		// Check overlapping actors of type 4: state 0x47 starts a fall, others block the path ahead
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.actors[i].type != 4 || !intersects(Game.actors[i].bounds, this.bounds)) {
				continue;
			}
			else {
				if (Game.actors[i].state == 0x47 && state != 0x25) {
					rangeMax = posY;
					setState(0x25);
					velY = 2560;
					turnRate = 1536;
					accelX = 0;
					velX = 0;
				} else if (Game.actors[i].state != 0x47 && ((this.facingLeft && this.bounds[2] < Game.actors[i].bounds[2]) || (!this.facingLeft && this.bounds[0] > Game.actors[i].bounds[0]))) {
					flag = true;
				}
			}
		}
		
		switch (state) {
		case 0x18:
			if(rangeMin == 0) {
				setState(0x21);
				return;
			}
			
			if (!isFacingTo(Game.player))
				facingLeft = !facingLeft;

			handleHit();
			timer++;

			// Every 10 ticks the actor alternates between the two attacks, odd tens to 0x1D and
			// even to 0x1F. The +5 offset combines with the decrement in those states and the
			// rounding in 0x1A, 0x1E and 0x20.
			if (timer % 10 == 0) {
				if ((timer / 10) % 2 == 1)
					setState(0x1D);
				else
					setState(0x1F);
				timer += 5;
			}
			break;
		case 0x19:
			velX = facingLeft ? -2304 : 2304;
			// Leaving the screen while rangeMin == 1 resets the actor. It returns to height
			// rangeMax, faces toward the screen centre (cameraX + 320) and clears rangeMin.
			if(rangeMin == 1 && !this.isOnScreen()) {
				paused2 = true;
				posY = rangeMax;
				if(posX <= (Game.cameraX+320)) {
					this.facingLeft = false;
				}else {
					this.facingLeft = true;
				}
				rangeMin = 0;
				param3 = this.speedLimit;
				if(param4 == 1) {
					swingVel = 0;
				}
				break;
			}
			
			if(rangeMin == 0 && (flag == true) && this.isOnScreen() && param4 == 0) {
				if(paused2) {
					paused2 = !paused2;
				}
				facingLeft = !facingLeft;
				velX = 0;
				setState(0x24);
			}else if(rangeMin == 0 && param4 == 1 && param6 == 0 && (posX >= ((Game.cameraX+320)-8)) && (posX <= ((Game.cameraX+320)+8))) {
				if(paused2) {
					paused2 = !paused2;
				}
				velX = 0;
				setState(0x22);
			}else if(rangeMin == 0 && param4 == 1 && param6 != 0 && ((facingLeft && Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) == 20) || (!facingLeft && Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) == 20))) {
				if(!paused2) {
					setState(0x24);
					velX=0;
				}
				param6=0;
			}
			break;
			
		case 0x1A:
			if (atFrameEnd()) {
				setState(0x18);
				// Rounds timer down to a multiple of 10, so the alternation in state 0x18 restarts
				// on a boundary. For example, 37 becomes 30.
				timer -= timer % 10;
			}
			break;
			
		case 0x1B:
			if (frame == 1) {
				spawnEffect(1);
				Actor linked;
				wallCounter = 2;
				if(param2 != -1) {
					if((linked = Game.findActor(param2)) != null) {
						linked.setState(0);
						linked.behavior = 200;
						linked.facingLeft = false;
						if((Game.player.posX - Game.cameraX) > 320) {
							linked.posX = Game.player.posX - 50;
						}else {
							linked.posX = Game.player.posX + 50;
						}
						
						linked.posY = posY - 40;
						linked.turnRate = linked.velY = linked.accelX = linked.velX = 0;
					}
				}
				spawnObject(14, 13, 28, 201);
				spawned.facingLeft = true;
				spawned.fixedX = Game.player.posX<<8;
				spawned.fixedY = (Game.player.posY - 80)<<8;
				spawned.posX = Game.player.posX;
				spawned.posY = Game.player.posY - 80;
				spawned.turnRate = spawned.velY = spawned.accelX = spawned.velX = 0;
				Game.addActor(spawned);
			}

			if (atFrameEnd()) {
				lastNear = null;
				flags |= 0x40;
				flags &= ~0x10;
			}
			break;
		case 0x1D:
		case 0x1F:
			handleHit();

			if (attached == null) {
				spawnChild(8, 7, state == 0x1D ? 12 : 13, behavior - 1);
			}
			attached.facingLeft = facingLeft;
			attached.posX = posX;
			attached.posY = posY;

			// The pre-decrement counts timer back down, and each multiple of 10 advances to the
			// follow-up state (0x1E or 0x20).
			if (--timer % 10 == 0) {
				if (state == 0x1D || state == 0x1F)
					setState(state + 1);
			}
			break;
		case 0x1E:
		case 0x20:
			if (atFrameEnd()) {
				setState(0x18);
				timer -= timer % 10;
				
				this.spawnObject(16, 15, 21, 201);
				spawned.facingLeft = this.facingLeft;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.accelX = spawned.turnRate = spawned.velY = 0;
				spawned.velX = spawned.facingLeft ? -3072 : 3072;
				spawned.updateBounds();
				Game.addActor(spawned);
			}
			break;
		case 0x21:
			velX = facingLeft ? -2304 : 2304;
			if((facingLeft && Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) == 20) || (!facingLeft && Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) == 20)){
				setState(0x24);
				velX = 0;
			}
			
			if(Game.phase % 6 == 0) {
				this.spawnObject(16, 15, 20, 201);
				spawned.facingLeft = false;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.velX = spawned.accelX = spawned.turnRate = 0;
				spawned.velY = 3584;
				spawned.updateBounds();
				Game.addActor(spawned);
			}
			break;
		case 0x22:
			if(attached == null) {
				spawnChild(8, 7, 11, behavior - 1);
			}
			attached.facingLeft = facingLeft;
			attached.posX = posX;
			attached.posY = posY;
			
			if(atFrameEnd()) {
				setState(0x23);
			}
			break;
		case 0x23:
			if(atFrameEnd()) {
				Game.playSound(16);
				this.spawnObject(16, 15, 22, 201);
				spawned.facingLeft = false;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.velX = spawned.accelX = spawned.turnRate = 0;
				spawned.velY = 3584;
				spawned.updateBounds();
				Game.addActor(spawned);
				param6++;
				// This fires 2 shots, or 3 when speedLimit is below 183, before walking again.
				if(param6 < (2 + (speedLimit < 183 ? 1 : 0)))
					setState(0x22);
				else {
					if(Game.random(0, 100) < 50) {
						facingLeft = !facingLeft;
					}
					setState(0x19);
				}
			}
			break;
		case 0x24:
			if(atFrameEnd()) {
				// When param4 is 1, the turn animation repeats until swingVel reaches 2, so three
				// plays in all, before turning.
				if(swingVel < 2 && param4 == 1) {
					swingVel++;
				}else {
					if(this.speedLimit > 366)
						setState(0x21);
					else {
						setState(0x19);
						param4 = 1;
					}
					facingLeft = !facingLeft;
					swingVel = 0;
				}
			}
			break;
		case 0x25:
			// The fall ends on a tile of type 20 below, once the actor is below the player's top
			// and past cameraY + 270. It then restores the height stored in swingAngle.
			if(Game.getTile(bounds[2] / 24, bounds[3] / 24) == 20 && (this.bounds[3] > Game.player.bounds[1]) && (this.bounds[3] > (Game.cameraY + 270))) {
				setState(0x26);
				velY = turnRate = 0;
				posY = this.swingAngle;
				rangeMin = 1;
			}
			break;
		case 0x26:
			if (atFrameEnd()) {
				timer = 9;
				setState(0x18);
			}
			break;
		}
	}
}
