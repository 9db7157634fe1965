public final class Enemy extends Actor {
    public static int bonusCount = 0;
    public static int frameCounter = 0;
    public static boolean paused4 = false;
    public static boolean paused3 = false;
    public static boolean debugMode = false;
    public static final int[] rewardScores = {300, 400, 500};
    public static final int[] attackRanges = {100, 140, 200};
    public static final int[] attackCostByLevel = {50, 40, 30};
    public static final int[] attackCooldowns = {80, 60, 40};
    static final int[] kickScores = {40, 30, 20};
    public static Enemy current = null;
    public static boolean cheatEnabled = false;
    static int animationDelay = 28;
    private void updateState3() {
        // States 1, 7 and 12 travel toward the probe point until flag 128 is set
        if ((state == 1 || state == 7 || state == 12) && (flags & 128) == 0) {
            if (Game.tileAt(posX / 24, posY / 24) == 20) {
                flags |= 128;
            }

            if (isFacingTo(Game.player) && intersects(bounds, Game.player.bounds)) {
                Game.player.handleEvent(4, 0, 0, this);
                flags |= 128;
            }

            frame = Game.angleOf(Actor.probeX - Actor.targetX, Actor.probeY - Actor.targetY);
            int dist;
            if ((dist = Game.distance(Actor.probeX - Actor.targetX, Actor.probeY - Actor.targetY)) == 0) {
                Game.player.useItem(0);
                if (Game.player.state != 46 && Game.player.state != 49 && Game.player.state != 50 && Game.player.state != 48) {
                    Game.player.tryAction();
                } else {
                    Game.player.setState(47);
                }

                Game.reticle.setState(1);
                Game.reticle.flags |= 128;
            } else {
                // Step length 5120 (20 px in 8.8 fixed point) along the unit direction; e.g. an
                // offset of (300, 400) with dist 500 gives a step of (3072, 4096).
                int destX = (Actor.probeX - Actor.targetX) * 5120 / dist + fixedX;
                int destY = (Actor.probeY - Actor.targetY) * 5120 / dist + fixedY;
                // The next step would overshoot the probe point
                if (Math.abs(destX - fixedX) + Math.abs(destY - fixedY) > Math.abs(Actor.probeX - fixedX) + Math.abs(Actor.probeY - fixedY)) {
                    // Only states 1 and 12 resolve a hit on the target; state 7 just stops at the
                    // point where it would overshoot.
                    if (state == 1 || state == 12) {
                        if (Actor.target != null) {
                            if (Actor.target.type == 11 && Actor.target.state != 0 && Actor.target.state != 43 && Actor.target.state != 54 && Actor.target.state != 55 && Actor.target.state != 30 && Actor.target.state != 57) {
                                Actor.target.updateBounds();
                                // Shifting by 7 turns the bounds sum into a doubled centre in 8.8
                                // fixed point, the same as ((left + right) / 2) << 8.
                                destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                // Resetting the chain counter only while the player's mode is 1 or
                                // less keeps combo counting in the higher modes.
                                Actor.lastNear = null;
                                if (Game.player.mode <= 1) {
                                    Game.chainCounter = 0;
                                }

                                if (Actor.target.state != 33 && Actor.target.state != 32 && Actor.target.state != 34) {
                                    // Target states below 38 react with state 6 and pay the
                                    // difficulty-scaled cost; higher states react with 53 and pay
                                    // nothing.
                                    if (Actor.target.state < 38) {
                                        if (Actor.target.isFacingTo(Game.player)) {
                                            Actor.target.setState(6);
                                            Actor.target.speedLimit -= attackCostByLevel[Game.difficulty];
                                        } else {
                                            // A hit from behind drops the speed limit to zero, so
                                            // the next check always moves the target to state 21.
                                            Actor.target.speedLimit = 0;
                                        }

                                        if (Actor.target.speedLimit <= 0) {
                                            Actor.target.setState(21);
                                        }
                                    } else {
                                        if (Actor.target.isFacingTo(Game.player)) {
                                            Actor.target.setState(53);
                                        } else {
                                            Actor.target.speedLimit = 0;
                                        }

                                        if (Actor.target.speedLimit <= 0) {
                                            Actor.target.setState(21);
                                        }
                                    }
                                } else {
                                    Actor.target.setState(25);
                                    // Linking to null frees the target from whatever it was
                                    // attached to before it enters state 25.
                                    Actor.target.linkTo((Enemy) null);
                                }
                            } else if ((Actor.target.type != 7 || Actor.target.state == 23 || Actor.target.state == 29) && (Actor.target.type != 33 || Actor.target.state == 17) && (Actor.target.type != 32 || Actor.target.state == 44) && (Actor.target.type != 17 || Actor.target.state == 61 || Actor.target.state == 65)) {
                                if (Actor.target.type == 4 && Actor.target.state == 87) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(88);
                                } else if (Actor.target.type == 4 && (Actor.target.state == 72 || Actor.target.state == 73)) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    if (Actor.target.state == 72) {
                                        Game.playSound(9);
                                        Actor.target.setState(74);
                                        // The carrier field may be null, so it is checked before
                                        // its state changes.
                                        if (Actor.target.carrier != null) {
                                            Actor.target.carrier.setState(71);
                                        }
                                    }
                                } else if (Actor.target.type == 4 && Actor.target.state == 23) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(24);
                                    Actor linked;
                                    // Follows a param2 chain of up to three actors: a type 3 link,
                                    // then a type 4, then a final type 4, checking each type
                                    // before changing its state.
                                    if ((linked = Game.findActor(Actor.target.param2)) != null && linked.type == 3) {
                                        linked.setState(10);
                                        Actor next = Game.findActor(linked.param2);
                                        // Clearing param2 breaks the link so the chain cannot be
                                        // walked again.
                                        linked.param2 = -1;
                                        if (next != null && next.type == 4) {
                                            next.setState(22);
                                            Actor last;
                                            if ((last = Game.findActor(next.param2)) != null && last.type == 4) {
                                                Game.playSound(9);
                                                last.setState(4);
                                            }
                                        }
                                    }
                                } else if (Actor.target.type == 12 && Actor.target.state == 4) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(5);
                                    // The push-back is applied together with a downward
                                    // acceleration, so the target falls afterward.
                                    Actor.target.velY = 2560;
                                    Actor.target.accelY = 512;
                                } else if (Actor.target.type == 19 && Actor.target.state == 2) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(3);
                                } else if (Actor.target.type == 3 && Actor.target.state == 18) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(19);
                                } else if (Actor.target.type == 3 && Actor.target.state == 33) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(34);
                                    Actor.target.velY = 2560;
                                    Actor.target.accelY = 512;
                                } else if (Actor.target.type == 3 && Actor.target.state == 30) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    // Only state 12 shatters a type 3 target in state 30; state 1
                                    // passes through it with no effect.
                                    if (state == 12) {
                                        Actor.target.shatter(Actor.target.bounds, true);
                                        Actor.target.setState(37);
                                    }
                                }
                            } else {
                                Actor.target.updateBounds();
                                destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                if (Actor.target.type == 7) {
                                    Actor.target.setState(22);
                                } else if (Actor.target.type == 33) {
                                    Actor.target.speedLimit -= attackCostByLevel[Game.difficulty];
                                    if (Actor.target.speedLimit < 0) {
                                        Actor.target.setState(17);
                                    } else {
                                        Actor.target.setState(10);
                                    }
                                } else if (Actor.target.type == 32) {
                                    // Type 32 pays the cooldown table instead of the cost table,
                                    // and its speed limit is never checked here.
                                    Actor.target.speedLimit -= attackCooldowns[Game.difficulty];
                                    // Type 32 states 45 to 51 get the alternate reaction, state
                                    // 55.
                                    if (Actor.target.state >= 45 && Actor.target.state <= 51) {
                                        Actor.target.setState(55);
                                    } else {
                                        Actor.target.setState(42);
                                    }
                                } else if (Actor.target.type == 17) {
                                    Actor.target.setState(60);
                                }
                            }

                            // Clearing the target makes each hit resolve once, even if this actor
                            // is updated again.
                            Actor.target = null;
                        } else {
                            // With no target the actor snaps exactly to the probe point rather
                            // than stepping past it.
                            destX = Actor.probeX;
                            destY = Actor.probeY;
                        }
                    }

                    // The reticle is flagged to stop together with this actor, whether or not
                    // anything was hit.
                    Game.reticle.setState(1);
                    Game.reticle.flags |= 128;
                }

                // Fixed-point destination back to pixels; the velocity is zeroed because the
                // position is set directly.
                posX = destX >> 8;
                posY = destY >> 8;
                velY = 0;
                velX = 0;
            }
        } else {
            if (state == 26 && intersects(bounds, Game.player.bounds)) {
                // The unlock popup is shown only the first time tryUnlock succeeds, but the pickup
                // effect always applies.
                if (Game.tryUnlock(0, 0, 30, -1)) {
                    onUnlock();
                    Game.showPopup(21);
                }

                // Lives are refilled to the difficulty-indexed value from speedTable2.
                Actor.lives = Actor.speedTable2[Game.difficulty];
                Game.playSound(8);
                Game.player.setState(112);
                Game.refreshHud();
                // The player is stopped in place for the pickup pose, state 112.
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                // The pickup removes itself after it is collected, so it cannot be taken twice.
                Game.removeActor(this);
            } else if (state == 25 && intersects(bounds, Game.player.bounds)) {
                if (Game.tryUnlock(0, 0, 31, -1)) {
                    onUnlock();
                    Game.showPopup(21);
                }

                // Ammo is refilled to the difficulty-indexed value from speedTable.
                Actor.ammo = Actor.speedTable[Game.difficulty];
                Game.playSound(8);
                Game.player.setState(112);
                Game.refreshHud();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
            } else if (state == 13 && intersects(bounds, Game.player.bounds)) {
                if (Game.tryUnlock(0, 0, 30, -1)) {
                    Game.showPopup(21);
                    onUnlock();
                }

                // Pickups 13, 0 and 11 also set a flag bit and grant an item; pickups 26 and 25
                // only refill.
                addFlags(4);
                Actor.lives = Actor.speedTable2[Game.difficulty];
                Game.player.useItem(4);
                Game.playSound(8);
                Game.player.setState(112);
                Game.refreshHud();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
            } else if (state == 0 && intersects(bounds, Game.player.bounds)) {
                if (Game.tryUnlock(0, 0, 31, -1)) {
                    onUnlock();
                    Game.showPopup(21);
                }

                addFlags(1);
                Actor.ammo = Actor.speedTable[Game.difficulty];
                Game.player.useItem(1);
                Game.playSound(8);
                Game.player.setState(112);
                Game.refreshHud();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
            } else if (state == 11 && intersects(bounds, Game.player.bounds)) {
                if (Game.tryUnlock(0, 0, 32, -1)) {
                    onUnlock();
                    Game.showPopup(21);
                }

                addFlags(2);
                Game.player.useItem(2);
                Game.playSound(8);
                Game.player.setState(112);
                Game.refreshHud();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
            } else {
                switch (state) {
                    case 14:
                        // Waits for the arming animation, then becomes the explosion in state 15.
                        if (isAnimationDone()) {
                            updateBounds();
                            triggerNearbyEvents();
                            setState(15);
                        }
                        break;
                    case 15:
                        // Frame 1 at tick 0 happens once per animation, so the sound plays only
                        // once.
                        if (frame == 1 && tick == 0) {
                            Game.playSound(15);
                        }

                        updateBounds();
                        triggerNearbyEvents();
                        // The explosion hurts the player through altBounds, the blast area, and
                        // not through the body bounds.
                        if (intersects(altBounds, Game.player.bounds)) {
                            Game.player.handleEvent(4, 0, 0, this);
                        }

                        if (isAnimationDone()) {
                            Game.removeActor(this);
                        }
                        break;
                    case 16:
                        // Drift acceleration of 85 against the facing direction, plus gravity.
                        accelX = facingLeft ? 85 : -85;
                        accelY = 512;
                        // Touching anything that reacts turns the bomb straight into an explosion.
                        if (triggerNearbyEvents()) {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            setState(15);
                        }

                        // Velocity opposing the facing direction is clamped to zero so the drift
                        // cannot reverse the motion.
                        if (facingLeft) {
                            if (velX > 0) {
                                velX = 0;
                            }
                        } else if (velX < 0) {
                            velX = 0;
                        }

                        // Bounce off walls by snapping to the tile edge and reversing
                        if (velX != 0 && hasWallAheadOfBox()) {
                            if (facingLeft) {
                                // Snapping to the 24-pixel tile edge keeps the box from sinking
                                // into the wall before it turns around.
                                posX = posX / 24 * 24;
                            } else {
                                posX = (posX / 24 + 1) * 24;
                            }

                            facingLeft = !facingLeft;
                            // Each wall bounce keeps half the horizontal speed.
                            velX = -velX / 2;
                        }

                        // Tiles of 12 and above count as solid ground for landing.
                        if (velY >= 0 && Game.tileAt(posX / 24, posY / 24) >= 12) {
                            // A fast fall (over 2048) bounces back at half speed; a slow impact
                            // (speed under 1024) comes to rest and explodes.
                            if (velY > 2048) {
                                velY = -velY / 2;
                            } else if (Game.distance(velX, velY) < 1024) {
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                setState(15);
                            } else {
                                velY = 0;
                            }
                        }
                        break;
                    case 17:
                        if (triggerNearbyEvents()) {
                            Game.removeActor(this);
                        } else {
                            // The player can grab the object only while it rests on the floor or
                            // is held, and only with that key combination.
                            if (intersects(bounds, Game.player.bounds) && Game.player.isFacingTo(this) && (onFloor || grabbed != null) && Game.isKeyDown(65568)) {
                                Game.player.setState(156);
                            }

                            if (intersects(altBounds, Game.player.altBounds)) {
                                if (Game.player.state == 156) {
                                    // The throw applies only when the object is not already moving
                                    // away from the player, so a thrown object is not caught
                                    // again.
                                    if (velX * (posX - Game.player.posX) <= 0) {
                                        posX = (Game.player.altBounds[0] + Game.player.altBounds[2]) / 2;
                                        posY = (Game.player.altBounds[1] + Game.player.altBounds[3]) / 2;
                                        // Thrown from the centre of the player's altBounds at 3840
                                        // horizontally with a small upward push.
                                        velX = Game.player.facingLeft ? -3840 : 3840;
                                        velY = -1280;
                                    }
                                } else {
                                    velX = 0;
                                    setState(18);
                                }
                            } else if (intersects(altBounds, Game.player.bounds)) {
                                Game.player.handleEvent(4, 0, 0, this);
                            }

                            // Gravity of 256 per frame; tiles of 20 and above stop the fall and
                            // snap it to the tile top.
                            velY += 256;
                            if (Game.tileAt(posX / 24, posY / 24) >= 20) {
                                velX = 0;
                                velY = 0;
                                posY = posY / 24 * 24;
                                setState(19);
                            }
                        }
                        break;
                    case 18:
                        velY += 1280;
                        velX = 0;
                        if (isAnimationDone()) {
                            Game.removeActor(this);
                        }
                        break;
                    case 19:
                        if (isAnimationDone()) {
                            Game.removeActor(this);
                        }
                        break;
                    case 20:
                    case 21:
                        // A missing bounds array means the projectile is removed this frame; it
                        // must not fall through to the intersect test.
                        if (bounds == null) {
                            Game.removeActor(this);
                        }

                        if (intersects(Game.player.bounds, bounds)) {
                            Game.player.handleEvent(4, 0, 0, this);
                            Game.removeActor(this);
                        } else if (state == 20 && Game.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > Game.player.bounds[1]) {
                            setState(23);
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                        } else if (state == 21 && !isOnScreen()) {
                            Game.removeActor(this);
                        }
                        break;
                    case 22:
                        if (intersects(Game.player.bounds, bounds)) {
                            Game.player.handleEvent(4, 0, 0, this);
                        }

                        // On landing, split into two pieces moving in opposite directions
                        if (Game.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > Game.player.bounds[1]) {
                            // configureChild refills Actor.spawned, so each piece must be set up
                            // and added before the next call.
                            configureChild(8, 7, 4, 201);
                            Actor.spawned.facingLeft = false;
                            Actor.spawned.fixedX = posX << 8;
                            Actor.spawned.fixedY = posY << 8;
                            Actor.spawned.posX = posX;
                            Actor.spawned.posY = posY;
                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                            Actor.spawned.updateBounds();
                            Game.addActor(Actor.spawned);
                            configureChild(8, 7, 4, 201);
                            Actor.spawned.facingLeft = true;
                            Actor.spawned.fixedX = posX << 8;
                            Actor.spawned.fixedY = posY << 8;
                            Actor.spawned.posX = posX;
                            Actor.spawned.posY = posY;
                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                            Actor.spawned.updateBounds();
                            Game.addActor(Actor.spawned);
                            Game.removeActor(this);
                        }
                        break;
                    case 23:
                        if (isAnimationDone()) {
                            Game.removeActor(this);
                        }
                }

            }
        }
    }
    
    private boolean triggerNearbyEvents() {
        boolean hit = false;

        // Scans every actor whose bounds overlap this actor's altBounds; the result reports
        // whether anything reacted.
        for (int index = 0; index < Game.actorCount; ++index) {
            Actor other;
            if ((other = Game.actors[index]) != null && other.bounds != null && altBounds != null && intersects(other.bounds, altBounds)) {
                Enemy linked;
                if (other.type == 4) {
                    hit = true;
                    // A type 4 actor steps 59→60→61→62 on successive hits; the last step removes
                    // its linked type-37 actor and resets that actor's switch.
                    if (other.state == 59) {
                        other.setState(60);
                    } else if (other.state == 60) {
                        other.setState(61);
                    } else if (other.state == 61) {
                        other.setState(62);
                        if (other.param2 != -1 && (linked = Game.findActor(other.param2)) != null && linked.type == 37) {
                            if (linked.param2 == 10) {
                                Game.switchState10 = 0;
                            }

                            if (linked.param2 == 11) {
                                Game.switchState11 = 0;
                            }

                            if (linked.param2 == 12) {
                                Game.switchState12 = 0;
                            }

                            if (linked.param2 == 13) {
                                Game.switchState13 = 0;
                            }

                            Game.removeActor(linked);
                        }
                    } else if (other.state == 56) {
                        other.setState(57);
                    } else if (other.state != 64 && other.state != 65 && other.state != 66 && other.state != 67) {
                        if (other.state == 101) {
                            other.setState(102);
                        } else {
                            // Other type 4 states do not react, so the hit flag set above is
                            // cleared.
                            hit = false;
                        }
                    } else {
                        other.setState(68);
                    }
                }

                if (other.type == 19 && other.state == 2) {
                    other.setState(3);
                    hit = true;
                }

                if (other.type == 3) {
                    if (other.state == 30) {
                        other.updateBounds();
                        other.shatter(other.bounds, true);
                        other.setState(31);
                        hit = true;
                    }

                    if (other.state == 18) {
                        other.setState(19);
                        hit = true;
                    }
                }

                // Type 11 actors that are not in an excluded state are always disabled, and their
                // speed limit drops to zero.
                if (other.type == 11 && other.state != 0 && other.state != 43 && other.state != 54 && other.state != 55 && other.state != 30 && other.state != 57) {
                    if (other.param3 == 1) {
                        other.setState(30);
                        other.param2 = 20;
                    } else if (other.state != 32 && other.state != 33 && other.state != 34 && other.state != 36 && other.state != 25) {
                        other.setState(57);
                    } else {
                        other.setState(36);
                        other.linkTo((Enemy) null);
                    }

                    hit = true;
                    other.speedLimit = 0;
                }

                if (other.type == 7 && other.state != 28 && other.state != 29 && other.state != 23) {
                    other.setState(28);
                    hit = true;
                }

                // A falling bomb (state 16) damages the enemies it touches
                if (state == 16 && (other.type == 17 && other.state != 61 && other.state != 65 || other.type == 21 && (other.param1 == 0 && other.state != 16 || other.param1 == 1 && other.state != 27) || other.type == 33 && other.state != 17 || other.type == 32 && other.state != 44 || other.type == 23 && other.state != 80)) {
                    other.speedLimit -= attackCostByLevel[Game.difficulty];
                    if (other.speedLimit > 0) {
                        if (other.type == 17) {
                            other.setState(59);
                        } else if (other.type == 21) {
                            if (other.param1 == 0) {
                                other.setState(3);
                            } else if (other.param3 - other.speedLimit > attackCostByLevel[Game.difficulty] * 4) {
                                other.facingLeft = !other.facingLeft;
                                other.setState(25);
                            } else if (other.state != 25) {
                                other.setState(26);
                            }
                        } else if (other.type == 33) {
                            other.setState(10);
                        } else if (other.type == 32) {
                            if (other.state >= 45 && other.state <= 51) {
                                other.setState(55);
                            } else {
                                other.setState(42);
                            }
                        } else if (other.type == 23) {
                            other.setState(74);
                        }
                    } else if (other.type == 17 && other.state != 61) {
                        other.setState(60);
                    } else if (other.type == 21) {
                        if (other.param1 == 0) {
                            other.setState(16);
                        } else {
                            other.setState(27);
                        }
                    } else if (other.type == 33) {
                        other.setState(17);
                    } else if (other.type == 32) {
                        if (other.state >= 45 && other.state <= 51) {
                            other.setState(55);
                        } else {
                            other.setState(42);
                        }
                    } else if (other.type == 23) {
                        other.setState(79);
                    }

                    Game.playSound(14);
                    hit = true;
                }
            }
        }

        return hit;
    }
    
    private boolean canInteract() {
        // Interaction needs a carrier that is in one of the listed per-type ready states; with no
        // carrier it is always false.
        if (carrier == null) {
            return false;
        } else {
            switch (carrier.type) {
                case 3:
                    if (carrier.state == 1 || carrier.state == 18) {
                        return true;
                    }
                    break;
                case 4:
                    if (carrier.state == 58 || carrier.state == 68) {
                        return true;
                    }
                    break;
                case 7:
                    if (carrier.state == 23) {
                        return true;
                    }
                    break;
                case 11:
                    if (carrier.state == 0 || carrier.state == 43) {
                        return true;
                    }
                    break;
                case 12:
                    if (carrier.state == 5) {
                        return true;
                    }
                    break;
                case 17:
                    if (carrier.state == 61) {
                        return true;
                    }
                    break;
                case 21:
                    if (carrier.state == 28) {
                        return true;
                    }
                    break;
                case 23:
                    if (carrier.state == 80) {
                        return true;
                    }
                    break;
                case 32:
                    if (carrier.state == 44) {
                        return true;
                    }
            }

            return false;
        }
    }
    
    private void updateBehavior() {
        // param5 holds a deferred carrier id; it is used once and then cleared to -1.
        if (param5 != -1 && carrier == null) {
            linkTo(Game.findActor(param5));
            param5 = -1;
        }

        switch (state) {
            case 0:
                if (carrier == null) {
                    return;
                }

                // While in state 0 the actor follows its carrier and is released only when
                // canInteract allows it.
                posX = carrier.posX;
                posY = carrier.posY;
                if (!canInteract()) {
                    return;
                }

                // Clearing bit 128 (the -129 mask) lets the actor move again; bit 16 is set when
                // it is released.
                flags &= -129;
                flags |= 16;
                if (isAnimationDone()) {
                    velX = posX < Game.player.posX ? 1280 : -1280;
                    setState(1);
                }
                break;
            case 1:
                // Horizontal acceleration stops above 5120, but only for positive velocity.
                if (velX > 5120) {
                    accelX = 0;
                } else {
                    accelX = posX < Game.player.posX ? 1280 : -1280;
                }

                // Vertical homing keeps the actor within the player's bounds, with margins of 3
                // and 5 pixels.
                if (posY < Game.player.bounds[1] + 3) {
                    velY = 7680;
                } else if (posY > Game.player.bounds[3] - 5) {
                    velY = -7680;
                } else {
                    velY = 0;
                }

                if (intersects(Game.player.bounds, bounds)) {
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    posX = Game.player.posX;
                    if (state == 1) {
                        Actor.scores[1] += kickScores[Game.difficulty];
                        // The score is clamped to Game.statCap.
                        if (Actor.scores[1] > Game.statCap) {
                            Actor.scores[1] = Game.statCap;
                        }
                    }

                    Game.playSound(10);
                    setState(2);
                }
                break;
            case 2:
                posX = Game.player.posX;
                if (isAnimationDone()) {
                    Game.removeActor(this);
                }
        }

    }
    
    private void spawnEffect(int effectId) {
        configureChild(39, 21, 0, 300);
        // The effect is placed at a fixed offset from the view, so it appears in the same screen
        // position wherever the camera is.
        Actor.spawned.posX = Game.viewX + 320;
        Actor.spawned.posY = Game.viewY + 90;
        Actor.spawned.facingLeft = false;
        Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
        Actor.spawned.updateBounds();
        Game.addActor(Actor.spawned);
        Actor.spawned.flags |= 128;
        Actor.spawned.flags |= 64;
    }
}
