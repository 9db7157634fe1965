public final class Enemy extends Actor {

    public static int frameCounter;
    public static boolean paused3;
    public static int bonusCount;
    public static boolean paused4 = false;
    public static boolean debugMode = false;
    public static final int[] rewardScores = new int[]{300, 400, 500};
    public static final int[] attackRanges = new int[]{100, 140, 200};
    public static final int[] attackCostByLevel = new int[]{50, 40, 30};
    public static final int[] costTable = new int[]{10, 20, 30};
    private boolean chasing = false;
    private int burstCount = 10;
    public static int frame2 = 0;
    static final int[] kickScores = new int[]{40, 30, 20};

    public static Enemy current = null;
    public static int phase = 0;
    public static boolean cheatEnabled = false;
    static int animationDelay = 28;

    /**
     * State-machine tick for the enemy that uses states 13 to 18: rises,
     * lines up with the player, attacks, reacts to hits and dies.
     */
    private void updateState4() {
        // Once chasing is set, the actor is removed as soon as it leaves the screen.
        if (chasing && !isOnScreen()) {
            Game.removeActor(this);
            return;
        }
        if (tickStun()) {
            return;
        }
        switch (state) {
            case 13:
                // param6 of 2 or more runs the rise: param3 counts the rise ticks and burstCount
                // the ticks with the 768 offset; when param3 runs out the actor goes to state 15.
                if (param6 >= 2) {
                    if (param3-- > 0) {
                        if (burstCount-- > 0) {
                            velY = Game.viewHeight - 768;
                        } else {
                            velY = Game.viewHeight;
                        }
                    } else {
                        setState(15);
                    }
                } else if (chasing) {
                    velX = 0;
                    velY += 2048;
                } else {
                    if (bounds[2] < Game.player.bounds[0]) {
                        velX = 256;
                    } else if (bounds[0] > Game.player.bounds[2]) {
                        velX = -256;
                    }
                    if (bounds[1] < Game.player.bounds[1]) {
                        velY += 2048;
                    } else if (bounds[3] > Game.player.bounds[3]) {
                        velY -= 2048;
                    }
                    // Within 100 vertical pixels the horizontal direction is reversed, and the
                    // attack (16) starts unless the actor is within 10 pixels horizontally without
                    // touching the player.
                    if (Math.abs(posY - Game.player.posY) < 100) {
                        if (bounds[2] < Game.player.bounds[0]) {
                            velX = -256;
                        } else if (bounds[0] > Game.player.bounds[2]) {
                            velX = 256;
                        }
                        if (Math.abs(posX - Game.player.posX) <= 10 && !Actor.intersects(bounds, Game.player.bounds)) {
                            break;
                        } else {
                            setState(16);
                        }
                    }
                }
                break;
            case 14:
                // Compares the vertical centre ((top + bottom) >> 1) with the player's box and
                // returns to 13 once the centre is inside it.
                if (((bounds[1] + bounds[3]) >> 1) < Game.player.bounds[1]) {
                    velY += 2048;
                } else if (((bounds[1] + bounds[3]) >> 1) > Game.player.bounds[3]) {
                    velY -= 2048;
                } else {
                    setState(13);
                }
                break;
            case 15:
                // Rises at 2560 until it is within rangeMax of cellSize, then resets param6 so
                // state 13 takes the tracking branch instead of rising again.
                if (posY > Game.cellSize + rangeMax) {
                    velY -= 2560;
                } else {
                    setState(14);
                    param6 = 0;
                }
                if (altBounds[0] != altBounds[2] && Actor.intersects(Game.player.bounds, altBounds)) {
                    Game.player.handleEvent(38, 0, 0, this);
                }
                break;
            case 16:
                attached = null;
                velX = 0;
                facingLeft = posX >= Game.player.posX;
                if (altBounds[0] != altBounds[2] && Actor.intersects(Game.player.bounds, altBounds)) {
                    Game.player.handleEvent(38, 0, 0, this);
                }
                if (atFrameEnd()) {
                    chasing = true;
                    setState(13);
                }
                break;
            case 17:
                if (atFrameEnd()) {
                    setState(13);
                    break;
                }
                break;
            case 18:
                if (handleDeath()) {
                    return;
                }
                break;
        }
        // Becomes Actor.target only when within 5 pixels horizontally of the player, above the
        // player, and not dying.
        if (Math.abs(Game.player.posX - posX) >= 5
                || Game.player.posY - posY <= 0
                || state == 18) {
            Actor.target = null;
        } else {
            Actor.target = this;
        }
        // A hit during state 17 does not restart the reaction, and no hit registers while the
        // player is in state 6.
        if (state != 17 && checkPlayerHit() && Game.player.state != 6) {
            setState(17);
        }
        resolvePlayerCollision();
        // Death comes from spent speedLimit or contact with a target found by checkTargetsNearby,
        // which may also wake a type 28 actor.
        if (speedLimit <= 0 || checkTargetsNearby()) {
            setState(18);
        }
        nextEntity.setState(0);
        syncTo(true);
    }

    /**
     * Looks for an active actor of type 28 (states 0 or 7) or type 12
     * (states 11 or 12) whose bounds overlap this actor's bounds. A type 28
     * actor still in state 0 is switched to state 1.
     */
    private boolean checkTargetsNearby() {
        for (int i = 0; i < Game.entityCount; i++) {
            if (Game.tileIds[i].type == 28
                    && (Game.tileIds[i].state == 0 || Game.tileIds[i].state == 7)
                    && Actor.intersects(bounds, Game.tileIds[i].bounds)) {
                // A type 28 actor in state 0 is woken to state 1 by the contact; one already in
                // state 7 is left as is.
                if (Game.tileIds[i].state == 0) {
                    Game.tileIds[i].setState(1);
                }
                return true;
            } else if (Game.tileIds[i].type == 12
                    && (Game.tileIds[i].state == 11 || Game.tileIds[i].state == 12)
                    && Game.tileIds[i].bounds != null
                    && Actor.intersects(bounds, Game.tileIds[i].bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the death fall: stops vertical motion, slows horizontal motion,
     * clears all motion when the animation ends, and despawns once the actor
     * is far below the view. Returns true if the actor was removed.
     */
    private boolean handleDeath() {
        velY = 0;
        // Horizontal speed halves every tick: 1024 becomes 512, then 256.
        velX >>= 1;
        chasing = true;
        if (atFrameEnd()) {
            accelX = 0;
            accelY = 0;
            velX = 0;
            velY = 0;
            flags |= 64;
        }
        // Only actors with subtype -1 despawn here, at 360 + 67 pixels below cellSize; others stay
        // in place once motion stops.
        if (subtype == -1 && posY > Game.cellSize + 360 + 67) {
            Game.removeActor(this);
            return true;
        }
        return false;
    }

    /**
     * Checks the hero's attack zone (altBounds) against this actor's body and,
     * if hit, reduces speedLimit by 100.
     */
    private boolean checkPlayerHit() {
        if (Game.player.altBounds[0] != Game.player.altBounds[2]
                && Actor.intersects(bounds, Game.player.altBounds)) {
            // Each hit costs 100 speedLimit, so 400 survives four hits and dies on the check after
            // the fourth.
            speedLimit -= 100;
            return true;
        }
        return false;
    }

    /**
     * Prevents the hero from overlapping this actor horizontally: if the hero is
     * on the matching side and in a blocking state, pushes it back outside the
     * actor and zeroes the hero's horizontal motion.
     */
    private void resolvePlayerCollision() {
        if (Actor.intersects(Game.player.bounds, bounds)) {
            if (Game.player.posX <= posX) {
                if (Game.player.state == 3 && Game.player.facingLeft
                        || Game.player.state == 0
                        || Game.player.state == 1
                        || Game.player.state == 7
                        || Game.player.state == 8) {
                    // The hero is pushed only if closer than half its width plus half this actor's
                    // width: with widths 40 and 60 the hero is clamped to posX - 50.
                    if (Game.player.posX > posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2) {
                        Game.player.posX = posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
                    }
                    Actor hero = Game.player;
                    Game.player.accelX = 0;
                    hero.velX = 0;
                }
            } else if (Game.player.posX > posX) {
                if ((Game.player.state == 3 && !Game.player.facingLeft)
                        || Game.player.state == 0
                        || Game.player.state == 1
                        || Game.player.state == 7
                        || Game.player.state == 8) {
                    if (Game.player.posX < posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2) {
                        Game.player.posX = posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
                    }
                    Actor hero = Game.player;
                    Game.player.accelX = 0;
                    hero.velX = 0;
                }
            }
            // The hero is synced on any overlap, even when its state leaves its position
            // unchanged.
            Game.player.syncTo(true);
        }
    }

    /**
     * State-machine tick for the grabbing enemy.
     *   5  — lines up vertically with the player.
     *   6  — hit reaction; then approaches again (8).
     *   7/11 — death fall (delegated to handleDeath).
     *   8  — keeps its distance for a while, then closes in.
     *   9  — wind-up, then lunges at the player.
     *   10 — lunge; grabs the player on contact.
     *   12 — holds the player until released.
     */
    private void updateState5() {
        if (chasing && !isOnScreen()) {
                Game.removeActor(this);
                return;
            }

            if (tickStun()) {
                return;
            }

            boolean realign = false;
            switch (state) {
                case 5:
                    realign = true;
                    break;
                case 6:
                    if (atFrameEnd()) {
                        timer = 10;
                        setState(8);
                    }
                    break;
                case 7:
                case 11:
                    if (handleDeath()) {
                        return;
                    }
                    break;
                case 8:
                    if (timer-- > 0) {
                        facingLeft = posX >= Game.player.posX;
                        if (resolveStuck()) {
                            velX = 0;
                        } else {
                            // While the timer runs the actor backs away from the player at 256,
                            // unless it is stuck.
                            velX = posX < Game.player.posX ? -256 : 256;
                        }
                    } else {
                        facingLeft = posX < Game.player.posX;
                        if (posX < Game.player.posX - 50) {
                            velX = 256;
                        } else if (posX > Game.player.posX + 50) {
                            velX = -256;
                        }
                        realign = true;
                    }
                    break;
                case 9:
                    velX = 0;
                    facingLeft = posX >= Game.player.posX;
                    if (atFrameEnd()) {
                        // Lunge speed covers a quarter of the gap in x256 fixed point: a 100-pixel
                        // gap gives (100 << 8) / 4 = 6400; the vertical speed adds the player's
                        // own velY.
                        velX = (Game.player.posX - posX << 8) / 4;
                        velY = (Game.player.posY - posY << 8) / 4 + Game.player.velY;
                        setState(10);
                        chasing = true;
                    }
                    break;
                case 10:
                    if (atFrameEnd()) {
                        // At the end of the lunge, contact grabs the player (state 12, event 39,
                        // behavior 101); a miss goes straight to the death fall (11).
                        if (Actor.intersects(bounds, Game.player.bounds)) {
                            velX = 0;
                            velY = Game.player.velY;
                            posX = Game.player.posX;
                            posY = Game.player.posY - 8;
                            setState(12);
                            Game.player.handleEvent(39, 0, 0, this);
                            behavior = 101;
                        } else {
                            velX = 0;
                            setState(11);
                        }
                    }
                    break;
                case 12:
                    drawOffset = -98;
                    // While holding, the actor and its attached child are pinned to the player
                    // every tick; attached must be non-null in this state.
                    posX = attached.posX = Game.player.posX;
                    posY = Game.player.posY - 8;
                    attached.posY = Game.player.posY - 85;
                    // Release comes from the charge meter (event 39 with argument 1) or from the
                    // hurt timer running out (player back to state 2); both end in state 11.
                    if (advanceChargeMeter(65568)) {
                        Game.player.handleEvent(39, 1, 0, this);
                        setState(11);
                    } else if (Actor.hurtTimer <= 0) {
                        Game.player.setState(2);
                        setState(11);
                    }
            }

            // States 5 and 8 line up vertically with the player before moving on
            if (realign) {
                // Within 30 pixels vertically, state 8 advances to the wind-up (9) and state 5
                // goes to 8.
                if (posY < Game.player.posY - 30) {
                    velY += 2048;
                    setState(5);
                } else if (posY > Game.player.posY + 30) {
                    velY -= 2048;
                    setState(5);
                } else if (state == 8) {
                    setState(9);
                } else {
                    setState(8);
                }
            }

            if (checkPlayerHit()) {
                // A hit during the lunge ends in the death fall; elsewhere it causes the hit
                // reaction.
                if (state == 10) {
                    setState(11);
                } else {
                    setState(6);
                }
            }

            if (speedLimit <= 0) {
                setState(7);
            }

            // During the lunge and after (chasing set), the hero is not pushed back, no target
            // contact is checked, and syncTo gets false.
            if (!chasing) {
                resolvePlayerCollision();
                if (checkTargetsNearby()) {
                    setState(7);
                }
            }

            syncTo(!chasing);

    }

    /**
     * State-machine tick for the carrier-following enemy.
     *   0  — patrols back and forth.
     *   1/2 — waits for the animation, then patrols again.
     *   3  — follows its carrier chain.
     *   4/5 — waits for the animation, then follows again.
     *   6  — rises into view.
     *   7  — wind-up; then follows its carrier chain (8).
     *   8  — follows its carrier chain and hurts the player on contact.
     *   9  — pause after being hit.
     *   10 — death fall; despawns below the view.
     *   11 — fires a projectile toward its facing side.
     *   12 — keeps a spawned child above itself.
     *   13 — holds the player until released.
     */
    private void updateRoutineState() {
        if (!cheatEnabled || isOnScreen()) {
            if (!tickStun()) {
                switch (state) {
                    case 0:
                        if (cheatEnabled) {
                            velY -= 2048;
                        } else {
                            if (posY < Game.cellSize + 80) {
                                velY += 2048;
                            }

                            if (resolveStuck()) {
                                velX = 0;
                            } else if (timer-- > 0) {
                                // A zero speed is started at 256; otherwise the current direction
                                // is kept until the timer runs out, then it reverses and the timer
                                // restarts at 30.
                                velX = velX == 0 ? 256 : velX;
                            } else {
                                velX = -velX;
                                timer = 30;
                            }
                        }
                        break;
                    case 1:
                        if (atFrameEnd()) {
                            setState(0);
                        }
                        break;
                    case 2:
                        if (atFrameEnd()) {
                            setState(0);
                        }
                        break;
                    case 3:
                        if (cheatEnabled) {
                            velY = 0;
                            velX = 0;
                        } else {
                            // Only one actor is recorded in Game.onFloor; taking it over sets
                            // frame2 to 1, which makes the contact tests below pick neither
                            // reaction branch.
                            if (Game.onFloor != this) {
                                frame2 = 1;
                                Game.onFloor = this;
                            }

                            if (this.carrierId != -1 && this.carrier == null) {
                                this.carrier = Game.findActor(this.carrierId);
                            }

                            if (this.carrier != null) {
                                if (phase > 0) {
                                    posX = this.carrier.bounds[0];
                                    posY = this.carrier.bounds[1];
                                } else {
                                    // The carrier's param2 is used as the horizontal speed toward
                                    // it; a gap of exactly 0 moves in the negative direction.
                                    velX = this.carrier.posX - posX > 0 ? this.carrier.param2 : -this.carrier.param2;
                                    if (this.carrier.posX - posX != 0) {
                                        // Adds a vertical speed in proportion to the horizontal
                                        // one so the actor heads straight at the carrier; the
                                        // guard keeps the division away from a zero horizontal
                                        // gap. With |velX| 256, dy 50 and dx 100 this adds 128.
                                        velY += Math.abs(velX) * (this.carrier.posY - posY) / Math.abs(this.carrier.posX - posX);
                                    }
                                }
                            }

                            if (this.carrier != null && bounds != null && this.carrier.bounds != null && Actor.intersects(this.carrier.bounds, bounds)) {
                                // On reaching the current carrier, the target moves to that
                                // carrier's own carrier, so the actor walks the chain link by
                                // link; a null next link stops the following.
                                this.carrier = this.carrier.carrier;
                            }
                        }
                        break;
                    case 4:
                        if (atFrameEnd()) {
                            setState(3);
                        }
                        break;
                    case 5:
                        if (atFrameEnd()) {
                            setState(3);
                        }
                        break;
                    case 6:
                        // On entry, or when another phase owned frame2, the actor is placed 360
                        // below cellSize and claims onFloor with frame2 = 2; it then rises until
                        // it is within 180 of cellSize.
                        if (Game.onFloor == null || frame2 != 2) {
                            posY = Game.cellSize + 360;
                            frame2 = 2;
                            Game.onFloor = this;
                        }

                        velY -= 2048;
                        if (posY <= Game.cellSize + 180) {
                            setState(7);
                        }
                        break;
                    case 7:
                        if (atFrameEnd()) {
                            speedLimit = 400;
                            setState(8);
                        }
                        break;
                    case 8:
                        if (carrierId != -1 && carrier == null) {
                            this.carrier = Game.findActor(carrierId);
                        }

                        if (this.carrier != null) {
                            this.velX = this.carrier.posX - this.posX > 0 ? this.carrier.param2 : -this.carrier.param2;
                            if (this.carrier.posX - posX != 0) {
                                this.velY += Math.abs(this.velX) * (this.carrier.posY - posY) / Math.abs(this.carrier.posX - posX);
                            }
                        }

                        // A carrier whose param6 is 1 is not passed over on contact, so the actor
                        // stays on that link.
                        if (this.carrier != null && Actor.intersects(this.carrier.bounds, bounds) && this.carrier.param6 != 1) {
                            this.carrier = this.carrier.carrier;
                        }

                        if (altBounds[0] != altBounds[2] && Actor.intersects(Game.player.bounds, altBounds)) {
                            Game.player.handleEvent(38, 0, 0, this);
                        }
                        break;
                    case 9:
                        velY = 0;
                        velX = 0;
                        if (atFrameEnd()) {
                            setState(8);
                        }
                        break;
                    case 10:
                        Actor.globalFlag = true;
                        velY = velY * 3 / 4;
                        velX >>= 1;
                        chasing = true;
                        if (atFrameEnd()) {
                            accelX = 0;
                            accelY = 0;
                            velX = 0;
                            velY = 0;
                            flags |= 64;
                        }

                        if (posY > Game.cellSize + 360 + 67) {
                            Game.onFloor = null;
                            Game.removeActor(this);
                        }

                        // State 10 returns here, so the speedLimit check, player contact and
                        // syncTo are skipped during the death fall.
                        return;
                    case 11:
                        velX = 0;
                        facingLeft = posX - Game.player.posX < 0;

                        if (altBounds[0] != altBounds[2]) {
                            // A projectile is spawned on every tick the attack zone is non-empty,
                            // not once per animation.
                            createChild(12, 11, 16, 200);
                            Actor.spawned.subtype = -1;
                            Actor.spawned.facingLeft = facingLeft;
                            // The precedence of >> is below +, so this is the midpoint of the
                            // attack zone: (left + right) / 2.
                            Actor.spawned.posX = altBounds[0] + altBounds[2] >> 1;
                            Actor.spawned.posY = altBounds[1] + altBounds[3] >> 1;
                            Actor.spawned.velX = facingLeft ? 1280 : -1280;
                            Actor.spawned.velY = velY;
                            Actor.spawned.updateBounds();
                            Actor.spawned.flags |= 16;
                            Game.addActor(Actor.spawned);
                        }

                        if (atFrameEnd()) {
                            facingLeft = false;
                            setState(8);
                        }
                        break;
                    case 12:
                        velX = 0;
                        facingLeft = posX - Game.player.posX < 0;
                        if (attached == null) {
                            spawnChild(14, 13, 8, 302);
                        }

                        if (attached != null) {
                            attached.facingLeft = false;
                            attached.posX = posX;
                            attached.posY = posY - 100;
                        }

                        if (atFrameEnd()) {
                            attached = null;
                            setState(11);
                        }
                        break;
                    case 13:
                        if (advanceChargeMeter(65568)) {
                            Game.player.setState(12);
                            speedLimit -= 100;
                            setState(9);
                            releaseLink();
                        } else if (Actor.hurtTimer <= 0) {
                            Game.player.setState(0);
                            setState(11);
                        }
                }

                // Death spawns a type 28 child at the attack-zone centre and switches to state 10
                // in the same tick.
                if (speedLimit <= 0) {
                    createChild(28, 28, 15, 201);
                    Actor.spawned.subtype = -1;
                    Actor.spawned.posX = altBounds[0] + altBounds[2] >> 1;
                    Actor.spawned.posY = altBounds[1] + altBounds[3] >> 1;
                    Actor.spawned.velX = 0;
                    Actor.spawned.velY = velY;
                    Actor.spawned.updateBounds();
                    Actor.spawned.flags |= 16;
                    Game.addActor(Actor.spawned);
                    setState(10);
                } else {
                    // The grab reaction (13) needs frame2 2 and state 12; the knock-back (velX
                    // 3840, player state 13) needs frame2 0 and is skipped while already in state
                    // 1.
                    if (frame2 == 2 && Actor.intersects(Game.player.altBounds, bounds) && state == 12) {
                        setState(13);
                        Game.player.handleEvent(41, 0, 0, this);
                    } else if (frame2 == 0 && Actor.intersects(Game.player.altBounds, bounds) && state != 1) {
                        Game.player.velX = Game.player.posX < posX ? -3840 : 3840;
                        Game.player.setState(13);
                        setState(1);
                    }

                    resolvePlayerCollision();

                    syncTo(true);
                }
            }
        } else {
            // Off screen while cheatEnabled is set, the flag is cleared and the actor removed
            // along with the onFloor claim.
            cheatEnabled = false;
            Game.removeActor(this);
            Game.onFloor = null;
        }
    }

    /**
     * State-machine tick for the enemy using states 58 to 70:
     *   58/69 — waits; attaches a child and holds once the player is in range.
     *   59 — turns toward the player, then dashes (62).
     *   60/65 — releases the player's link when the animation ends.
     *   61 — finished; stops moving.
     *   62 — dashes toward the player.
     *   63/67 — recovers, then waits again.
     *   64/68 — holds; after the timer aims and launches the shared hitLeft actor.
     *   66 — steps back, then dashes again.
     *   70 — falls until it lands on tile 20.
     */
    private void updateFollowState() {
        // mode defaults to 1 each tick; the waiting states reset it to 0 below.
        mode = 1;
        switch (state) {
            case 58:
                attached = null;
                // falls through
            case 69:
                mode = 0;
                timer = 15;
                velX = 0;

                if (isInStrikeRange()) {
                    if (state == 69) {
                        attachChild(10, facingLeft, posX, posY);
                        setState(68);
                    } else {
                        attachChild(9, facingLeft, posX, posY);
                        setState(64);
                    }
                }
                break;

            case 59:
                attached = null;
                velX = 0;
                facingLeft = Game.player.posX - posX < 0;
                // Both the left and right bottom corners must stand over tiles below 12 one row
                // above the feet (24-pixel tiles) before the step back is applied; otherwise velX
                // stays 0.
                if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12 && Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
                    velX = facingLeft ? 768 : -768;
                }
                if (atFrameEnd()) {
                    setState(62);
                }
                break;

            case 60:
            case 65:
                velX = 0;
                if (atFrameEnd()) {
                    Game.player.releaseLink();
                    setState(61);
                    if (param4 == 1) {
                        createChild(16, 15, 0, 201);
                        Actor.spawned.facingLeft = false;
                        Actor.spawned.fixedX = posX - 70 << 8;
                        Actor.spawned.fixedY = posY - 30 << 8;
                        Actor.spawned.posX = posX - 70;
                        Actor.spawned.posY = posY - 30;
                        Actor.spawned.accelY = 0;
                        Actor.spawned.accelX = 0;
                        Actor.spawned.velY = 0;
                        Actor.spawned.velX = 0;
                        Actor.spawned.updateBounds();
                        Game.addActor(Actor.spawned);
                    }
                }
                // States 60, 65 and 61 return before the fall, hit and push checks at the end of
                // this method.
                return;

            case 61:
                releaseLink(); 
                velY = 0;
                velX = 0;
                flags |= 64;

                return;

            case 62:
                snapToFloor(true);
                facingLeft = Game.player.posX - posX > 0;
                velX = facingLeft ? -2048 : 2048;
                // The dash ends when the player is 144 or more pixels away or the way ahead is not
                // clear, returning to the waiting state 58 facing the player.
                if (Math.abs(Game.player.posX - posX) >= 144 || hasWallAheadLow() || !isBlockedAhead2()) {
                    facingLeft = Game.player.posX - posX < 0;
                    velX = 0;
                    setState(58);
                }
                break;

            case 63:
            case 67:
                if (atFrameEnd()) {
                    mode = 0;
                    timer = 15;
                    if (state == 67) {
                        setState(69);
                    } else {
                        setState(58);
                    }
                    Game.player.releaseLink();
                }
                break;

            case 64:
            case 68:
                if (!isInStrikeRange()) {
                    mode = 0;
                    if (state == 68) {
                        setState(69);
                    } else {
                        setState(58);
                    }
                    Game.player.releaseLink();
                } else if (Math.abs(Game.player.posX - posX) < 48 && !hasWallBehindLow() && isBlockedBehind()) {
                    facingLeft = Game.player.posX - posX < 0;
                    setState(66);
                }

                timer--;
                if (atFrameEnd()) {
                    flags |= 64;
                }

                // The shared hitLeft actor is launched only when its flag 128 is set, which is
                // cleared below; while another launcher holds it, this actor keeps waiting even
                // after its timer runs out.
                if (timer <= 0 && (Game.hitLeft.flags & 128) != 0) {
                    if (state == 68) {
                        setState(67);
                    } else {
                        setState(63);
                    }
                    // Clearing flag 64 here undoes the hold set at the end of the animation, so
                    // the recovery state can animate.
                    flags &= ~64;
                    // Adding both edges and shifting left by 7 gives the centre times 256 in one
                    // step: edges 100 and 140 give 240 << 7 = 30720, which is 120 << 8.
                    Actor.targetX = altBounds[0] + altBounds[2] << 7;
                    Actor.targetY = altBounds[1] + altBounds[3] << 7;
                    // The probe sits at the left view edge when the player is to the left, else
                    // 648 pixels to the right of viewX, both in the same x256 fixed point as
                    // targetX.
                    Actor.probeX = Game.player.posX - posX < 0 ? Game.viewX << 8 : Game.viewX + 648 << 8;
                    Actor.probeY = altBounds[1] + altBounds[3] << 7;
                    Game.hitLeft.facingLeft = facingLeft;
                    Game.hitLeft.fixedX = Actor.targetX;
                    Game.hitLeft.fixedY = Actor.targetY;
                    Game.hitLeft.posX = Actor.targetX >> 8;
                    Game.hitLeft.posY = Actor.targetY >> 8;
                    Game.hitLeft.flags &= ~128;
                    // The angle from the launch point to the probe point is shifted by -30 + 10
                    // and divided by 20, so each frame index covers a 20-unit sector; for example
                    // an angle of 90 gives (90 - 20) / 20 = 3.
                    Game.hitLeft.frame = (Game.angleTo(Actor.probeX - Actor.targetX, Actor.probeY - Actor.targetY) - 30 + 10) / 20;
                    Game.hitLeft.updateBounds();
                }
                break;

            case 66:
                attached = null;
                snapToFloor(true);
                velX = facingLeft ? 512 : -512;
                Game.player.releaseLink();
                if (atFrameEnd()) {
                    facingLeft = Game.player.posX - posX > 0;
                    setState(62);
                }
                break;

            case 70:
                attached = null;
                // The fall ends only on tile id 20 directly below; any other tile keeps the actor
                // in state 70.
                if (Game.tileAt(posX / 24, posY / 24 + 1) == 20) {
                    setState(61);
                    accelY = 0;
                    velY = 0;
                }
                break;
        }

        // Any tile id below 12 under the actor's own cell starts the fall; state 70 is excluded so
        // the fall is not restarted every frame and velY is not reset to 5120.
        if (Game.tileAt(posX / 24, posY / 24) < 12 && state != 70) {
            setState(70);
            velX = 0;
            accelY = 1536;
            velY = 5120;
        }

        if (handleHit()) {
            // When handleHit reports a hit, the player's speedLimit is set to 3 and the remaining
            // push and trigger steps are skipped this tick.
            Game.player.speedLimit = 3;
            return;
        }
        if (Game.onFloor == null) {
            flags |= 16;
        }
        pushAside();
        triggerIfHeroOn(65);
    }

    /**
     * Applies this actor's attack to the hero. If the hero's bounds intersect
     * this actor's attack zone while it is in an attacking state (45/10/15),
     * it sends event 4, or event 20 when the hero is in state 51 or 25.
     */
    private void updateAttackState() {
        // Only states 45, 10 and 15 pass this guard, so the nested state == 7 test can never be
        // true here and setWaitTimer(3) is never reached from this path.
        if ((state == 45 || state == 10 || state == 15) && waitTimer == 0 && altBounds[0] != altBounds[2] && Actor.intersects(Game.player.bounds, altBounds)) {
            if (state == 7 && waitTimer == 0) {
                setWaitTimer(3);
            }

            if (Game.player.state != 51 && Game.player.state != 25) {
                Game.player.handleEvent(4, attackPower, 0, this);
            } else {
                Game.player.handleEvent(20, attackPower, 0, this);
            }
        }
    }

    /**
     * Per-frame approach decision. Measures the distance to the waypoint, if one
     * is set, or else to the player, and picks the next state from engageMode
     * and the timer; gives up and returns to its idle states once the player
     * stays out of reach too long or the actor leaves the screen.
     */
    private void updateMovement() {
        flags |= 16;
        Game.lives = 60;
        faceTowardPlayer();

        int dx;
        int dy;
        // A waypoint of 0 means none is set; reaching it within 12 pixels clears it and drops to
        // state 2.
        if (waypointX != 0) {
            dx = Math.abs(waypointX - posX);
            dy = Math.abs(waypointY - posY);
            facingLeft = waypointX < posX;
            if (dx < 12) {
                waypointY = waypointX = 0;
                Game.lives = 0;
                mode = 0;
                setState(2);
            }
        } else {
            dx = Math.abs(Game.player.posX - posX);
            dy = Math.abs(Game.player.posY - posY);
        }

        // In engageMode 0 a player beyond 360 horizontally or 50 vertically starts a 60-tick
        // give-up timer; when it expires or the actor leaves the screen, it returns to an idle
        // state picked by flag and whether the state is 38 or above.
        if (engageMode == 0 && (dx > 360 || dy > 50)) {
            if (timer == 0) {
                timer = 60;
                if (state >= 38) {
                    setState(42);
                } else {
                    setState(23);
                }
            } else {
                timer--;
                if (timer <= 0 || !isOnScreen()) {
                    flags &= ~16;
                    Game.lives = 0;
                    mode = 0;
                    if (flag) {
                        setState(state >= 38 ? 38 : 3);
                    } else {
                        setState(state >= 38 ? 40 : 2);
                    }
                    flag = false;
                }
            }
            return;
        }

        if (engageMode == 6) {
            if (state >= 38) {
                setState(42);
                if (timer-- < 0) {
                    setState(45);
                }
            } else {
                setState(23);
                if (timer-- <= 0) {
                    setStateByFlag(14, 9, param6);
                }
            }
            return;
        }
        if (engageMode == 5) {
            // attackPower rises by one each tick in this mode and is raised to at least 1.
            if (attackPower++ <= 0) {
                attackPower = 1;
            }
            if (state >= 38) {
                if (timer-- < 0) {
                    setState(45);
                } else {
                    setState(42);
                }
            } else if (timer-- < 0) {
                setStateByFlag(14, 9, param6);
            } else {
                setState(23);
            }
            return;
        }
        if (engageMode == 2) {
            if (state >= 38) {
                if (timer-- <= 0) {
                    setState(41);
                }
            } else if (timer-- <= 0) {
                setState(22);
            }
            return;
        }
        if (engageMode == 1) {
            if (state >= 38) {
                setState(41);
            } else {
                setState(4);
            }
        }
    }

    /**
     * Returns true when the way ahead is not clear (hasWallAheadLow, or not
     * isBlockedAhead2), or when the actor's position, in tiles, is past the
     * given limit on the side it faces.
     *
     * @param limitShort limit checked while facing left
     * @param limitLong limit checked while facing right
     */
    private boolean shouldRetreat(int limitShort, int limitLong) {
        if (hasWallAheadLow() || !isBlockedAhead2()) {
            return true;
        }
        // The offset from param2 is measured in 24-pixel tiles; integer division rounds toward
        // zero, so an offset of -47 counts as -1.
        if ((posX - param2) / 24 < -limitShort && facingLeft || (posX - param2) / 24 > limitLong && !facingLeft) {
            return true;
        }
        return false;
    }

    /**
     * Sets the horizontal speed from the facing direction and switches state:
     * to one of the given states when altStates is set, else to 15 or 10.
     *
     * @param stateLong state used when param6 is 1
     * @param stateShort state used otherwise
     * @param param6 selects between the two states
     */
    private void setStateByFlag(int stateLong, int stateShort, int param6) {
        velX = facingLeft ? -2048 : 2048;
        if (altStates) {
            // param6 here is the argument, not the field, and only 1 selects the first state.
            setState(param6 == 1 ? stateLong : stateShort);
        } else {
            setState(param6 == 1 ? 15 : 10);
        }
    }
}
