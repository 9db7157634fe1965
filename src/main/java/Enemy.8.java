public final class Enemy extends Actor {
    public static int scratchValue;
    public static int scratchCount;
    public static boolean debugMode;
    public static boolean paused3 = false;
    public static boolean paused4 = false;
    public static final int[] rewardScores = {300, 400, 500};
    public static final int[] attackRanges = {100, 140, 200};
    public static final int[] attackCooldowns = {80, 60, 40};
    public static final int[] attackDelays = {20, 30, 30};
    public static int frameCounter = 0;
    public static Enemy current;
    static int baseSize = 32;
    static int baseStep = 1;

    /**
     * Runs the per-state behaviour of this enemy for one frame, keyed on its state. Most branches
     * end in return, so only the first matching transition happens in a frame.
     */
    private void updateAi() {
        Actor cached;
        switch (state) {
            case 0:
                // State 0 drops any attached actor and then shares the state 23 logic below.
                attached = null;
                // falls through into case 23

            case 23:
                if (GameEngine.player.state == 58) { GameEngine.player.linkTo(null); velX = 0; return; }
                updateBounds();
                velX = 0;
                // While the player stands on this enemy (grabbed == this), no push or interaction
                // is applied, so the player is not shoved off the surface they are standing on.
                if (Actor.grabbed != this && this == GameEngine.player.carrier) {
                    interactWithPlayer();
                } else if (Actor.grabbed != this && Math.abs(GameEngine.player.posX - posX) < 72 && GameEngine.player.state != 58) {
                    if (Math.abs(GameEngine.player.posY - posY) < 48) pushAside();
                    // The standing-contact branch below only fires when the player is at or below
                    // this enemy's vertical midpoint. Since + binds tighter than >>, "bounds[1] +
                    // bounds[3] >> 1" is the average of top and bottom, for example (40 + 88) >> 1
                    // = 64.
                    if (GameEngine.player.state == 87) {
                        interactWithPlayer();
                    } else if (Actor.isStandingType(GameEngine.player.state) && GameEngine.player.isFacingTo(this)
                            && GameEngine.player.posY > bounds[1] + bounds[3] >> 1 && Math.abs(GameEngine.player.posY - posY) < 24) {
                        // Linking is refused in state 23, so the same code path can act as a
                        // non-grabbable variant of state 0.
                        if (GameEngine.isKeyPressed(65568) && state != 23) {
                            GameEngine.clearInput();
                            GameEngine.player.linkTo(this);
                        }
                        if (Actor.intersects(GameEngine.player.bounds, this.bounds) || GameEngine.player.carrier == this) {
                            GameEngine.player.velX = 0; GameEngine.player.velY = 0;
                            // Moves the player so their edge touches this enemy's edge on the side
                            // they came from. For example, posX 200, width 48 and a player right
                            // edge 10 past their centre gives player posX 200 - 24 - 10 = 166.
                            if (GameEngine.player.posX - posX < 0) GameEngine.player.posX = posX - (bounds[2] - bounds[0] >> 1) - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                            else if (GameEngine.player.posX - posX > 0) GameEngine.player.posX = posX + (bounds[2] - bounds[0] >> 1) + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                            interactWithPlayer();
                        }
                    } else if (Actor.grabbed == null && GameEngine.player.posY < bounds[1] + bounds[3] >> 1
                            && Actor.intersects(GameEngine.player.bounds, bounds)) {
                        if (!Actor.isSolidType(GameEngine.player.state) && GameEngine.player.state != 42) {
                            if (GameEngine.player.state == 71) GameEngine.player.launch(2560);
                            else if (GameEngine.player.state == 72) {
                                GameEngine.player.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -12 : 12);
                                GameEngine.player.facingLeft = !GameEngine.player.facingLeft; GameEngine.player.setState(0);
                            }
                        } else if (GameEngine.player.velY > 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2]) {
                            // Landing from above while falling inside the horizontal span makes
                            // the player stand on top. posY is set one pixel below the top edge,
                            // so the contact test keeps succeeding next frame.
                            Actor.grabbed = this; GameEngine.player.setState(7);
                            GameEngine.player.posY = bounds[1] + 1; GameEngine.player.velX = 0; GameEngine.player.velY = 0; GameEngine.player.accelY = 0;
                            // A direction held toward the player's facing, or key mask 16388,
                            // turns the landing straight into state 25 instead of standing still.
                            if (GameEngine.isKeyPressed(16388) || GameEngine.isKeyHeld(16388) || (GameEngine.player.facingLeft && (GameEngine.isKeyPressed(2)||GameEngine.isKeyHeld(2)))
                                    || (!GameEngine.player.facingLeft && (GameEngine.isKeyPressed(8)||GameEngine.isKeyHeld(8))))
                                GameEngine.player.setState(25);
                        } else {
                            if (GameEngine.player.posX <= posX && GameEngine.player.velX > 0) {
                                // Places the player exactly half-width plus half-width away, so
                                // the two boxes just touch and the horizontal move is cancelled.
                                GameEngine.player.posX = posX - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                                GameEngine.player.velX = GameEngine.player.accelX = 0;
                            } else if (GameEngine.player.posX > posX && GameEngine.player.velX < 0) {
                                GameEngine.player.posX = posX + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                                GameEngine.player.velX = GameEngine.player.accelX = 0;
                            }
                            GameEngine.player.launch(2560);
                        }
                    }
                } else if (Actor.grabbed == this && (GameEngine.player.state < 159 || GameEngine.player.state > 161)
                        && !Actor.intersects(GameEngine.player.bounds, bounds)) grabbed = null;
                else if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.altBounds, bounds)
                        && Math.abs(posY - GameEngine.player.posY) < 48) {
                    GameEngine.player.setState(10);
                }
                // The carrier is resolved lazily from spawnedId, because the spawning actor may
                // not exist yet when this one is created.
                if (carrier == null && spawnedId != -1) carrier = GameEngine.findActor(spawnedId);
                if ((carrier == null || carrier.type != 4) && !isOnGround()) {
                    // Starts a fall. param1 keeps the starting height, which the landing code in
                    // state 10 uses to decide whether the fall was long enough to break this
                    // enemy.
                    setState(10); param1 = posY; velX = 0; velY = 2560;
                    // A player who is carrying or riding in these states is released, so they do
                    // not fall together with this enemy.
                    if (GameEngine.player.state == 86 || GameEngine.player.state == 87 || (GameEngine.player.state == 39) || (GameEngine.player.state == 85)) {
                        GameEngine.player.linkTo(null); GameEngine.player.setState(0); GameEngine.clearInput();
                    }
                } break;
            case 1:
                // The sound is tied to frame 1, tick 0, so it plays once per animation and not on
                // every tick of that frame.
                if (frame == 1 && tick == 0) GameEngine.playSound(15);
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 2:
                updateBounds();
                if (GameEngine.player.carrier == null && GameEngine.player.mode == 2
                        && bounds[0] < GameEngine.player.posX && bounds[2] > GameEngine.player.posX
                        && Math.abs((posX - GameEngine.player.posX) / 24) < 1 && Math.abs((posY - GameEngine.player.posY) / 24) < 2
                        && facingLeft == GameEngine.player.facingLeft && Actor.isStandingType(GameEngine.player.state)) {
                    // Zeroes the player's velX and this enemy's velY in one chained assignment
                    // before mounting.
                    GameEngine.player.velX = velY = 0; GameEngine.player.linkTo(this); GameEngine.player.setState(95);
                }
                if (GameEngine.player.carrier == this && GameEngine.player.state != 58) { GameEngine.player.updateRiding(); return; } break;
            case 3:
            case 21:
                updateBounds();
                if (GameEngine.player.carrier == this && GameEngine.player.state != 58) GameEngine.player.updateRiding();
                if (atFrameEnd()) { setState(2); return; } break;
            case 4:
                if (Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.velY >= 0) {
                    // Vertical centre of the player. Only a player whose centre is above this
                    // enemy's top edge triggers the bounce.
                    int cy = GameEngine.player.bounds[1] + GameEngine.player.bounds[3] >> 1;
                    if (cy < bounds[1]) {
                        GameEngine.player.useItem(2); GameEngine.player.facingLeft = !facingLeft;
                        GameEngine.player.handleEvent(11, rangeMin, param1, this);
                        setState(5); return;
                    }
                } break;
            case 5:
                if (atFrameEnd()) { setState(4); return; } break;
            case 6:
                timer++;
                // param4 becomes 1 once a nonzero rangeMin is set and the timer reaches param1.
                // That triggers the state 7 cycle on its own, without the player, and also
                // suppresses the event sent to the player.
                param4 = (rangeMin != 0 && timer >= param1) ? 1 : 0;
                if ((Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.facingLeft == facingLeft) || param4 != 0) {
                    timer = 0;
                    if (param4 == 0) GameEngine.player.handleEvent(24, 83, 0, this);
                    setState(7); return;
                } break;
            case 7:
                updateBounds();
                if (atFrameEnd()) {
                    // When the animation ends, the player is ejected sideways at 1280 in the
                    // facing direction and moved 48 down, which is two 24-pixel tiles.
                    setState(6); GameEngine.player.setState(51); GameEngine.player.velX = facingLeft ? -1280 : 1280; GameEngine.player.posY += 48; return;
                }
                if (param4 == 0) {
                    // Zero-width bounds are used as a signal to send event 25 instead of 24.
                    if (bounds[0] != bounds[2]) GameEngine.player.handleEvent(24, 83, 0, this);
                    else if (bounds[0] != posX) GameEngine.player.handleEvent(25, 83, 0, this);
                } break;
            case 10:
                // A falling enemy can no longer hold a standing player, so the player is released
                // and launched.
                if (grabbed == this) { grabbed = null; GameEngine.player.launch(2560); }
                if (carrier != null && carrier.type == 11 && Actor.intersects(carrier.bounds, bounds))
                { carrier.setState(20); GameEngine.playSound(14); }
                if (Actor.intersects(GameEngine.player.bounds, bounds) && posY < GameEngine.player.posY
                        && GameEngine.player.state != 86 && GameEngine.player.state != 87) {
                    if (GameEngine.player.state != 151) GameEngine.player.handleEvent(37, posX, posY, this);
                } else if (GameEngine.player.state == 151) { GameEngine.player.posX = posX; GameEngine.player.posY = posY; }
                if (isOnGround()) {
                    if (GameEngine.player.state == 151) GameEngine.player.setState(58);
                    // A fall of more than 4 tiles breaks the enemy (state 1). Shorter falls return
                    // it to state 0. For example, falling from 100 to 220 gives 120 / 24 = 5, so
                    // it breaks.
                    if ((posY - param1) / 24 > 4) setState(1); else setState(0);
                    // Snaps to the tile grid, one pixel below a tile boundary. For example,
                    // bounds[3] = 100 gives 96 + 1 = 97.
                    posY = bounds[3] / 24 * 24 + 1; velY = 0; accelY = 0; return;
                } velX = 0; accelY = 512; return;
            case 14:
                if (GameEngine.player.state == 58) { velX = 0; GameEngine.player.linkTo(null); return; }
                updateBounds();
                if (GameEngine.player.carrier == null && GameEngine.grabCooldown <= 0) {
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        // Grabbing without a solid player state needs both a key press of 16388
                        // and a standing state. Otherwise the frame is left without linking.
                        if (!Actor.isSolidType(GameEngine.player.state) && (!GameEngine.isKeyPressed(16388) || !Actor.isStandingType(GameEngine.player.state))) return;
                        GameEngine.player.linkTo(this); GameEngine.player.setState(61);
                        GameEngine.player.posX = posX;
                        if (bounds[1] > GameEngine.player.bounds[1])
                            GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        velX = 0; velY = 0; return;
                    } else if (posX > GameEngine.player.bounds[0] && posX < GameEngine.player.bounds[2]
                            && bounds[1] - GameEngine.player.bounds[3] > 0 && bounds[1] - GameEngine.player.bounds[3] < 24
                            && GameEngine.isKeyPressed(33024)) {
                        GameEngine.player.linkTo(this); GameEngine.player.setState(61); GameEngine.player.updateBounds();
                        GameEngine.player.posX = posX; GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        velX = 0; velY = 0; return;
                    }
                } else if (GameEngine.player.carrier == this) {
                    if (GameEngine.player.state == 58) { GameEngine.player.linkTo(null); return; }
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        if (!Actor.isSolidType(GameEngine.player.state)) GameEngine.player.posX = posX;
                        if (GameEngine.isKeyPressed(16388) && Actor.tileHere != 22) {
                            GameEngine.player.velX = 0;
                            // Tile values of 12 and above end the ride with a spawned child
                            // instead of a jump.
                            if (Actor.tileHere >= 12) {
                                GameEngine.player.linkTo(null); GameEngine.player.spawnChildAt(63, 257); GameEngine.clearInput(); return;
                            }
                            GameEngine.player.setState(59); GameEngine.player.velY = -2048;
                            if (bounds[1] > GameEngine.player.bounds[1]) {
                                GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1]; GameEngine.player.velY = 0; return;
                            }
                        } else if (GameEngine.isKeyPressed(33024)) {
                            GameEngine.player.velX = 0;
                            if (Actor.onFloor) { GameEngine.player.linkTo(null); GameEngine.player.spawnChildAt(0, 8201); GameEngine.clearInput(); return; }
                            GameEngine.player.setState(60); GameEngine.player.velY = 2048; return;
                        } else if (GameEngine.isKeyPressed(4112) && canMove(true)) {
                            // The player's velocity and facing are copied from this enemy, so both
                            // move as one during state 22.
                            velX = -1536; GameEngine.player.velX = velX; GameEngine.player.facingLeft = facingLeft = true;
                            setState(22); GameEngine.player.setState(62); return;
                        } else if (GameEngine.isKeyPressed(8256) && canMove(false)) {
                            velX = 1536; GameEngine.player.velX = velX; GameEngine.player.facingLeft = facingLeft = false;
                            setState(22); GameEngine.player.setState(62); return;
                        } else if (GameEngine.isKeyPressed(2) && Actor.tileHere != 22 && !Actor.isSolidType(GameEngine.player.state)) {
                            GameEngine.player.facingLeft = true; GameEngine.player.setState(25); return;
                        } else if (GameEngine.isKeyPressed(8) && Actor.tileHere != 22 && !Actor.isSolidType(GameEngine.player.state)) {
                            GameEngine.player.facingLeft = false; GameEngine.player.setState(25); return;
                        } else if (!Actor.isSolidType(GameEngine.player.state)) {
                            GameEngine.player.setState(61); GameEngine.player.velX = 0; GameEngine.player.velY = 0; GameEngine.player.posX = posX; return;
                        }
                    } else { GameEngine.player.linkTo(null); return; }
                } break;
            case 15:
                updateBounds();
                // Player mode bit 16 marks a carried actor. When it touches this enemy, the
                // carrier is fired at 2560 and this enemy is consumed.
                if ((GameEngine.player.mode & 16) != 0 && Actor.intersects(GameEngine.player.carrier.bounds, bounds)) {
                    GameEngine.player.carrier.velX = GameEngine.player.carrier.facingLeft ? -2560 : 2560;
                    if (GameEngine.player.state == 29) GameEngine.player.setState(125);
                    else if (GameEngine.player.state == 126) GameEngine.player.setState(128);
                    Actor.tryConsumeAmmo(); setState(20); GameEngine.playSound(11); return;
                } break;
            case 16:
                updateBounds();
                if (GameEngine.player.state != 105 && GameEngine.player.state != 106 && Actor.intersects(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY; GameEngine.player.velX = GameEngine.player.velY = 0;
                    GameEngine.player.setState(105); return;
                } break;
            case 18:
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.player.altBounds, bounds)) {
                    GameEngine.player.resetWait(); GameEngine.player.setWaitTimer(2); GameEngine.playSound(11); setState(19); return;
                } break;
            case 19:
                // On frame 2, flag 128 is cleared on the linked actor. When the animation ends,
                // flag 32 is cleared and the link is dropped (param2 = -1), so it is used only
                // once.
                if (frame == 2 && param2 != -1 && (cached = GameEngine.findActor(param2)) != null) cached.flags &= ~128;
                if (atFrameEnd()) {
                    if (param2 != -1) { if ((cached = GameEngine.findActor(param2)) != null) cached.flags &= ~32; param2 = -1; }
                    GameEngine.removeActor(this); return;
                } break;
            case 20:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 22:
                if (GameEngine.player.state == 58) { velX = 0; setState(14); GameEngine.player.linkTo(null); return; }
                if (atFrameEnd()) { velX = 0; setState(14); GameEngine.player.setState(61); }
                GameEngine.player.velY = 0; GameEngine.player.velX = velX; GameEngine.player.posX = posX; return;
            case 24:
            case 25: {
                boolean flag = false;
                // flag is set when the player, or any type 3 actor in a resting state, overlaps
                // this enemy. Each actor that does is marked with flag 16.
                if (Actor.intersects(bounds, GameEngine.player.bounds)) flag = true;
                if (!flag) {
                    for (int i = 0; i < GameEngine.actorCount; i++) {
                        if (GameEngine.actors[i] == null || GameEngine.actors[i].type != 3 ||
                                (GameEngine.actors[i].state != 0 && GameEngine.actors[i].state != 23 && GameEngine.actors[i].state != 38 && GameEngine.actors[i].state != 39))
                            continue;
                        if (Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                            // Flag 2 is cleared the first time, so the sound plays only once.
                            if (GameEngine.hasFlag(2)) { GameEngine.clearFlag(2); GameEngine.playSound(9); }
                            GameEngine.actors[i].flags |= 16; flag = true; break;
                        }
                    }
                }
                // State 24 only watches for contact. The linked-actor handling applies only in
                // state 25.
                if (state == 24) { if (flag) setState(25); break; }
                // Flag 64 latches, so the linked actor gets setState(4) only once per activation.
                if (atFrameEnd() && (flags & 64) == 0) { flags |= 64; if (param2 != -1 && (cached = GameEngine.findActor(param2)) != null) cached.setState(4); }
                // When contact is lost, the enemy returns to state 24 and the linked actor is put
                // into state 42.
                if (!flag) { setState(24); if (param2 != -1 && (cached = GameEngine.findActor(param2)) != null) { cached.setState(42); return; } } break;
            }
            case 26:
                if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                    if (GameEngine.isKeyPressed(33024) && GameEngine.player.carrier != this) {
                        if (attached != null) releaseLink();
                        GameEngine.player.setState(143); GameEngine.player.linkTo(this); GameEngine.player.posX = posX; behavior = 1; return;
                    }
                    if (attached == null) spawnChild(14, 13, 6, 302);
                    // The attached child is shown (flag 128 cleared) and kept 20 pixels below the
                    // bottom edge while the player overlaps. Otherwise it is hidden with flag 128.
                    attached.flags &= ~128; attached.posY = bounds[3] + 20; attached.posX = posX; attached.facingLeft = false;
                } else { if (GameEngine.player.carrier == this) GameEngine.player.linkTo(null); if (attached != null) attached.flags |= 128; } break;
            case 27:
                updateBounds();
                // A positive velX * (posX - carrier.posX) means the carrier is moving toward this
                // enemy. Only actors approaching it are stopped, so those moving away pass freely.
                if (GameEngine.player.carrier != null && GameEngine.player.carrier.type == 3
                        && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23)
                        && GameEngine.player.carrier.velX * (posX - GameEngine.player.carrier.posX) > 0
                        && Actor.intersects(GameEngine.player.carrier.bounds, bounds)) {
                    GameEngine.player.carrier.setState(0); GameEngine.player.tryAction();
                    GameEngine.player.velX = GameEngine.player.carrier.velX = 0;
                    GameEngine.player.linkTo(null); return;
                } else {
                    for (int i = 0; i < GameEngine.actorCount; i++) {
                        if (GameEngine.actors[i].type == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23)
                                && Actor.intersects(GameEngine.actors[i].bounds, bounds)
                                && GameEngine.actors[i].velX * (posX - GameEngine.actors[i].posX) > 0)
                        { GameEngine.actors[i].setState(0); GameEngine.actors[i].velX = 0; }
                    }
                } break;
            case 31:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 34:
                if (param2 != -1) {
                    // A one-shot link: a type 3 actor in state 36 is moved to state 8, and param2
                    // is then cleared.
                    if ((cached = GameEngine.findActor(param2)) != null && cached.type == 3 && cached.state == 36) cached.setState(8);
                    param2 = -1;
                }
                // Caps the fall speed at 5120.
                if (velY > 5120) velY = 5120;
                int cx = posX / 24, cy = posY / 24;
                int c = GameEngine.tileAt(cx, cy);
                // Tile 2, or tiles of 20 and above, stop the fall. posY is snapped to the tile's
                // top row.
                if (c >= 20 || c == 2) { velY = 0; posY = (posY / 24) * 24; setState(35); return; }
                break;
            case 35:
                if (atFrameEnd()) flags |= 64; break;
            case 37:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 38:
                behavior = 101;
                if (!isOnGround()) { setState(39); return; } break;
            case 39:
                behavior = 101;
                if (isOnGround()) {
                    // Bounds are refreshed and applied before the snap, so the snap uses the
                    // landed position.
                    setState(38); updateBounds(); applyBounds(bounds, false);
                    posY = bounds[3] / 24 * 24 + 1; velY = 0; accelY = 0; return;
                }
                accelY = 512; break;
        }
    }

    /**
     * Secondary per-state update. Only the cases that break (4, 5 and 18) reach the final
     * pushAside; every other case returns before it.
     */
    private void updateActions() {
        switch (state) {
            case 0:
                if (Actor.isSolidType(GameEngine.player.state) && Actor.intersects(GameEngine.player.bounds, bounds)
                        && (state != 21 || frame > 4)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY; GameEngine.player.velX = GameEngine.player.velY = 0;
                    GameEngine.player.setState(65); return;
                } return;
            case 4:
            case 5:
                // Contact with player altBounds only knocks the player into state 10 while the
                // player is on the floor or standing on something.
                if (!Actor.onFloor && Actor.grabbed == null) break;
                if (Actor.intersects(GameEngine.player.altBounds, bounds)) GameEngine.player.setState(10);
                break;
            case 1:
                if (Actor.isSolidType(GameEngine.player.state) && Actor.intersects(GameEngine.player.bounds, bounds)
                        && (state != 21 || frame > 4)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY;
                    GameEngine.player.velX = GameEngine.player.velY = 0; GameEngine.player.setState(65); timer = 60;
                }
                // Player state 21 cancels the pending release countdown that starts at 60.
                if (GameEngine.player.state == 21) timer = 0;
                if (timer > 1) timer--;
                if (timer == 1 && (GameEngine.player.state == 68 || GameEngine.player.state == 66
                        || (GameEngine.player.state == 74 && GameEngine.player.atFrameEnd()))) {
                    GameEngine.playSound(11); setState(2); GameEngine.player.setState(51); GameEngine.player.posY += 50; timer = 0;
                } return;
            case 2:
                if (atFrameEnd()) { setState(3); return; } return;
            case 18: break;
            case 14:
                if (atFrameEnd()) { setState(16); return; } return;
            case 7:
                velY = 4096;
                // Falling at 4096 stops on tile 2 or any tile of 12 and above, checked one row
                // below the current tile.
                if (GameEngine.tileAt(posX / 24, posY / 24 + 1) == 2 || GameEngine.tileAt(posX / 24, posY / 24 + 1) >= 12) {
                    velY = 0; setState(8);
                }
                // Event 4 is sent only when this enemy's centre is above the player's top, so it
                // hits the player from above.
                if (Actor.intersects(bounds, GameEngine.player.bounds) && posY < GameEngine.player.bounds[1])
                    GameEngine.player.handleEvent(4, 0, 0, this);
                return;
            case 11:
                velY = 4096;
                if (Actor.intersects(bounds, GameEngine.player.bounds) && posY < GameEngine.player.bounds[1])
                    GameEngine.player.handleEvent(4, 0, 0, this);
                if (GameEngine.tileAt(posX / 24, posY / 24 + 1) != 2 && GameEngine.tileAt(posX / 24, posY / 24 + 1) < 12) return;
                velY = 0; setState(12); return;
            case 8: case 12:
                velY = 0;
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } return;
            case 13:
                if (atFrameEnd()) { setState(15); return; } return;
            case 9:
                if (atFrameEnd()) { setState(11); return; } return;
            case 10:
                if (atFrameEnd()) { setState(7); return; } return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Keeps the enemy centred in its tile row. For example, posY 50 gives 48 + 12 =
                // 60.
                posY = posY / 24 * 24 + 12;
                velY = 0;
                // Leaving a tile of value 5 stops the movement and ends the enemy through state
                // 26.
                if (GameEngine.tileAt(posX / 24, posY / 24) != 5) { velX = 0; setState(26); }
                if (state == 20) pushAside();
                if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    velX = 0; GameEngine.player.handleEvent(4, 0, 0, this);
                    if (state != 20) setState(26); return;
                } else if (Actor.intersects(GameEngine.player.bounds, bounds) && velX * (posX - GameEngine.player.posX) <= 0
                        && Actor.inputMode == 0 && GameEngine.isKeyPressed(65568))
                    GameEngine.player.setState(47);
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.player.altBounds, bounds)
                        && velX * (posX - GameEngine.player.posX) <= 0) {
                    // The first push uses the player's facing. Each later push speeds up by a
                    // quarter and reverses direction, for example 1536 becomes 1920 and then
                    // -1920. States step from 20 up to 25, and 26 ends the sequence.
                    if (state == 20) velX = GameEngine.player.facingLeft ? -1536 : 1536;
                    else { velX += velX >> 2; velX = -velX; }
                    setState(state + 1); GameEngine.player.linkTo(this); GameEngine.player.setWaitTimer(2); return;
                } return;
            case 26:
                if (atFrameEnd()) { GameEngine.player.linkTo(null); GameEngine.removeActor(this); } return;
            case 27: return;
            case 28:
                if (GameEngine.player.state == 58) GameEngine.player.linkTo(null);
                flags |= 16;
                if (param2 != -1) {
                    setCarrier(GameEngine.findActor(param2));
                    // The orbit radius is computed with an 8-bit fixed-point scale and then
                    // shifted back. It is measured once, on the frame the carrier is resolved.
                    if (carrier != null) { param1 = GameEngine.distance(Math.abs(posX - carrier.posX) << 8, Math.abs(posY - carrier.posY) << 8); param1 >>= 8; param2 = -1; }
                }
                if (carrier == null) return;
                // Orbits the carrier. rangeMin is the angle, advanced by rangeMax each frame, and
                // cos/sin are scaled by 256, hence the >> 8.
                posX = carrier.posX + (GameEngine.cos(rangeMin) * param1 >> 8);
                posY = carrier.posY + (GameEngine.sin(rangeMin) * param1 >> 8);
                rangeMin += rangeMax;
                if (Actor.isSolidType(GameEngine.player.state)) {
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        // Flag 256 blocks the player from attaching. While the player is attached
                        // in states 46, 47, 49 or 50, the player is pinned to this enemy's
                        // position.
                        if (GameEngine.player.carrier != this && (flags & 256) == 0) { GameEngine.player.linkTo(this); GameEngine.player.setState(46); GameEngine.clearInput(); }
                    } else if (GameEngine.player.carrier == this) GameEngine.player.linkTo(null);
                }
                if (GameEngine.player.carrier == this && (GameEngine.player.state == 49 || GameEngine.player.state == 50
                        || GameEngine.player.state == 46 || GameEngine.player.state == 47)) {
                    GameEngine.player.accelX = 0; GameEngine.player.accelY = 0; GameEngine.player.velX = 0; GameEngine.player.velY = 0;
                    GameEngine.player.posX = posX;
                    GameEngine.player.posY = posY;
                } return;
            default:
                return;
        }
        pushAside();
    }
}
