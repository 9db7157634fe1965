public final class Enemy extends Actor {
  public static int frameCounter;

  public static boolean paused4;

  public static final int[] attackRanges = {0x64, 0x8C, 0xC8};
  public static final int[] retreatThresholds = {0x96, 0xC8, 0xFA};

  public static Enemy current;
  public static final int[] rewardScores = {300, 400, 500};
  public static int bonusCount;


  private void updateState2() {
    int processed = 0;

    switch (this.state) {
      // States 43 and 44 return early, so they skip hit handling, the type-4 overlap check and
      // pushAside.
      case 43: // defeated, waits for the animation to end
        this.mode = 0;
        if (atFrameEnd()) {
          releaseLink();
          setState(44);
        }
        return;

      case 39: // walk
        this.mode = 0;
        processed = 1;
        if (isInStrikeRange()) setState(41);
        break;

      case 40: // archChase
        processed = 1;
        if (!isFacingTo(engine.player)) this.facingLeft = !this.facingLeft;
        if (Math.abs(this.posX - engine.player.posX) <= 0x64) {
          this.velY = 0;
          this.velX = 0;
          setState(45);
        } else this.velX = (this.facingLeft) ? -0x800 : 0x800;
        break;

      case 41: // strike
        this.mode = 1;
        processed = 1;
        if (!isFacingTo(engine.player)) this.facingLeft = !this.facingLeft;
        if (atFrameEnd()) setState(45);
        break;

      case 42: { // grabSwing
        this.velY = 0;
        this.velX = 0;
        this.facingLeft = engine.player.posX - this.posX < 0;
        int tRX = this.bounds[2] / 24;
        int tLX = this.bounds[0] / 24;
        int tY = this.bounds[3] / 24 - 1;
        // The grabbed enemy is pushed away from the player only while both bottom corner tiles are
        // open (below 0xC).
        if (engine.tileAt(tLX, tY) < 0xC && engine.tileAt(tRX, tY) < 0xC)
          this.velX = (this.facingLeft) ? 0x300 : -0x300;
        if (atFrameEnd()) {
          this.attached = null;
          this.velY = 0;
          this.velX = 0;
          // speedLimit at zero or below means the enemy is out of health, so it goes to the
          // defeated state and not back to walking.
          if (this.speedLimit > 0) setState(39);
          else setState(43);
        }
        break;
      }

      case 44: // finished, flagged for removal
        this.velY = 0;
        this.velX = 0;
        this.flags |= 0x40;
        return;

      case 45: // leapStart
        processed = 1;
        if (!isFacingTo(engine.player)) this.facingLeft = !this.facingLeft;
        if (atFrameEnd()) {
          releaseLink();
          setState(46);
        }
        break;

      case 46: { // jumping
        this.velY = -0x2D00;
        this.accelY = 0x600;
        int pDX = engine.player.posX;
        // Zeroes the horizontal speed if this frame's step would take the enemy further from the
        // player. velX is fixed point, so >> 8 gives whole pixels: 0xF00 moves 15 per frame.
        if (Math.abs(this.posX + (this.velX >> 8) - pDX) > Math.abs(this.posX - pDX))
          this.velX = 0;
        else this.velX = (this.facingLeft) ? -0xF00 : 0xF00;
        if (atFrameEnd()) {
          // Gives the charge run 30 frames (0x1E). States 50 and 51 both count down param2 and
          // drop onto the player from the hover state when it runs out.
          this.param2 = 0x1E;
          setState(51);
        }
        break;
      }

      case 47: { // dropping
        this.velY = 0x1E00;
        this.accelY = 0x600;
        int pDX2 = engine.player.posX;
        if (Math.abs(this.posX + (this.velX >> 8) - pDX2) > Math.abs(this.posX - pDX2))
          this.velX = 0;
        if (Actor.intersects(engine.player.bounds, this.bounds))
          engine.player.handleEvent(4, 0, 0, this);
        // Landing check samples the tile at the feet and the two rows below, so a fall of up to
        // two tiles per frame cannot pass through a floor whose tile code is 0x12 or higher.
        if (engine.tileAt(this.posX / 24, this.posY / 24) >= 0x12
            || engine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12
            || engine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) {
          // When the feet are still in an open tile, snap down to the first solid row found, one
          // tile (24) or two (48) further down.
          if (engine.tileAt(this.posX / 24, this.posY / 24) < 0x12) {
            if (engine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12) this.posY += 24;
            else if (engine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) this.posY += 48;
          }
          // Aligns the feet to one pixel below the top of the tile row, e.g. posY 53 becomes 49.
          this.posY = this.posY / 24 * 24 + 1;
          this.accelY = 0;
          this.accelX = 0;
          this.velY = 0;
          this.velX = 0;
          this.timer = 10;
          setState(48);
        }
        break;
      }

      case 48: // landing
        processed = 1;
        if (Math.abs(this.posX - engine.player.posX) > 100) setState(40);
        else if (this.timer-- <= 0) {
          // Leaps again only while speedLimit is above half the difficulty's retreat threshold,
          // e.g. above 100 when the threshold is 200. Otherwise it tries a grab.
          if (this.speedLimit > retreatThresholds[engine.difficulty] >> 1) setState(45);
          else setState(52);
        }
        break;

      case 49: // hover above the player before dropping
        if (!isFacingTo(engine.player)) this.facingLeft = !this.facingLeft;
        this.velY = 0;
        this.velX = 0;
        if (atFrameEnd()) setState(47);
        break;

      case 51: // chargeRun
        int tDX_51 = 0;
        this.velY = tDX_51;
        this.facingLeft = this.posX - engine.player.posX > 0;
        if (this.facingLeft) this.velX = -0x300; else this.velX = 0x300;
        // Within 20 pixels of the player the run turns into a strike, and backing off to 20 or
        // more switches back. Both checks run before the timeout, so the timeout wins in the same
        // frame.
        if (Math.abs(this.posX - engine.player.posX) < 20) setState(50);
        if (this.param2-- <= 0) setState(49);
        break;

      case 50: // chargeStrike
        this.velY = 0;
        this.velX = 0;
        if (Math.abs(this.posX - engine.player.posX) >= 20) setState(51);
        if (this.param2-- <= 0) setState(49);
        break;

      case 52: // grab attempt on a nearby player
        this.facingLeft = this.posX - engine.player.posX > 0;
        if (this.attached == null && Math.abs(this.posX - engine.player.posX) < 80)
          spawnChildAt(13, 45);
        // The grab is escaped only while the enemy holds something, is within 80 pixels and the
        // input 0x8100 is held. The player is turned to face the enemy and pushed away.
        if (this.attached != null && Math.abs(this.posX - engine.player.posX) < 80
            && engine.isHeld(0x8100)) {
          if (!engine.player.isFacingTo(this)) engine.player.facingLeft = !engine.player.facingLeft;
          engine.player.velX = (engine.player.facingLeft) ? -0xA00 : 0xA00;
          releaseLink();
          spawnChildAt(14, 45);
          engine.player.setState(132);
          setState(54);
          return;
        }
        if (atFrameEnd()) {
          spawnChildAt(15, 45);
          setState(53);
        }
        break;

      case 53: // chargeSpin
        if (Actor.intersects(engine.player.bounds, this.altBounds))
          engine.player.handleEvent(4, 0, 0, this);
        this.velX = (this.facingLeft) ? -0x800 : 0x800;
        if (atFrameEnd()) {
          releaseLink();
          setState(45);
        }
        break;

      case 54: // finishMove
        // From frame 6 on, the player is pinned to the enemy's position. Before that the player is
        // driven at 0x1200.
        if (this.frame >= 6) {
          releaseLink();
          engine.player.posX = this.posX;
          engine.player.posY = this.posY;
        } else {
          engine.player.velX = (engine.player.facingLeft) ? -0x1200 : 0x1200;
        }
        // Holding 0x10020 during the finish ends the enemy: speedLimit drops to 0 and the enemy
        // goes to the defeated state before the player gets event 6.
        if (engine.isHeld(0x10020)) {
          releaseLink();
          spawnChildAt(19, 45);
          this.speedLimit = 0;
          setState(43);
          engine.player.handleEvent(6, 130, this.posX, this);
          engine.player.releaseLink();
          return;
        }
        if (atFrameEnd()) {
          releaseLink();
          spawnChildAt(20, 45);
          setState(45);
          engine.player.setState(10);
          engine.player.releaseLink();
          return;
        }
        break;

      case 55: // descend
        this.velY = 0x1E00;
        this.accelY = 0x600;
        if (engine.tileAt(this.posX / 24, this.posY / 24) >= 0x12
            || engine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12
            || engine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) {
          if (engine.tileAt(this.posX / 24, this.posY / 24) < 0x12) {
            if (engine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12) this.posY += 24;
            else if (engine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) this.posY += 48;
          }
          this.posY = this.posY / 24 * 24 + 1;
          this.accelY = 0;
          this.accelX = 0;
          this.velY = 0;
          this.velX = 0;
          this.timer = 10;
          if (this.speedLimit > 0) setState(39);
          else setState(43);
        }
        break;

    }

    // Hits are checked only in states that set processed to 1 (walk, archChase, strike, leapStart,
    // landing). The other states cannot be hurt from here.
    if ((processed == 1) && handleHit()) {
      engine.player.speedLimit = 3;
      return;
    }

    // Overlap with an object of type 4 finishes the enemy, except when it is already finished, so
    // state 44 is not entered again every frame.
    if (overlapsObjectOfType(4, 80)
        && this.state != 44) {
      this.velY = 0;
      this.velX = 0;
      this.speedLimit = 0;
      setState(44);
    }

    pushAside();
  }

  /**
   * Reads the tiles one pixel below the bottom corners. It returns true when either one is 0xC or
   * higher, which the checks above treat as solid.
   */
  private boolean isUnsupported() {
    updateBounds();
    int tL = engine.tileAt(this.bounds[0] / 24, (this.bounds[3] + 1) / 24);
    int tR = engine.tileAt(this.bounds[2] / 24, (this.bounds[3] + 1) / 24);
    return (tL >= 0xC) || (tR >= 0xC);
  }

  private void interactWithPlayer() {

    // Both release inputs act only when this enemy is the player's carrier. 0x10020 also resets
    // the player and the engine.
    if (engine.isPressed(0x10020)
        && engine.player.carrier == this) {
      setState(0);
      engine.player.linkTo((Enemy) null);
      engine.player.setState(0);
      engine.onReset();
      return;
    }

    if (engine.isPressed(0x400E)
        && engine.player.carrier == this) {
      setState(0);
      engine.player.linkTo((Enemy) null);
      return;
    }

    if (engine.isPressed(0x1010)) {
      if (engine.player.facingLeft) {
        setState(23);
        if (engine.player.carrier == this) engine.player.setState(86);
        else engine.player.setState(87);
        engine.player.velX = -0x500;
      } else if (engine.player.carrier == this) {
        setState(23);
        if (Actor.tileLeftA >= 0xC) {
          setState(0);
          engine.player.setState(85);
          engine.player.velX = 0;
        } else {
          engine.player.setState(39);
          engine.player.velX = -0x500;
        }
      } else {
        setState(0);
        engine.player.setState(0);
      }
    } else if (engine.isPressed(0x2040)) {
      if (!engine.player.facingLeft) {
        setState(23);
        if (engine.player.carrier == this) engine.player.setState(86);
        else engine.player.setState(87);
        engine.player.velX = 0x500;
      } else if (engine.player.carrier == this) {
        setState(23);
        if (Actor.tileRightA >= 0xC) {
          setState(0);
          engine.player.setState(85);
          engine.player.velX = 0;
        } else {
          engine.player.setState(39);
          engine.player.velX = 0x500;
        }
      } else {
        setState(0);
        engine.player.setState(0);
      }
    } else {
      setState(0);
      if (engine.player.carrier == this) {
        engine.player.setState(85);
      } else {
        engine.player.setState(0);
      }
      engine.player.velX = 0;
    }

    this.velX = engine.player.velX;
    if (this.velX > 0) {
      // Probes the tile the leading edge will enter this frame. On a hit the enemy is placed flush
      // with that tile and timer counts the blocked frames.
      int tileR = ((this.velX >> 8) + this.bounds[2]) / 24;
      if (engine.tileAt(tileR, (this.posY - 12) / 24) >= 0xC) {
        this.timer++;
        this.velX = 0;
        engine.player.velX = 0;
        this.posX = tileR * 24 - ((this.bounds[2] - this.bounds[0]) / 2);
      } else {
        this.timer = 0;
      }
    } else if (this.velX < 0) {
      int tileL = ((this.velX >> 8) + this.bounds[0]) / 24;
      if (engine.tileAt(tileL, (this.posY - 12) / 24) >= 0xC) {
        this.timer++;
        this.velX = 0;
        engine.player.velX = 0;
        this.posX = tileL * 24 + 24 + ((this.bounds[2] - this.bounds[0]) / 2);
      } else {
        this.timer = 0;
      }
    }

    // Keeps the player pressed against the side of the enemy they are on: half the enemy's width
    // plus the player's own extent on that side.
    if (engine.player.carrier == this
        || engine.player.state == 87) {
      engine.player.updateBounds();
      if (engine.player.posX - this.posX < 0) {
        engine.player.posX = this.posX
            - ((this.bounds[2] - this.bounds[0]) >> 1)
            - (engine.player.bounds[2] - engine.player.posX);
      } else if (engine.player.posX - this.posX > 0) {
        engine.player.posX = this.posX
            + ((this.bounds[2] - this.bounds[0]) >> 1)
            + (engine.player.posX - engine.player.bounds[0]);
      }

      // After more than 4 blocked frames with an empty tile (code 0) above its head, the enemy
      // lets go. The player goes to state 161 at the enemy's edge and Actor.grabbed records this
      // enemy.
      if (this.timer > 4 && engine.tileAt(this.posX / 24, this.bounds[1] / 24 - 1) == 0) {
        setState(0);
        engine.player.velX = 0;
        engine.player.velY = 0;
        engine.player.setState(161);
        engine.player.linkTo((Enemy) null);
        this.timer = 0;
        if (engine.player.posX - this.posX > 0) {
          engine.player.posX = this.bounds[2];
        } else {
          engine.player.posX = this.bounds[0];
        }
        Actor.grabbed = this;
      }
    }
  }

}
