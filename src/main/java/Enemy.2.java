public final class Enemy extends Actor {
    public static int bonusCount;
    public static int frameCounter;
    public static boolean paused4;
    public static boolean paused3 = false;
    public static boolean debugMode = false;
    public static final int[] rewardScores = {300, 400, 500};
    public static final int[] attackRanges = {100, 140, 200};
    public static final int[] attackCostByLevel = {50, 40, 30};
    public static final int[] attackCooldowns = {80, 60, 40};
    public static int frame2 = 0;
    public static Enemy current;
    private int lastAction;
    static int baseStep = 32;
    static int blinkFrame = 1;

    private void dispatchState() {
        // Bit 0x80 im Modus des Spielers: der Spieler hängt an diesem Objekt
        int carried = (GameEngine.player.mode & 0x80) != 0 ? 1 : 0;

        switch(state) {
        case 0:
        case 3:
            if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.mode == 2) {
                if (GameEngine.isKeyPressed(16388)) {
                    // param2 of -1 means there is no linked enemy to act on.
                    if (param2 != -1) {
                        if (rangeMax == 0) {
                            Enemy enemy;
                            if ((enemy = GameEngine.findEnemy(param2)) != null)
                                GameEngine.player.linkTo(enemy);
                        } else {
                            GameEngine.eventTimer = 180;
                        }
                        if (GameEngine.player.state != 5) {
                            GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                            GameEngine.player.posX = posX;
                            GameEngine.player.setState(5);
                        }
                    }
                    // The input is consumed even when param2 is -1, so the key press does not
                    // reach other handlers.
                    GameEngine.consumeInput();
                }
                // While the player stays in state 5, the link is renewed every frame. Bit 0x40 is
                // set once the player's animation has ended.
                if (param2 != -1 && rangeMax == 1 && GameEngine.player.state == 5) {
                    if (GameEngine.player.atFrameEnd())
                        GameEngine.player.flags |= 0x40;
                    Enemy enemy;
                    if ((enemy = GameEngine.findEnemy(param2)) != null)
                        GameEngine.player.linkTo(enemy);
                }
            }
            if (param3 != -1 && carrier != null && carrier.type == 4 && carrier.state == 72)
                setState(42);
            break;

        case 1:
        case 2:
            if (param2 != -1 && GameEngine.isKeyHeld(16388) && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.consumeInput();
            if (carrier == null && param3 != -1)
                linkTo(GameEngine.findEnemy(param3));
            if (carrier != null && carrier.type == 4 && carrier.state == 75)
                setState(4);
            break;

        case 4:
            if (atFrameEnd())
                setState(3);
            break;

        case 5:
            // Ends the step unless one of the three keys is pressed, the boxes overlap, and the
            // player stands less than 6 pixels above posY.
            if (!GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(16388) && !GameEngine.isKeyPressed(8) || !Actor.intersects(GameEngine.player.bounds, bounds) || posY - GameEngine.player.posY >= 6)
                break;
            GameEngine.focusActor = this;
            GameEngine.player.handleEvent(19, state, 0, this);
            GameEngine.consumeInput();
            break;

        case 10:
            if (Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.state == 104)
                setState(11);
            break;

        case 11:
            if (atFrameEnd())
                setState(19);
            break;

        case 12:
            if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(18);
                updateBounds();
                GameEngine.player.posX = posX;
                GameEngine.player.setState(103);
                GameEngine.player.posY = posY;
                GameEngine.player.velY = 0;
                // The platform and the player share one launch speed, and its sign follows the
                // player's facing.
                velX = GameEngine.player.velX = (GameEngine.player.facingLeft) ? -3072 : 3072;
                timer = 0;
            }

            break;

        case 14:
            if (Actor.intersects(GameEngine.player.altBounds, bounds) && Actor.isUseAllowed()) {
                GameEngine.player.resetWait();
                GameEngine.player.setWaitTimer(2);
                GameEngine.playSound(11);
                setState(15);
            }

            pushAside();
            break;

        case 15:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 16:
            updateBounds();
            // This triggers only while the player is falling and the player's x position lies
            // strictly inside the horizontal bounds, so touching from the side or from below does
            // nothing.
            if (GameEngine.player.velY > 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2] && Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(17);
                GameEngine.player.setState(25);
                GameEngine.player.velX = (GameEngine.player.facingLeft) ? -2304 : 2304;
                GameEngine.player.velY = -5120;
            }
            break;

        case 17:
            if (atFrameEnd())
                GameEngine.removeEnemy(this);
            break;

        case 18:
            timer++;

            // The integer division sets the duration. rangeMax 60 ends once timer reaches 6. Any
            // rangeMax below 12 ends on the first frame.
            if (timer > rangeMax / 12) {
                velX = 0;
                GameEngine.player.setState(51);
                setState(25);
            }

            if (GameEngine.player.state == 25)  {
                velX = 0;
                setState(25);
            }
            break;

        case 19:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 22:
        case 24:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 31:
            // frame 0 with tick 0 happens only on the first tick of the animation, so the bounds
            // are snapped once per entry into the state.
            if (frame == 0 && tick == 0) {
                updateBounds();
                snapBounds(bounds, false);
            }

            // The division by 24 turns pixels into tile coordinates. A tile value above 12 at the
            // top edge raises the box by one tile.
            if (GameEngine.getTile(posX / 24, bounds[1] / 24) > 12)
                bounds[1] -= 24;

            if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(32);
                timer = rangeMax;
            }
            break;

        case 32:
            timer--;
            if (timer >= 0 || !atFrameEnd())
                break;
            setState(33);
            break;

        case 33:
            if (frame == 1 && tick == 0)
                snapBounds(bounds, true);

            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 34: {
            snapToFloor(true);
            // When the player's param2 is 0, only collision code 20 on the facing side stops the
            // carry. Otherwise code 2 also stops it.
            boolean blocked = GameEngine.player.param2 == 0
                    ? !facingLeft && Actor.collisionRight == 20 || facingLeft && Actor.collisionLeft == 20
                    : !facingLeft && (Actor.collisionRight == 2 || Actor.collisionRight == 20) || facingLeft && (Actor.collisionLeft == 2 || Actor.collisionLeft == 20);
            if (blocked && carried != 0) {
                // The mask clears only bit 0x80, the carried flag, and leaves the player's other
                // mode bits as they are.
                GameEngine.player.mode &= 0xffffff7f;
                if (GameEngine.player.param2 != 0) {
                    GameEngine.player.param2 = 0;
                    GameEngine.player.setState(124);
                }
                GameEngine.player.linkTo((Enemy) null);
                GameEngine.playSound(11);
                setState(37);
                velX=0;
                velY=0;
            }
            break;
        }

        case 35:
            snapToFloor(true);
            if (Actor.collisionDown == 20) {
                // On landing, vertical speed is turned into horizontal speed in the facing
                // direction, and then vertical speed is cleared.
                velX += (facingLeft) ? -velY : velY;
                velY=0;
                if (carried != 0)
                    setState(34);
                GameEngine.player.setState(89);
                break;
            }
            if (carried != 0) {
                // Acceleration continues only until the speed magnitude passes 2560 on the x axis
                // and 2560 downward on the y axis, which caps the speed while carrying.
                if (facingLeft) {
                    if (velX < -2560)
                        accelX= 0;
                    else
                        accelX=-512;
                } else if (velX > 2560) {
                    accelX= 0;
                } else {
                    accelX=512;
                }
                if (velY > 2560)
                    accelY=0;
                else
                    accelY=256;
            }
            break;

        case 36:
            velX = 0;
            velY = 0;
            if (carried != 0 && !(isBlockedAhead() && velX != 0)) {
                setState(35);
                velX = (facingLeft) ? -512 : 512;
                velY = 256;
                GameEngine.player.setState(33);
                break;
            }
            if ((Actor.isSolidType(GameEngine.player.state) || GameEngine.player.state == 7) && Actor.intersects(bounds, GameEngine.player.bounds) && carrier == null) {
                // Set here so the pose update after the switch already applies this frame.
                carried = 1;
                GameEngine.player.mode |= 0x80;
                GameEngine.player.linkTo(this);
            }
            break;

        case 37:
            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 38:
            if (GameEngine.player.state == 58) {
                GameEngine.player.linkTo((Enemy) null);
                GameEngine.player.releaseLink();
                break;
            }
            if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                if ((!facingLeft && GameEngine.player.facingLeft || facingLeft && !GameEngine.player.facingLeft) && GameEngine.player.posX - posX > 0) {
                    GameEngine.player.setState(133);
                } else if (GameEngine.isKeyHeld(16388) && GameEngine.player.posX - posX <= 0 || Actor.isSolidType(GameEngine.player.state)) {
                    GameEngine.player.posX = bounds[0];
                    GameEngine.player.facingLeft = false;
                    GameEngine.player.setState(135);
                }
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
            }

            if (GameEngine.player.state == 133) {
                GameEngine.player.posX = (facingLeft) ? bounds[0] : bounds[2];
                GameEngine.player.posY = posY;
                GameEngine.player.attachChild(8, facingLeft, posX, posY);
            } else {
                GameEngine.player.releaseLink();
            }

            if (advanceSwingMeter(65568)) {
                GameEngine.player.linkTo(this);
                GameEngine.player.releaseLink();
                GameEngine.player.setState(134);
                setState(39);
            }

            pushAside();
            break;

        case 39:
            velX = (facingLeft) ? 3840 : -3840;
            if (hasWallBehindLow()) {
                velY=0;
                velX=0;
                setState(40);
                GameEngine.playSound(11);
            }
            break;

        case 40:
            if (atFrameEnd()) {
                GameEngine.focusActive = true;
                GameEngine.focusActor = GameEngine.player;
                GameEngine.player.carrier= null;
                setState(41);
            }
            break;

        case 42:
            if (atFrameEnd())
                setState(2);

            break;

        case 43:
            updateBounds();
            if (!(Actor.onFloor || Actor.grabbed != null) || !Actor.intersects(GameEngine.player.bounds, bounds)) {
                // Bit 0x80 on the attached actor is set while the player is away or in the air,
                // and it is cleared again below when the player is back.
                if (attached != null)
                    attached.flags = attached.flags | 0x80;
                break;
            }
            if (GameEngine.isKeyPressed(65568)) {
                if (attached != null)
                    releaseLink();
                setState(44);
                GameEngine.player.setState(136);
                GameEngine.player.accelY=GameEngine.player.velY=GameEngine.player.accelX=GameEngine.player.velX = 0;
                GameEngine.player.posX=posX;
                break;
            }

            // The attached actor is created on first use. The lines below expect attached to be
            // set after this call.
            if (attached == null)
                spawnAttached(14, 13, 4, 302);
            attached.flags &= 0xffffff7f;
            attached.posY=bounds[1] - 40;
            attached.posX=posX;
            attached.facingLeft=false;
            break;

        case 44:
            if (atFrameEnd()) {
                Actor.hurtTimer=8;
                setState(45);
                GameEngine.player.setState(137);
                GameEngine.player.spawnChildAt(17, 45);
            }
            break;

        case 45:
            if (updateCatch(65568)) {
                GameEngine.player.releaseLink();
                GameEngine.player.setState(138);
                setState(46);
                break;
            }
            if (Actor.hurtTimer <= 0) {
                GameEngine.player.releaseLink();
                GameEngine.player.tryAction();
                setState(47);
            }
            break;

        case 46:
            if (atFrameEnd()) {
                Actor actor;
                // The linked enemy is signalled only when param2 is set and the lookup finds it.
                // The timer still restarts either way.
                if (param2 != -1 && (actor = GameEngine.findEnemy(param2)) != null) {
                    if (GameEngine.isEventPending(1)) {
                        GameEngine.completeEvent(1);
                        GameEngine.playSound(9);
                    }
                    actor.setState(4);
                    actor.flags |= 0x10;
                }

                timer= rangeMax;
                setState(48);
                flags |= 0x10;
            }
            break;

        case 47:
            if (atFrameEnd())
                setState(43);

            break;

        case 48:
            // The countdown drops only on even phases, so rangeMax lasts about twice as many
            // frames. Player state 6 ends it at once.
            if (GameEngine.phase % 2 == 0)
                timer--;
            if (GameEngine.player.state == 6)
                timer=0;
            if (timer <= 0)
                setState(49);
            break;

        case 49:
            if (atFrameEnd()) {
                Actor actor;
                if (param2 != -1 && (actor = GameEngine.findEnemy(param2)) != null)
                    actor.setState(42);

                setState(43);
                timer= 0;
            }
            break;

        case 50:
            if (Actor.onFloor && GameEngine.player.state != 15 && GameEngine.player.state != 16 && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.player.velX = GameEngine.player.velX * 60 / 100;

            break;

        case 54:
            if (atFrameEnd()) {
                checkGrabRelease();
                setState(55);
            }
            break;

        case 55:
            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 56:
            if (frame == 0 && tick == 0) {
                updateBounds();
                snapBounds(bounds, false);
            }
            if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.altBounds, bounds)) {
                GameEngine.player.setState(10);
            }
            break;

        case 57:
            if (frame == 1 && tick == 0) {
                updateBounds();
                snapBounds(bounds, true);
            }

            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 59:
        case 60:
        case 61:
            if (GameEngine.player.state != 51 && (Actor.isSolidType(GameEngine.player.state) || GameEngine.player.state == 41 || GameEngine.player.state == 69 || GameEngine.player.state == 70) && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.player.launch(2560);
            if (Actor.intersects(GameEngine.player.bounds, bounds) && state != 59)
                GameEngine.player.handleEvent(4, 0, 0, this);
            break;

        case 62:
            if (frame == 1 && tick == 0) {
                updateBounds();
                snapBounds(bounds, true);
            }

            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 64:
            if (atFrameEnd())
                setState(65);
            break;

        case 65:
        case 66:
            {
                updateBounds();
                for (int i1 = 0; i1 < GameEngine.actorCount; i1++)
                    if (GameEngine.actors[i1].type == 11 && Actor.intersects(altBounds, GameEngine.actors[i1].bounds))
                        GameEngine.actors[i1].setState(57);

                if (Actor.intersects(altBounds, GameEngine.player.bounds))
                    GameEngine.player.handleEvent(4, 0, 0, this);

                // With param1 equal to 66, the object never moves on to state 67 and keeps
                // repeating this check.
                if (param1 != 66 && atFrameEnd())
                    setState(67);
            }
            break;

        case 67:
            if (atFrameEnd())
                setState(64);
            break;

        case 68:
            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 71:
            if (atFrameEnd())
                setState(69);

            break;

        case 72:
            if (carrier == null && param2 != -1)
                linkTo(GameEngine.findEnemy(param2));
            if (Actor.isUseAllowed() && Actor.intersects(bounds, GameEngine.player.altBounds)) {
                GameEngine.player.setWaitTimer(2);
                Actor.hurtTimer = 0;
                // Resetting and then adding leaves hurtTimer at exactly 15, whatever its earlier
                // value.
                Actor.hurtTimer += 15;
                GameEngine.playSound(13);
                setState(73);
                if (carrier != null)
                    carrier.setState(70);
            }
            break;

        case 73:
            if (advanceFireMeter()) {
                if (GameEngine.isEventPending(4)) {
                    GameEngine.completeEvent(4);
                    GameEngine.playSound(9);
                }
                Actor.hurtTimer= 0;
                setState(74);

                if (carrier != null)
                    carrier.setState(71);
                break;
            }
            if (Actor.hurtTimer <= 0) {
                setState(72);

                if (carrier != null)
                    carrier.setState(69);
            }
            break;

        case 74:
            for (int j1 = 0; j1 < GameEngine.actorCount; j1++)
                if (GameEngine.actors[j1].type == 4 && GameEngine.actors[j1].state == 87 && Actor.intersects(bounds, GameEngine.actors[j1].bounds)) {
                    setState(85);
                    break;
                }

            if (atFrameEnd()) {
                lastAction= rangeMax;
                setState(75);
            }
            break;

        case 75:
            // rangeMax is used as a countdown and restored from lastAction, which states 74 and 86
            // save. The test runs before the decrement, so a value of 3 waits four frames (3, 2,
            // 1, 0) before state 76.
            if (rangeMax-- <= 0) {
                rangeMax= lastAction;
                setState(76);
            }
            break;

        case 76:
            for (int j1 = 0; j1 < GameEngine.actorCount; j1++)
                if (GameEngine.actors[j1].type == 3 && GameEngine.actors[j1].state == 0 && Actor.intersects(bounds, GameEngine.actors[j1].bounds)) {
                    setState(77);
                    break;
                }

            if (atFrameEnd())
                setState(72);
            break;

        case 77:
            for (int k1 = 0; k1 < GameEngine.actorCount; k1++)
                if (GameEngine.actors[k1].type == 3 && GameEngine.actors[k1].state == 0 && !Actor.intersects(bounds, GameEngine.actors[k1].bounds))
                    setState(78);

            break;

        case 78:
            if (atFrameEnd())
                setState(72);
            break;

        case 80:
            flags |= 0x10;
            if (carrier == null && param2 != -1)
                linkTo(GameEngine.findEnemy(param2));
            if (param6 == 1) {
                if (carrier != null && carrier.type == 4 && carrier.state == 72)
                    setState(81);
            } else if (carrier != null && carrier.type == 4 && carrier.state == 75) {
                setState(81);
            }
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY= velY=0;
                GameEngine.player.setState(58);
                // Returning here ends the handling for this frame right after the player is sent
                // to state 58.
                return;
            }
            break;

        case 81:
            if (atFrameEnd())
                setState(82);
            break;

        case 82:
            flags |= 0x10;
            if (param6 == 1 && carrier == null && param2 != -1)
                linkTo(GameEngine.findEnemy(param2));
            if (param6 == 1) {
                if (carrier != null && carrier.type == 4 && carrier.state == 75)
                    setState(84);
            } else if (carrier != null && carrier.type == 4 && carrier.state == 72) {
                setState(83);
            }
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            break;

        case 83:
            if (atFrameEnd()) {
                setState(84);
            }
            break;
        case 84:
            if (atFrameEnd()) {
                setState(80);
            }
            for (int l1 = 0; l1 < GameEngine.actorCount; l1++)
                if (GameEngine.actors[l1].type == 7 && GameEngine.actors[l1].state != 23 && Actor.intersects(bounds, GameEngine.actors[l1].bounds)) {
                    GameEngine.actors[l1].setState(22);
                    // Only one matching actor is affected per frame, and returning skips the rest
                    // of the handling.
                    return;
                }

            break;

        case 85:
            for (int i2 = 0; i2 < GameEngine.actorCount; i2++)
                if (GameEngine.actors[i2].type == 4 && GameEngine.actors[i2].state == 88 && Actor.intersects(bounds, GameEngine.actors[i2].bounds))
                    setState(86);

            break;

        case 86:
            if (atFrameEnd()) {
                lastAction= rangeMax;
                setState(75);
            }
            break;

        case 88:
            if (atFrameEnd())
                GameEngine.removeEnemy(this);

            break;

        case 89:
            // State 89 zeroes velY and then falls through into the shared state 90 logic on
            // purpose, so both states link, reverse and carry the player the same way.
            velY = 0;

        case 90: {
            Enemy enemy2;

            if (carrier == null && param2 != -1 && (enemy2 = GameEngine.findEnemy(param2)) != null) {
                linkTo(enemy2);
                // Clearing param2 makes the carrier lookup run only once. Later frames keep the
                // existing link.
                param2 = -1;
                posX=carrier.posX;
                accelY = accelX = velY = velX = 0;
                if (state == 90) {
                    // rangeMax << 8 puts the speed into the same 8-bit fixed point, and param6
                    // gives its sign. For example, rangeMax 3 and param6 -1 give velY -768. If the
                    // product is zero, the platform falls back to state 89 and stays still.
                    velY= (rangeMax << 8);
                    velY *= param6;
                    if (velY == 0)
                        setState(89);
                }
            }

            // Am Ende der Bahn des Trägers die Richtung umkehren
            boolean outOfRange;
            // Reverse direction when the next step would carry posY past the carrier's bounds.
            // Velocities carry 8 fractional bits, so velY >> 8 is whole pixels: velY = 768 moves 3
            // pixels per step, and the reversal happens as soon as posY + 3 would pass bounds[3].
            if (outOfRange = state == 90 && carrier != null && (posY + (velY >> 8) > carrier.bounds[3] && velY > 0 || posY + (velY >> 8) < carrier.bounds[1] && velY < 0))
                velY = -velY;

            updateBounds();
            // Actor.grabbed is static, so only one platform holds the player at a time. Another
            // platform skips this block until the holder releases it.
            if (Actor.grabbed == null) {
                if (GameEngine.player.velY >= 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2] && Actor.intersects(GameEngine.player.bounds, bounds)) {
                    Actor.grabbed = this;
                    // A still platform starts moving only when the player first lands on it, and
                    // only if its rangeMax * param6 speed is non-zero.
                    if (rangeMax * param6 != 0 && state == 89) {
                        velY= (rangeMax << 8);
                        velY *= param6;
                        setState(90);
                    }
                    GameEngine.player.setState(7);
                    // Placing the player one pixel below the top edge keeps the two boxes
                    // overlapping. The intersects test on the next frame then keeps the grab
                    // instead of clearing it.
                    GameEngine.player.posY=(bounds[1] + 1);
                    GameEngine.player.velX=velX;
                    GameEngine.player.velY=velY;
                    GameEngine.player.accelX=accelX;
                    GameEngine.player.accelY=accelY;
                    if (GameEngine.isKeyPressed(16388) || GameEngine.isKeyHeld(16388) || GameEngine.player.facingLeft && (GameEngine.isKeyPressed(2) || GameEngine.isKeyHeld(2)) || !GameEngine.player.facingLeft && (GameEngine.isKeyPressed(8) || GameEngine.isKeyHeld(8)))
                        GameEngine.player.setState(25);
                }
            } else if (Actor.grabbed == this) {
                if (!Actor.intersects(GameEngine.player.bounds, bounds))
                    Actor.grabbed = null;
                else {
                    GameEngine.player.posY=(bounds[1] + 1);
                    GameEngine.player.velY=velY;
                    GameEngine.player.accelY=accelY;
                }
            }
            break;
        }

        case 94:
            behavior = 102;
            if (carrier != null && carrier.type == 3 && carrier.state == 24)
                setState(95);
            if (carrier == null && atFrameEnd())
                setState(95);
            break;

        case 95:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.type == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                // Returning here skips the frame-end change to state 98 on the frame state 96 is
                // entered.
                return;
            }
            for (int j2 = 0; j2 < GameEngine.actorCount; j2++)
                if (GameEngine.actors[j2].type == 3 && (GameEngine.actors[j2].state == 0 || GameEngine.actors[j2].state == 23) && Actor.intersects(bounds, GameEngine.actors[j2].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(98);
            break;

        case 96: {
            // flag stays true only when neither the player's carrier nor any other type 3 actor in
            // state 0 or 23 overlaps this object. Only then is state 97 entered.
            boolean flag = true;
            if (Actor.intersects(bounds, GameEngine.player.bounds))
                GameEngine.player.setState(58);
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.type == 3 && (GameEngine.player.carrier.state == 23 || GameEngine.player.carrier.state == 0) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                if (GameEngine.player.state != 39 && GameEngine.player.state != 86)
                    GameEngine.player.releaseLink();
                flag = false;
            } else {
                GameEngine.player.releaseLink();
            }
            for (int k2 = 0; k2 < GameEngine.actorCount; k2++)
                if (GameEngine.actors[k2].type == 3 && (GameEngine.actors[k2].state == 23 || GameEngine.actors[k2].state == 0)) {
                    if (Actor.intersects(bounds, GameEngine.actors[k2].bounds)) {
                        GameEngine.actors[k2].flags |= 0x10;
                        if (GameEngine.actors[k2].state != 23)
                            GameEngine.actors[k2].attached=null;
                        flag = false;
                    } else {
                        // -17 clears bit 0x10, the same bit that is set a few lines above for
                        // overlapping actors.
                        GameEngine.actors[k2].flags &= -17;
                    }
                    // attached is cleared for every type 3 actor in state 0 or 23, whether it
                    // overlaps or not.
                    GameEngine.actors[k2].attached=null;
                }

            if (flag)
                setState(97);
            break;
        }

        case 97:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.type == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                return;
            }
            for (int l2 = 0; l2 < GameEngine.actorCount; l2++)
                if (GameEngine.actors[l2].type == 3 && (GameEngine.actors[l2].state == 0 || GameEngine.actors[l2].state == 23) && Actor.intersects(bounds, GameEngine.actors[l2].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(99);
            break;

        case 98:
            updateBounds();
            if (param3 != -1 && carrier == null)
                linkTo(GameEngine.findEnemy(param3));
            if (carrier != null && carrier.type == 3 && carrier.state == 25)
                setState(99);
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            for (int i3 = 0; i3 < GameEngine.actorCount; i3++)
                if (GameEngine.actors[i3].type == 3 && (GameEngine.actors[i3].state == 0 || GameEngine.actors[i3].state == 23) && Actor.intersects(bounds, GameEngine.actors[i3].bounds)) {
                    GameEngine.actors[i3].setState(0);
                    GameEngine.player.velX=GameEngine.actors[i3].velX = 0;
                    // The overlapping actor is pushed out past the nearer edge of this object's
                    // bounds with one pixel to spare, so it does not overlap again next frame.
                    if (GameEngine.actors[i3].posX <= posX)
                        GameEngine.actors[i3].posX += (bounds[0] - GameEngine.actors[i3].bounds[2]) - 1;
                    else if (GameEngine.actors[i3].posX > posX)
                        GameEngine.actors[i3].posX += (bounds[2] - GameEngine.actors[i3].bounds[0]) + 1;
                    // Only the first overlapping actor is pushed out each frame. The return also
                    // skips the frame-end change.
                    return;
                }

            if (carrier == null && atFrameEnd())
                setState(99);
            break;

        case 99:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.type == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                return;
            }
            for (int j3 = 0; j3 < GameEngine.actorCount; j3++)
                if (GameEngine.actors[j3].type == 3 && (GameEngine.actors[j3].state == 0 || GameEngine.actors[j3].state == 23) && Actor.intersects(bounds, GameEngine.actors[j3].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(94);
            break;

        case 102:
            updateBounds();
            snapBounds(bounds, true);
            if (atFrameEnd())
                GameEngine.removeEnemy(this);
            break;

        default:
            break;
        }

        // The rider pose follows this object only in the carry states 34 to 37. It also has to
        // mark the player's bounds as dirty, or the player's collision box lags one frame behind.
        if (carried != 0 && state >= 34 && state <= 37) {
            updateRiderPose();
            GameEngine.player.boundsDirty= true;
        }
    }

}
