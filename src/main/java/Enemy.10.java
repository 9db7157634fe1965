import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {
    public static boolean paused3 = false;
    public static final int[] TYPE_SCORES = new int[]{300, 400, 500};
    public static final int[] levelMaxSpeed = new int[]{100, 140, 200};
    public static final int[] ENEMY_HEALTH = new int[]{50, 40, 30};
    public static int flagMode = 0;
    public static int countdownState;
    public static Enemy flash;
    private boolean hurt = false;
    public static boolean toggled = false;

    public static boolean cheatEnabled;
    public static int countdownStart;
    private void regenHealth() {
        if (Actor.intersects(bounds, GameEngine.hero.bounds)) {
            // Heals 6 per tick while touching the hero, capped at GameEngine.maxCount.
            final  int health = entityCount += 6;
            if (health > GameEngine.maxCount) {
                entityCount = GameEngine.maxCount;
            }
        }
    }

    private void updateByState() {
        updateBounds();
        switch (state) {
            case 0:
                // A left target whose next position (8.8 position plus velocity) overlaps the alt
                // box is caught, unless it has flag 128. The aim angle is mapped to a frame in
                // 20-degree steps, rounded.
                if (GameEngine.leftTarget != null && (GameEngine.leftTarget.flags & 128) == 0
                        && rectOverlaps((GameEngine.leftTarget.fixedX + GameEngine.leftTarget.velX) >> 8, (GameEngine.leftTarget.fixedY + GameEngine.leftTarget.velY) >> 8, GameEngine.leftTarget.posX, GameEngine.leftTarget.posY, altBounds[0], altBounds[1], altBounds[2], altBounds[3])) {
                    GameEngine.leftTarget.setState(12);
                    GameEngine.leftTarget.frame = (Actor.aimAngle - 30 + 10) / 20;
                }
                isAtRest();
                // falls through to the shared update of states 2 and 3
            case 2:
            case 3:
                regenHealth();
                if (state == 3 && GameEngine.hero.state != 58 && Actor.intersects(altBounds, GameEngine.hero.bounds)) {
                    dropCarried();
                    GameEngine.hero.handleEvent(4, 0, 0, this);
                }
                if (state == 3 && GameEngine.hero.carrier != null && GameEngine.hero.carrier.type == 22 && GameEngine.hero.carrier.state == 7 && Actor.intersects(altBounds, GameEngine.hero.carrier.bounds)) {
                    setState(8);
                    return;
                }
                break;
            case 1:
                return;
            case 4:
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.hero.altBounds, bounds)) {
                    velY = 10 << 8;
                    accelY = 2 << 8;
                    flags |= 16;
                    setState(5);
                    if (param2 > 0) {
                        GameEngine.awardScore(GameEngine.scoreOf(param2));
                        GameEngine.hero.setState(0);
                        return;
                    }
                }
                break;
            case 5:
                if (isAtRest()) {
                    GameEngine.removeObject(this);
                    return;
                }
                // Tile values 20 and up are treated as solid; the object snaps to the top of its
                // 24 px tile and is removed.
                if (GameEngine.tileAt(posX / 24, posY / 24) >= 20) {
                    velY = 0;
                    posY = posY / 24 * 24;
                    GameEngine.removeObject(this);
                    return;
                }
                break;
            case 8:
                if (atFrameEnd()) {
                    setState(9);
                    return;
                }
                break;
            case 9:
                return;
            case 10:
                velY = GameEngine.floorY + (48 << 8);
                if (posY >= GameEngine.cameraY + param1) {
                    velY = GameEngine.floorY;
                    setState(11);
                    return;
                }
                break;
            case 11:
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.hero.bounds, altBounds)) {
                    GameEngine.hero.handleEvent(38, 0, 0, this);
                }
                velY = GameEngine.floorY;
                if (atFrameEnd()) {
                    setState(12);
                    return;
                }
                break;
            case 12:
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.hero.bounds, altBounds)) {
                    GameEngine.hero.handleEvent(38, 0, 0, this);
                }
                velY = 0;
                velX = 0;
                if (!isOnScreen()) {
                    GameEngine.removeObject(this);
                    return;
                }
                break;
            case 13:
                if (isOnScreen()) {
                    posY = GameEngine.cameraY + param1;
                }
                if (atFrameEnd()) {
                    posY = GameEngine.cameraY;
                    setState(10);
                    return;
                }
                break;
            case 14:
                if (GameEngine.target == null) {
                    return;
                }
                if (GameEngine.target.bounds[1] > GameEngine.hero.posY && flagMode == 1) {
                    velY = GameEngine.floorY - (10 << 8);
                } else {
                    velY = GameEngine.floorY + (10 << 8);
                }
                // In flag mode 0 the object stops on reaching its screen offset. In mode 1 it
                // stops within 7 px of the stored probe row or column.
                if (posY >= GameEngine.cameraY + param1 && flagMode == 0 || (posY > targetY - 7 && posY < targetY + 7 || posX > probeX - 7 && posX < probeX + 7) && flagMode == 1) {
                    velX = 0;
                    velY = GameEngine.floorY;
                    setState(11);
                    return;
                }
                break;
            case 15:
                behavior = 301;
                if (flagMode == 1) {
                    if (!hurt) {
                        // The first tick in flag mode 1 locks the start point to the hero's
                        // centre; hurt marks that this is done.
                        probeX = (posX = GameEngine.hero.bounds[0] + GameEngine.hero.bounds[2] >> 1);
                        targetY = (posY = GameEngine.hero.bounds[1] + GameEngine.hero.bounds[3] >> 1);
                        hurt = true;
                    } else {
                        targetY -= GameEngine.floorY;
                        velY = GameEngine.floorY;
                    }
                } else if (isOnScreen() || flagMode == 0) {
                    posY = GameEngine.cameraY + param1;
                }
                if (atFrameEnd()) {
                    if (GameEngine.target != null && GameEngine.target.bounds[1] - posY != 0) {
                        if (flagMode == 0) {
                            // Horizontal speed is chosen to reach the target's x while covering
                            // its height difference, scaled by 2560 (10 << 8). A zero height
                            // difference keeps the old velX so the division is never by zero.
                            velX = 2560 * (GameEngine.target.bounds[2] - posX) / (GameEngine.target.bounds[1] - posY);
                        } else {
                            velX = 2560 * (GameEngine.target.bounds[2] - probeX) / (GameEngine.target.bounds[1] - posY);
                        }
                    }
                    if (flagMode == 1) {
                        velX = GameEngine.target.bounds[2] < GameEngine.hero.posX ? Math.abs(velX) : -Math.abs(velX);
                    }
                    posX = GameEngine.target.bounds[2];
                    posY = GameEngine.target.bounds[1];
                    if (flagMode == 1) {
                        GameEngine.target.setState(5);
                    } else {
                        GameEngine.target.setState(2);
                    }
                    setState(14);
                    return;
                }
                break;
            case 16:
                if (Actor.intersects(GameEngine.hero.bounds, bounds)) {
                    GameEngine.hero.handleEvent(38, 0, 0, this);
                }
                if (!isOnScreen()) {
                    GameEngine.removeObject(this);
                }
                break;
        }
    }

    private void updateSwing2() {
        if (swingVel != 0 || swingAngle != 0) {
            int prevVel = swingVel;
            // Pendulum step: velocity is added twice into the angle, then pulled back by the sine
            // of the angle, which gives a restoring force toward zero.
            swingAngle += swingVel << 1;
            swingVel -= GameEngine.sinOf(swingAngle >> 8) << 1;
            // A swing-type 1 rope lets go of the hero when velocity changes sign, at the top of
            // the arc, facing the side it swung to.
            if (mode == 1 && carried == GameEngine.hero && param4 == 1 && prevVel * swingVel < 0) {
                facingLeft = swingAngle < 0;
                GameEngine.hero.release();
            }
            int prevDir = swingDir;
            swingDir = swingAngle > 0 ? 1 : -1;
            // Each time the rope crosses the vertical, one eighth of the velocity is lost, so the
            // swing damps out.
            if (prevDir != swingDir) {
                swingVel -= swingVel >> 3;
            }
        }

        if (mode == 1) {
            if (carried == GameEngine.hero) {
                GameEngine.hero.handleInput2();
            }

            if (mode == 1) {
                placeRider(carried);
                if (param4 == 2) {
                    if (GameEngine.hero.attached == null) {
                        GameEngine.hero.spawnAttached(14, 13, 11, 302);
                    }

                    GameEngine.hero.attached.posY = (GameEngine.hero.bounds[1] + GameEngine.hero.bounds[3]) / 2;
                    GameEngine.hero.attached.posX = GameEngine.hero.posX;
                    GameEngine.hero.attached.facingLeft = false;
                }
            }
        }

        int grabIndex;
        // Grabbing needs the hero in a solid state, not already holding this rope and without bit
        // 64 in mode. The rope must be idle (mode 0) and a grab point must be in reach.
        if (Actor.isSolidType(GameEngine.hero.state) && GameEngine.hero.carried != this && (GameEngine.hero.mode & 64) == 0 && mode == 0 && (grabIndex = findGrabIndex(GameEngine.hero)) >= 0) {
            useItem(0);
            GameEngine.resetSwing();
            jumpPower = grabIndex;
            mode = 1;
            carried = GameEngine.hero;
            GameEngine.hero.carried = this;
            GameEngine.hero.behavior = 101;
            // The hero's facing gives the first push, 1 degree and 2 velocity units in 8.8. Type 1
            // multiplies this by 4.
            if (GameEngine.hero.facingLeft) {
                swingAngle += -256;
                swingVel += -512;
            } else {
                swingAngle += 256;
                swingVel += 512;
            }

            if (param4 == 1) {
                swingAngle *= 4;
                swingVel *= 4;
            }

            placeRider(GameEngine.hero);
            GameEngine.hero.mode |= 64;
            GameEngine.hero.setState(96);
        }

        // Clamp to 80 degrees each way (20480 = 80 << 8) and stop there, so the swing never goes
        // over the top.
        if (swingAngle < -20480) {
            swingAngle = -20480;
            swingVel = 0;
        }

        if (swingAngle > 20480) {
            swingAngle = 20480;
            swingVel = 0;
        }

        if ((swingAngle & -128) == 0 && (swingVel & -128) == 0) {
            swingVel = 0;
            swingAngle = 0;
        }
    }

    private void placeRider(Enemy rider) {
        // The rider hangs jumpPower segments of 12 px down the rope at the current angle;
        // swingAngle keeps 8 fractional bits, so >> 8 gives the table angle for sinOf/cosOf.
        int length = jumpPower * 3072;
        int angle = swingAngle >> 8;
        int offsetX = length * GameEngine.sinOf(angle) >> 8;
        int offsetY = length * GameEngine.cosOf(angle) >> 8;
        rider.fixedX = fixedX + offsetX;
        // Offset by the rider's height in 8.8 so the rope end meets the top of its box rather than
        // its base.
        rider.fixedY = fixedY + offsetY + (rider.bounds[3] - rider.bounds[1] << 8);
        rider.posX = rider.fixedX >> 8;
        rider.posY = rider.fixedY >> 8;
        // Zero all motion so the rope alone moves the rider this tick; otherwise physics would
        // drift it off the rope end.
        rider.accelY = 0;
        rider.accelX = 0;
        rider.velY = 0;
        rider.velX = 0;
    }

    private void release() {
        if (carried.param4 == 1) {
            setState(26);
            velX = facingLeft ? -9 << 8 : 9 << 8;
            velY = -10 << 8;
        } else {
            setState(51);
            velX = facingLeft ? -12 << 8 : 12 << 8;
            velY = -15 << 8;
            // A wall right ahead cancels the sideways jump, leaving only the vertical part.
            if (isBlockedAhead()) {
                velX = 0;
            }
        }

        if (carried.param4 == 2) {
            GameEngine.hero.releaseLink();
        }

        // Unlink both sides; a stale carried reference would keep placeRider moving the hero.
        carried.mode = 0;
        carried.carried = null;
        // Clears bit 64 (-65 is ~64), the "on a rope" bit that blocks an immediate regrab in
        // updateSwing2.
        mode &= -65;
    }

    private void handleInput2() {
        if (carried.param4 == 1) {
            return;
        } else {
            Actor rope = carried;
            if (GameEngine.isHeld(65568)) {
                setState(101);
            } else if (GameEngine.isPressed(4112)) {
                if (!facingLeft) {
                    facingLeft = true;
                } else {
                    release();
                }
            } else if (GameEngine.isPressed(8256)) {
                if (facingLeft) {
                    facingLeft = false;
                } else {
                    release();
                }
            } else if (GameEngine.isHeld(2)) {
                facingLeft = true;
                release();
            } else if (GameEngine.isHeld(8)) {
                facingLeft = false;
                release();
            } else if (GameEngine.isHeld(8256)) {
                // Pumping only adds energy while the rope moves with the push from the back side
                // of the arc. Near centre the angle jumps straight to 5 degrees (1280) so the
                // swing starts at once.
                if (rope.swingAngle <= 0 && rope.swingVel >= 0) {
                    if (rope.swingAngle > 0 || rope.swingAngle <= -1280) {
                        rope.swingAngle += 512;
                    } else {
                        rope.swingAngle = -1280;
                    }

                    // The push shrinks as the angle nears the 80 degree clamp: at -1280 it adds
                    // (20480 - 1280) / 80 = 240.
                    rope.swingVel += (20480 + rope.swingAngle) / 80;
                }

                setState(!facingLeft ? 99 : 100);
            } else if (GameEngine.isHeld(4112)) {
                if (rope.swingAngle >= 0 && rope.swingVel <= 0) {
                    if (rope.swingAngle < 0 || rope.swingAngle >= 1280) {
                        rope.swingAngle -= 512;
                    } else {
                        rope.swingAngle = 1280;
                    }

                    rope.swingVel -= (20480 - rope.swingAngle) / 80;
                }

                setState(facingLeft ? 99 : 100);
            } else if (GameEngine.isHeld(16388)) {
                // Climbing up is only allowed while the rope is still; otherwise the input just
                // stops the swing. jumpPower never goes below 1.
                if (rope.swingVel == 0 && rope.swingAngle == 0) {
                    if (state == 96 || state == 98 || state == 97 && frame == 0) {
                        if (rope.jumpPower - 2 >= 0) {
                            rope.jumpPower -= 1;
                            setState(97);
                        } else {
                            setState(96);
                        }
                    } else if (state != 97 && atFrameEnd()) {
                        setState(96);
                    }
                } else {
                    rope.swingVel = 0;
                    rope.swingAngle = 0;
                }
            } else if (GameEngine.isHeld(33024)) {
                if (rope.swingVel == 0 && rope.swingAngle == 0) {
                    // Climbing past the last grabbable segment drops the hero off the bottom with
                    // a downward velocity. This repeats release() without the jump.
                    if (rope.jumpPower + 2 > rope.halfSize - 2) {
                        setState(51);
                        velX = 0;
                        velY = 10 << 8;
                        if (carried.param4 == 2) {
                            GameEngine.hero.releaseLink();
                        }

                        carried.mode = 0;
                        carried.carried = null;
                        mode &= -65;
                    } else {
                        rope.jumpPower += 1;
                        setState(60);
                    }
                } else {
                    rope.swingVel = 0;
                    rope.swingAngle = 0;
                }
            } else if (state != 96 && (atFrameEnd() || frame == 0)) {
                setState(96);
            }

        }
    }

    private int findGrabIndex(Enemy rider) {
        // Grab reach is halfSize segments of 12 px each in 8.8 fixed point; the rider must be at
        // or below the anchor and within reach sideways. Vertically it may be up to 64 px (16384)
        // further below.
        int reach = 3072 * halfSize;
        if (rider.fixedY < fixedY) {
            return -1;
        } else if (rider.fixedX > fixedX + reach) {
            return -1;
        } else if (rider.fixedX < fixedX - reach) {
            return -1;
        } else if (rider.fixedY > fixedY + reach + 16384) {
            return -1;
        } else {
            int[] riderBounds = rider.updateBounds();
            if (facingLeft) {
                riderBounds[0] = (rider.fixedX >> 8) - 24;
                riderBounds[2] = rider.fixedX >> 8;
            } else {
                riderBounds[0] = rider.fixedX >> 8;
                riderBounds[2] = (rider.fixedX >> 8) + 24;
            }

            int length = 3072 * jumpPower;
            int angle = swingAngle >> 8;
            int offsetX = length * GameEngine.sinOf(angle) >> 8;
            int offsetY = length * GameEngine.cosOf(angle) >> 8;
            // The rope box spans from the anchor to the swung end, widened by 4 px each side, so a
            // rider at either side of a tilted rope can hit it.
            if (offsetX > 0) {
                bounds[0] = (fixedX >> 8) - 4;
                bounds[2] = (fixedX + offsetX >> 8) + 4;
            } else {
                bounds[0] = (fixedX + offsetX >> 8) - 4;
                bounds[2] = (fixedX >> 8) + 4;
            }

            bounds[1] = fixedY >> 8;
            // The bottom of the box is the swung end plus the part of the rope below the hinge
            // (reach - length), which hangs straight down.
            bounds[3] = fixedY + offsetY + reach - length >> 8;
            if (!Actor.intersects(riderBounds, bounds)) {
                return -1;
            } else {
                // Segment index from vertical distance below the anchor in 8.8 fixed point: 3072
                // is 12 pixels per segment and 6144 skips the first two segments. A rider 60 px
                // below gives (15360 - 6144) / 3072 = 3.
                int index = (rider.fixedY - fixedY - 6144) / 3072;
                if (index < 0) {
                    index = 0;
                }

                if (index > halfSize - 2) {
                    index = halfSize - 2;
                }

                // This check can only pass when halfSize is below 2, because the clamp above then
                // forces the index negative.
                if (index < 0) {
                    return -1;
                } else {
                    // grab points sit on even segments only
                    return index & 0xfffe;
                }
            }
        }
    }

    private void paintSegments(Graphics graphics) {
        int screenX = 0 + (fixedX >> 8) - GameEngine.cameraX;
        int screenY = 0 + (fixedY >> 8) - GameEngine.cameraY;
        int angle = swingAngle;
        int stepX = 3072 * GameEngine.sinOf(angle >> 8) >> 8;
        int stepY = 3072 * GameEngine.cosOf(angle >> 8) >> 8;
        // Picks one of the tilted segment frames per 22.5 degrees (5760 = 22.5 << 8). The offset
        // 23040 moves -90 degrees to 0, and 2880 rounds to the nearest frame.
        int segmentFrame = (angle + 23040 + 2880) / 5760;
        int swingLength = jumpPower;
        int totalLength = halfSize;
        int segX = screenX << 8;
        int startY = screenY << 8;
        // With no sideways step the rope hangs straight, so only one tilted segment is drawn and
        // the rest use the straight frame.
        if (stepX == 0) {
            swingLength = 1;
        }

        drawable.drawFrame(graphics, 9, screenX, screenY, flags, 0, 0);
        int segY = startY + 3072;

        for (int seg = 1; seg <= swingLength; seg++) {
            drawable.drawFrame(graphics, segmentFrame, segX >> 8, segY >> 8, 0, 0, 0);
            segX += stepX;
            segY += stepY;
        }

        int endX = segX >> 8;
        int endY = segY >> 8;

        // Segments below the hinge hang straight down, 12 px apart.
        for (int seg = swingLength + 1; seg <= totalLength; seg++) {
            drawable.drawFrame(graphics, 4, endX, endY, 0, 0, 0);
            endY += 12;
        }

    }

    private void updateTrigger() {
        if (state == 32) {
            if (posY >= GameEngine.cameraY + param1) {
                // The countdown starts only once, when countdownState is negative and the cheat is
                // off; tick - -15 is tick + 15.
                if (!cheatEnabled && countdownState < 0) {
                    countdownState = 0;
                    countdownStart = GameEngine.tick - -15;
                }

                posY = GameEngine.cameraY + param1;
                if (GameEngine.hero.state == 6 || atFrameEnd()) {
                    GameEngine.removeObject(this);
                }
            }
        } else if (bounds != null) {
            if (Actor.intersects(GameEngine.hero.bounds, bounds)) {
                param2 = 1;
            }

            // A one-shot trigger: param2 records that the hero entered, and the object is removed
            // once the hero leaves.
            if (param2 == 1 && !Actor.intersects(GameEngine.hero.bounds, bounds)) {
                GameEngine.removeObject(this);
            }

        }
    }

    private void updateCollision() {
        if ((flags & 64) == 0) {
            updateBounds();
            switch (state) {
                case 0:
                case 3: {
                    // The hero counts as enclosed only when strictly inside the platform's
                    // horizontal span while overlapping it.
                    int enclosed = bounds[0] < GameEngine.hero.bounds[0] && bounds[2] > GameEngine.hero.bounds[2] && Actor.intersects(bounds, GameEngine.hero.bounds) ? 1 : 0;
                    if (enclosed != 0) {
                        Actor.grabbed = this;
                    }

                    if (posY != param1) {
                        ++timer;
                        // After rangeMax ticks away from rest, the linked type 27 object gets flag
                        // 32 cleared (-33 is ~32), once; param2 = -1 marks it done.
                        if (timer > rangeMax && param2 != -1) {
                            Actor linked;
                            if ((linked = GameEngine.findById(param2)) != null && linked.type == 27 && (linked.state == 0 || linked.state == 3)) {
                                linked.flags &= -33;
                            }

                            param2 = -1;
                        }
                    }

                    if (velY != 0) {
                        if (velY > 0) {
                            // Moving down: the swept area from rangeMin to the current cell is
                            // passed to adjustBounds, and rangeMin only moves on whole 24 px rows.
                            if (posY - rangeMin <= velY >> 8) {
                                bounds[1] = rangeMin;
                                bounds[3] = posY + 24;
                                adjustBounds(bounds, true);
                            }

                            if ((posY - rangeMin) / 24 > 0) {
                                rangeMin = posY;
                            }
                        } else if ((rangeMin - posY) / 24 > 0) {
                            bounds[1] = posY;
                            bounds[3] = rangeMin;
                            adjustBounds(bounds, false);
                            rangeMin = posY;
                        }

                        if (bounds[0] > GameEngine.hero.bounds[2] || bounds[2] < GameEngine.hero.bounds[0]) {
                            Actor.grabbed = null;
                        }

                        // stop once the next step would overshoot the resting position
                        if (Math.abs(posY + (velY >> 8) - param1) > Math.abs(posY - param1)) {
                            if (param2 != -1) {
                                Actor linked;
                                if ((linked = GameEngine.findById(param2)) != null && linked.type == 27 && (linked.state == 0 || linked.state == 3)) {
                                    linked.flags &= -33;
                                }

                                param2 = -1;
                            }

                            // A hero riding the platform is left standing at its final height with
                            // no vertical motion.
                            if (Actor.grabbed == this) {
                                Actor rider = GameEngine.hero;
                                GameEngine.hero.accelY = 0;
                                rider.velY = 0;
                                GameEngine.hero.posY = posY;
                                Actor.grabbed = null;
                            }

                            flags |= 64;
                            velY = 0;
                            posY = param1;
                            adjustBounds(bounds, false);
                        }

                        if (Actor.grabbed != this && enclosed == 0) {
                            if (Actor.intersects(bounds, GameEngine.hero.bounds)) {
                                if (GameEngine.hero.state != 41 && GameEngine.hero.state != 71 && GameEngine.hero.state != 69 && GameEngine.hero.state != 70) {
                                    // A hero caught in the moving platform is squashed, except in
                                    // states 41, 51, 69, 70 and 71, where it is carried along.
                                    if (GameEngine.hero.state != 51 && Actor.isSolidType(GameEngine.hero.state)) {
                                        GameEngine.hero.squash(0);
                                        return;
                                    }
                                    break;
                                }
                                GameEngine.hero.velY = velY;
                                GameEngine.hero.posY = posY;
                                return;
                            }
                            break;
                        }

                        GameEngine.hero.ridePlatform();
                        if (velY != 0) {
                            GameEngine.hero.velY = velY;
                            GameEngine.hero.posY = posY;
                            return;
                        }
                        break;
                    }

                    if (Actor.grabbed == this && enclosed == 0) {
                        if (velY != 0) {
                            GameEngine.hero.velY = velY;
                            GameEngine.hero.posY = posY;
                        }

                        Actor.grabbed = null;
                        return;
                    }
                    break;
                }
                case 1:
                    flags |= 16;
                    // The camera follows this object while the hero is within 120 px and moving in
                    // its direction.
                    if (Math.abs(GameEngine.hero.posX - posX) < 120 && (facingLeft ? GameEngine.hero.velX <= 0 : GameEngine.hero.velX >= 0) && GameEngine.hero.state != 0 && GameEngine.hero.state != 58) {
                        GameEngine.focus = this;
                    } else {
                        GameEngine.focus = GameEngine.hero;
                    }

                    velX = facingLeft ? 6 << 8 : -6 << 8;
                    if (GameEngine.hero.posX - posX > 200) {
                        velX = Math.abs(GameEngine.hero.velX) > 10 << 8 ? GameEngine.hero.velX : facingLeft ? 10 << 8 : -10 << 8;
                    }

                    if (Actor.intersects(bounds, GameEngine.hero.bounds)) {
                        velX = 0;
                        GameEngine.focus = GameEngine.hero;
                        GameEngine.hero.setState(58);
                        return;
                    }
                    break;
                case 2:
                    flags |= 16;
                    GameEngine.focus = GameEngine.hero;
                    behavior = 302;
                    posX = GameEngine.cameraX + 150;
                    velY = -1 << 8;
                    if (GameEngine.hero.posY - posY > 200) {
                        velY = GameEngine.hero.velY;
                    }

                    if (Actor.intersects(bounds, GameEngine.hero.bounds)) {
                        GameEngine.hero.setState(58);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void saveProgress() {
        if (GameEngine.slotTypes[GameEngine.slotIndex] == 3) {
            // For slot type 3 the save fires once the hero is above this object with no pending
            // flag; other slots need contact.
            if (GameEngine.pendingFlag != 0 || posY < GameEngine.hero.posY) {
                return;
            }
        } else if (!Actor.intersects(bounds, GameEngine.hero.bounds)) {
            return;
        }

        // Field 14 keeps the highest slot reached and never goes down.
        if (GameEngine.readSave(GameEngine.saveData, 14) < GameEngine.slotIndex) {
            GameEngine.writeSave(GameEngine.saveData, 14, GameEngine.slotIndex);
        }

        // Each field is cast to short, so values outside -32768..32767 wrap.
        GameEngine.writeSave(GameEngine.saveData, 15, (short) id);
        GameEngine.writeSave(GameEngine.saveData, 16, (short) posX);
        GameEngine.writeSave(GameEngine.saveData, 18, (short) posY);
        GameEngine.writeSave(GameEngine.saveData, 20, (short) (GameEngine.hero.facingLeft ? 1 : 0));
        GameEngine.writeSave(GameEngine.saveData, 22, (short) Actor.abilityMask);
        GameEngine.writeSave(GameEngine.saveData, 24, (short) Actor.inputMode);
        GameEngine.writeSave(GameEngine.saveData, 32, (short) GameEngine.stats[0]);
        GameEngine.writeSave(GameEngine.saveData, 34, (short) GameEngine.stats[3]);
        // The stat is stored in thousands, so it fits a short; the remainder is lost on load.
        GameEngine.writeSave(GameEngine.saveData, 36, (short) (GameEngine.stats[2] / 1000));
        GameEngine.writeSave(GameEngine.saveData, 38, (short) GameEngine.stats[4]);
        GameEngine.writeSave(GameEngine.saveData, 26, (short) GameEngine.speedTable);
        GameEngine.writeSave(GameEngine.saveData, 28, (short) GameEngine.speedTable2);
        GameEngine.writeSave(GameEngine.saveData, 30, (short) GameEngine.spriteH);
        GameEngine.removeObject(this);

        // Snapshot actors tagged -98 are skipped from saving.
        for (int slot = 0; slot < GameEngine.snapCount; ++slot) {
            if (GameEngine.snapList[slot] != null && GameEngine.snapList[slot].saveTag != -98) {
                GameEngine.saveActor(GameEngine.snapList[slot], GameEngine.snapList[slot].saveTag);
            }
        }

        for (int slot = 0; slot < GameEngine.probeCount; ++slot) {
            if (GameEngine.probeXs[slot] == -99) {
                GameEngine.targetYs[slot * 14] = -99;
            }
        }

    }

    static int animationDelay = 28;
    static int height = 40;
    static int moveStep = 32;
    static int blinkFrame = 1;

    static final void blinkCursor() {
        // The stroke style is restored afterwards so the shared Graphics is left as it was found.
        int lineWidth = Actor.graphics.getStrokeStyle();
        Actor.graphics.setColor(153);
        if (blinkFrame % 2 == 0) {
            Actor.graphics.setStrokeStyle(1);
            Actor.graphics.drawRect(0, animationDelay, height, moveStep);
        } else {
            Actor.graphics.setStrokeStyle(0);
            Actor.graphics.drawRect(0, animationDelay, height, moveStep);
        }
        Actor.graphics.setStrokeStyle(lineWidth);
        ++blinkFrame;
    }

    public static final void addFlags(int mask) {
        Actor.abilityMask |= mask;
    }

    public static final void drawDottedLine(Graphics graphics, Drawable drawable, int spriteId, int x1, int y1, int x2, int y2) {
        x1 -= GameEngine.cameraX << 8;
        x2 -= GameEngine.cameraX << 8;
        y1 -= GameEngine.cameraY << 8;
        y2 -= GameEngine.cameraY << 8;
        int distance = GameEngine.distance(x1 - x2, y1 - y2);
        int steps;
        // Dot spacing in 8.8: 5 px for sprite 75, 10 px otherwise. A gap shorter than one step
        // draws a single dot at the end point.
        if (spriteId == 75) {
            steps = distance / 1280;
        } else {
            steps = distance / 2560;
        }
        if (steps == 0) {
            drawable.drawFrame(graphics, spriteId, x2, y2, 0, 0, 0);
        } else {
            // Dots start at x1 and stop one step short of x2; integer division can leave the last
            // gap slightly longer.
            int deltaX = (x2 - x1) / steps;
            int deltaY = (y2 - y1) / steps;
            for (int i = 0; i < steps; ++i) {
                drawable.drawFrame(graphics, spriteId, x1 + i * deltaX >> 8, y1 + i * deltaY >> 8, 0, 0, 0);
            }
        }
    }
}
