public final class Enemy extends Actor {
    public static int bonusCount;

    public static int frameCounter;

    public static boolean paused4;

    public static boolean debugMode = false;

    public static boolean insideZone = false;

    public static final int[] tierValuesHigh = {300, 400, 500};

    public static final int[] tierValuesLow = {100, 140, 200};

    public static int frame2 = 0;

    static final int[] kickScores = {40, 30, 20};

    public static Enemy current;

    private boolean hurt = false;

    public static int phase = 0;

    public static boolean cheatEnabled = false;

    static int baseWidth = 28;

    static int baseHeight = 32;

    /**
     * Scans the three tile columns just past the chosen edge, at one row below the top edge and
     * one row above the bottom edge. Tiles are 24 units wide, and a tile id above 12 counts as
     * solid. Because the rows tested lie inside the bounds, an actor's own head and feet rows are
     * never checked.
     */
    private boolean isPathClear(boolean left) {
        int dir = left ? -1 : 1;
        int x = left
                ? bounds[0] / 24
                : bounds[2] / 24;
        int rowFrom = bounds[3] / 24 - 1;
        int rowTo = bounds[1] / 24 + 1;
        for (int k = 0; k < 3; k++) {
            if (Game.tileAt(x, rowFrom) > 12)
                return false;
            if (Game.tileAt(x, rowTo) > 12)
                return false;
            x += dir;
        }
        return true;
    }

    private void updateMainState() {
        boundsDirty = true;

        switch (state) {

            case 2: {
                if (intersects(Game.hero.bounds, altBounds)) {
                    Game.hero.handleEvent(4, 0, 0, this);
                    break;
                }
                if (intersects(Game.hero.altBounds, bounds)) {
                    setState(3);
                }
                facingLeft = posX < Game.hero.posX;
                break;
            }

            case 3: {
                if (atFrameEnd())
                    setState(4);
                break;
            }

            case 4: {
                if (atFrameEnd())
                    flags &= ~0x10;
                break;
            }

            case 5: {
                snapToFloor(true);
                if (isBlockedAhead()) {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -2048 : 2048;
                }
                // Twice 162 gives 324 units of distance. Past that the walker stops in state 6,
                // and state 6 resumes walking only under the same range. At exactly 324 neither
                // state switches.
                if (Math.abs(Game.hero.posX - posX) > 2 * 162) {
                    velX = 0;
                    setState(6);
                }
                break;
            }

            case 6: {
                // Resuming sets facingLeft when the hero is to the right, and velX then moves in
                // the facing direction. This is the same rule state 2 uses.
                if (Math.abs(Game.hero.posX - posX) < 2 * 162) {
                    facingLeft = posX < Game.hero.posX;
                    velX = facingLeft ? -2048 : 2048;
                    setState(5);
                }
                break;
            }

            case 0:
            case 1: {
                // Pickup: the kick score depends on difficulty (40, 30 or 20) and is capped. Type
                // 25 heroes are capped at 90; all other heroes are capped at Game.speedCap.
                if (isStandingType(Game.hero.state) &&
                        intersects(Game.hero.bounds, bounds)) {
                    // The cooldown flag is cleared before the item check, so the extra effect can
                    // play at most once while the flag stays cleared.
                    if (Game.hasCooldown(2)) {
                        Game.clearCooldown(2);
                        if (Game.hasItemAt(0, 0, 61, -1))
                            Game.playEffect(21);
                    }
                    Actor.scores[1] += kickScores[Game.difficulty];
                    if (Game.hero.type == 25) {
                        if (Actor.scores[1] > 90)
                            Actor.scores[1] = 90;
                    } else if (Actor.scores[1] > Game.speedCap)
                        Actor.scores[1] = Game.speedCap;
                    setState(10);
                    Game.playSfx(8);
                }
                break;
            }

            case 7:
            case 10:
            case 12: {
                if (atFrameEnd())
                    Game.removeActor(this);
                break;
            }

            case 11: {
                if (isStandingType(Game.hero.state) &&
                        intersects(bounds, Game.hero.bounds)) {
                    if (Game.sidekick.state == 18) {
                        Game.sidekick.setState(19);
                    }
                    setState(12);
                    Game.playSfx(8);
                    if (Game.hasItemAt(0, 0, 33, -1))
                        Game.playEffect(21);
                    Game.hero.setState(112);
                    Game.refreshView();
                    // The chained assignment zeroes all four motion fields, so the hero stays
                    // still during state 112.
                    Game.hero.accelX = Game.hero.accelY =
                            Game.hero.velX = Game.hero.velY = 0;
                }
                break;
            }

            case 13: {
                if (isStandingType(Game.hero.state) &&
                        intersects(bounds, Game.hero.bounds)) {
                    setState(14);
                    Game.hero.setState(112);
                    Game.playSfx(8);
                    Game.refreshView();
                    Game.hero.accelX = Game.hero.accelY =
                            Game.hero.velX = Game.hero.velY = 0;
                }
                break;
            }

            case 14: {
                Game.refreshView();
                if (atFrameEnd()) {
                    Game.playEffect(17);
                    Game.removeActor(this);
                    Game.marker.setState(21);
                }
                break;
            }

            case 15: {
                // This does nothing when both counters are already at the current difficulty's
                // values, so refilling never replays the effect or freezes the hero for no change.
                if (!isStandingType(Game.hero.state) ||
                        (Actor.lives == speedTable2[Game.difficulty] &&
                                Actor.ammo == speedTable[Game.difficulty]))
                    break;
                if (intersects(Game.hero.bounds, bounds)) {
                    // The refill freezes the hero (state 112, all motion zeroed). State 16 then
                    // waits for its animation to end and returns to 15, so the pickup can be used
                    // again.
                    Actor.lives = speedTable2[Game.difficulty];
                    Actor.ammo = speedTable[Game.difficulty];
                    Game.hero.setState(112);
                    Game.hero.accelX = Game.hero.accelY =
                            Game.hero.velX = Game.hero.velY = 0;
                    Game.playSfx(8);
                    setState(16);
                }
                break;
            }

            case 16: {
                if (atFrameEnd()) {
                    setState(15);
                    if (Game.hasItemAt(0, 0, 79, -1))
                        Game.playEffect(21);
                }
                break;
            }
        }
    }

    public final void spawnBurst() {
        int i = 0;
        while (i < 4) {
            createChild(28, 28, 9, 300);
            // The four children are placed at 10-unit steps from posX (posX, +10, +20, +30) at
            // this actor's height, with no motion. Each must get updateBounds before addEntity so
            // that its collision box matches its new position.
            Actor.spawned.posX = posX + 10 * i;
            Actor.spawned.posY = posY;
            Actor.spawned.velX =
                    Actor.spawned.accelX = Actor.spawned.velY =
                            Actor.spawned.accelY = 0;
            Actor.spawned.updateBounds();
            Game.addEntity(Actor.spawned);
            i++;
        }
    }

    private void updateApproach() {
        switch (state) {
            case 7:
            case 12:
                // A pending grab (paused4) succeeds only if the hero's point lies inside these
                // bounds. In that case the hero changes to state 6 and both shared flags reset, so
                // only one grab is consumed.
                if (paused4 &&
                        Actor.containsPoint(Game.hero.posX, Game.hero.posY, bounds)) {
                    Game.hero.setState(6);
                    Game.hero.nextEntity.setState(1);
                    frameCounter = -1;
                    paused4 = false;
                    Game.removeActor(this);
                    break;
                }
                // If the hero passes above this enemy without being in state 6, the grab is
                // cancelled. State 7 plays effect 12 and stays; state 12 removes itself.
                if (Game.hero.posY < posY && Game.hero.state != 6) {
                    frameCounter = -1;
                    paused4 = false;
                    if (state == 7)
                        Game.playEffect(12);
                    else
                        Game.removeActor(this);
                }
                break;

            case 8: {
                if (intersects(altBounds, Game.hero.bounds)) {
                    setState(9);
                    Game.applySlot(4);
                    if (Game.typeTable[4] == 25)
                        Actor.scores[1] = 90;
                }
                break;
            }

            case 9: {
                // Homing: the horizontal speed is fixed at 2560 toward the hero. The vertical
                // speed is adjusted by 1536 or 512 steps until the boxes meet, and then the enemy
                // stops and plays state 16 before removal.
                velX = posX < Game.hero.posX ? 2560 : -2560;
                if (velY > Game.hero.velY)
                    velY -= 1536;
                if (bounds[1] < Game.hero.bounds[1])
                    velY = 512;
                else if (bounds[3] > Game.hero.bounds[3])
                    velY -= 512;
                if (intersects(Game.hero.bounds, bounds)) {
                    accelX = velY = velX = 0;
                    setState(16);
                }
                break;
            }

            case 13: {
                // Vertical speed starts from Game.baseY each tick, so the 1280 correction never
                // builds up across frames.
                velY = Game.baseY;
                velX = posX < Game.hero.posX ? 1280 : -1280;
                if (posY < Game.hero.bounds[1])
                    velY += 1280;
                else if (posY > Game.hero.bounds[3])
                    velY -= 1280;
                updateBounds();
                if (intersects(Game.hero.bounds, bounds))
                    setState(14);
                break;
            }

            case 14: {
                velY = Game.baseY;
                velX = 0;
                if (atFrameEnd()) {
                    Game.removeActor(this);
                    if (Game.hasItemAt(5, 0, 50, -1))
                        Game.playEffect(21);
                }
                break;
            }

            case 15: {
                if (atFrameEnd())
                    setState(13);
                break;
            }

            case 16: {
                if (atFrameEnd())
                    Game.removeActor(this);
                break;
            }

            case 0: {
                if (Game.hero.state != 6 &&
                        intersects(bounds, Game.hero.bounds)) {
                    Game.hero.velY = 768 + Game.baseY;
                    Game.hero.handleEvent(40, 0, 0, this);
                    setState(1);
                }
                if (Game.companion != null &&
                        intersects(bounds, Game.companion.bounds)) {
                    Game.companion.setState(4);
                    setState(1);
                }
                break;
            }

            case 2: {
                if (intersects(bounds, Game.hero.bounds)) {
                    // Relative jump: 2 becomes 5 and 3 becomes 6. Both overlap tests may fire in
                    // the same tick, and the second test then advances from the already-changed
                    // state.
                    setState(state + 3);
                    Game.hero.velY = 768 + Game.baseX;
                }
                if (intersects(bounds, Game.hero.altBounds))
                    setState(state + 3);
                break;
            }

            case 3: {
                if (atFrameEnd()) {
                    // This is always true inside case 3, so every finished state 3 spawns the
                    // burst of four children before moving on to state 6.
                    if (state == 3)
                        spawnBurst();
                    setState(state + 3);
                }
                break;
            }
        }

        // Actors with subtype -1 are discarded once they are 540 units (360 + 180) below cameraY.
        // The same rule as removeIfFarBelow.
        if (subtype == -1 && posY > Game.cameraY + 360 + 180)
            Game.removeActor(this);
    }

    private void removeIfFarBelow() {
        if (subtype == -1 && posY > Game.cameraY + 360 + 180)
            Game.removeActor(this);
    }

    /** Copy this Enemy's velocity, acceleration, x, top edge and facing into the hero */
    private void copyStateToHero() {
        Game.hero.accelX = accelX;
        Game.hero.accelY = accelY;
        Game.hero.velX = velX;
        Game.hero.velY = velY;
        Game.hero.posX = posX;
        // The hero is placed at this actor's top edge, not at its posY, so it stands on top.
        Game.hero.posY = bounds[1];
        Game.hero.facingLeft = facingLeft;
    }

    private void copyStateToCarrier() {
        carrier.accelX = accelX;
        carrier.accelY = accelY;
        carrier.velX = velX;
        carrier.velY = velY;
        carrier.posX = posX;
        carrier.posY = posY;
        carrier.facingLeft = facingLeft;
    }

    private void updateCarried() {
        // While the hero rides this actor in state 58, the whole update is skipped. Bounds and
        // position stay as they were, and nothing is copied to the hero.
        if (Game.hero.carrier == this &&
                Game.hero.state == 58)
            return;

        boundsDirty = false;
        updateBounds();

        // «is the hero currently riding me?»
        boolean riding = ((Game.hero.mode & 0x10) != 0);

        // re‐link if needed
        if (carrier == null && param5 != -1)
            linkTo(Game.findActor(param5));
        // A carrier in state 23 or 27 is unlinked before the switch, so no state below reads or
        // copies into it.
        if ((carrier != null) &&
                (carrier.state == 23 || carrier.state == 27)) {
            linkTo((Enemy) null);
        }

        if (carrier != null && carrier.type == 7)
            current = this;

        switch (state) {

            case 0: {
                velX = 0;
                // start moving once the hero rides and the way is free
                if (riding && !isBlockedAhead()) {
                    setState(1);
                    // setState may refuse or redirect the change, so the launch speed is applied
                    // only if the state really became 1.
                    if (state == 1)
                        velX = facingLeft ? -2560 : 2560;
                    Game.hero.setState(28);
                    break;
                }
                // hero overlaps me and I carry nothing: hero hops on
                if (Game.hero.state != 58 &&
                        intersects(bounds, Game.hero.bounds) &&
                        (carrier == null)) {
                    Game.hero.behavior = 101;
                    riding = true;
                    Game.hero.linkTo(this);
                    Game.hero.setState(28);
                    // mark hero as “on me”
                    Game.hero.mode |= 0x10;
                }
                break;
            }

            case 1: {
                snapToFloor(true);
                if (isBlockedAhead()) {
                    if (riding)
                        Game.hero.setState(28);
                    break;
                }

                // hold still while the tracked actor is idle
                if (current != null && current.state == 0) {
                    velX = 0;
                    alignTo(0, 4);
                    break;
                }

                if (carrier != null) {
                    flags |= 0x10;
                    if (carrier.type == 7) {
                        velX = facingLeft ? -3584 : 3584;
                        // Beyond 280 units from the hero, a type-7 carrier raises pendingFlag and
                        // plays effect 13 each tick this remains true.
                        if (Math.abs(Game.hero.posX - posX) > 280) {
                            Game.playEffect(13);
                            Game.pendingFlag = 1;
                        }
                    } else {
                        velX = facingLeft ? -3584 : 3584;
                        // When the hero lags more than 100 units behind, the speed copies the
                        // hero's own speed if that exceeds 2560, and otherwise falls to 2560 in
                        // the facing direction.
                        if (Game.hero.posX - posX < -100 && riding)
                            velX = Math.abs(Game.hero.velX) > 2560
                                    ? Game.hero.velX
                                    : (facingLeft ? -2560 : 2560);
                    }
                }

                // react to the hero's input while riding
                if (riding && Game.hero.carrier == this) {
                    if (Game.hero.state == 29 &&
                            (Game.isKeyHeld(16388) ||
                                    (facingLeft
                                            ? Game.isKeyHeld(2)
                                            : Game.isKeyHeld(8)))) {
                        setState(4);
                        break;
                    }
                    if (Game.hero.state == 29 &&
                            (Game.isKeyHeld(33024) ||
                                    (facingLeft
                                            ? Game.isKeyHeld(128)
                                            : Game.isKeyHeld(512)))) {
                        Game.hero.setState(125);
                        break;
                    }
                    // too slow: stop and let the hero stand
                    if (Math.abs(velX) < 2560) {
                        velX = 0;
                        setState(0);
                        Game.hero.setState(28);
                        break;
                    }

                    // accelerate until top speed is reached
                    int dragX = 0;
                    // Acceleration of 256 per tick is applied toward the facing side until speed
                    // passes 3584, and then it stops.
                    if (facingLeft) {
                        if (velX < -3584)
                            dragX = 0;
                        else
                            dragX = -256;
                    } else {
                        if (velX > 3584)
                            dragX = 0;
                        else
                            dragX = 256;
                    }
                    accelX = dragX;

                    // advance the hero's riding states
                    switch (Game.hero.state) {
                        case 125: {
                            if (Game.hero.atFrameEnd())
                                Game.hero.setState(126);
                            break;
                        }
                        case 126: {
                            if (attached == null)
                                attachChild(14, 13, 7, 302);
                            // The attached child sits 20 units above the top edge. Bit 0x80 is
                            // cleared here to show it and set again in state 127.
                            attached.posY = bounds[1] - 20;
                            attached.posX = posX;
                            attached.facingLeft = false;
                            attached.flags &= ~0x80;
                            if (Game.isKeyHeld(16388))
                                Game.hero.setState(127);
                            break;
                        }
                        case 127: {
                            if (attached != null)
                                attached.flags |= 0x80;
                            if (Game.hero.atFrameEnd())
                                Game.hero.setState(29);
                            break;
                        }
                        case 128: {
                            if (Game.hero.atFrameEnd())
                                Game.hero.setState(126);
                            break;
                        }
                        default: {
                            Game.hero.setState(29);
                            break;
                        }
                    }
                }
                break;
            }

            case 3: {
                // slow down
                velX /= 2;
                if (atFrameEnd())
                    setState(0);
                break;
            }

            case 4: {
                // speed boost
                velX = facingLeft ? -4608 : 4608;
                if (riding)
                    Game.hero.setState(129);
                if (atFrameEnd())
                    setState(1);
                break;
            }
        }

        // copy my new posX/posY/velX/velY into hero if riding
        if (riding && Game.hero.carrier == this)
            copyStateToHero();
        // copy into carrier if linked
        if (carrier != null)
            copyStateToCarrier();
    }

    private void checkTriggers() {
        switch (state) {

            case 0:
                // Requires the hero to have a carrier whenever mode bit 0x10 is set, because
                // Game.hero.carrier is read without a null check.
                if ((Game.hero.mode & 0x10) != 0 &&
                        intersects(bounds, Game.hero.carrier.bounds)) {
                    Actor.fallStartY = Game.hero.posY;
                    // Dismount launch: 3584 forward and -5120 vertical. fallStartY records where
                    // the fall begins.
                    Game.hero.velX = Game.hero.facingLeft ? -3584 : 3584;
                    Game.hero.velY = -5120;
                    Game.hero.mode &= ~0x10;
                    Game.hero.setState(25);
                    Game.hero.carrier.setState(3);
                    if (Game.hero.carrier.attached != null)
                        Game.hero.carrier.attached.flags |= 0x80;
                    Game.hero.linkTo((Enemy) null);
                    break;
                }
                break;

            case 1:
                if ((Game.hero.mode & 0x80) != 0 &&
                        intersects(bounds, Game.hero.carrier.bounds)) {
                    if (Game.isKeyHeld(16388) ||
                            Game.isKeyPressed(16388) ||
                            (Game.hero.facingLeft
                                    ? Game.isKeyHeld(2)
                                    : Game.isKeyHeld(8))) {
                        Game.hero.param2 = 1;
                        Actor.fallStartY = Game.hero.posY;
                        break;
                    }
                }
                break;

            case 4:
                if (intersects(bounds, Game.hero.bounds)) {
                    // The effect is rebuilt on every tick of overlap, and effectTimer is held at
                    // -1. After the hero leaves, the effect is cleared only once the timer is at
                    // or below zero.
                    Game.activeEffect = Game.createEffect(
                            2 + Game.currentIndex, param2);
                    Game.effectTimer = -1;
                } else if (Game.effectTimer <= 0)
                    Game.activeEffect = null;
                break;

            case 5:
                if (intersects(bounds, Game.hero.bounds)) {
                    if (Game.isKeyHeld(16388) ||
                            Game.isKeyPressed(16388) ||
                            (Game.hero.facingLeft
                                    ? Game.isKeyHeld(2)
                                    : Game.isKeyHeld(8))) {
                        Game.hero.setState(25);
                    }
                }
                break;

            case 6:
                if (intersects(bounds, Game.hero.bounds))
                    insideZone = true;
                break;

            case 7:
                if (intersects(bounds, Game.hero.bounds))
                    insideZone = false;
                break;

            case 9:
                if (Game.hero.state != 125 && Game.hero.state != 58 &&
                        intersects(bounds, Game.hero.bounds)) {
                    Game.hero.setState(125);
                    Actor.tryConsumeAmmo();
                }
                break;

            case 10: {
                if (carrier == null && param5 != -1)
                    carrier = Game.findActor(param5);
                if (intersects(bounds, Game.hero.bounds) && carrier != null) {
                    if (carrier.state != 0)
                        carrier.setState(28);
                    Game.removeActor(this);
                }
                break;
            }

            case 11:
                if (intersects(bounds, Game.hero.bounds)) {
                    if (param5 != -1) {
                        Actor other = Game.findActor(param5);
                        if (other != null &&
                                other.type == 27 &&
                                other.state == 0)
                            other.flags &= ~0x20;
                    }
                    Game.removeActor(this);
                }
                break;

            case 12:
                if (intersects(bounds, Game.hero.bounds)) {
                    Game.activateTrigger(param2);
                    Game.removeActor(this);
                }
                break;

            case 13:
            case 14: {
                if (intersects(bounds, Game.hero.bounds)) {
                    if (param5 != -1) {
                        Actor other = Game.findActor(param5);
                        if (other != null && other.type == 22) {
                            other.flags |= 0x10;
                            if (state == 14)
                                other.setState(10);
                            else
                                other.setState(9);
                        }
                    }
                    Game.removeActor(this);
                }
                break;
            }

            case 15: {
                if (param5 != -1) {
                    Enemy linked = Game.findActor(param5);
                    if (linked != null && linked.state == 0) {
                        // The link is made only once the target reaches state 0. Clearing param5
                        // stops later lookups.
                        linkTo(linked);
                        param5 = -1;
                    }
                }
                if (carrier != null) {
                    // The hero is linked while the carrier idles and the boxes overlap, and
                    // unlinked when they separate. If the carrier leaves state 0, the link is
                    // dropped at once.
                    if (carrier.state == 0) {
                        if (Game.hero.carrier == null) {
                            if (intersects(bounds, Game.hero.bounds)) {
                                Game.hero.linkTo(this);
                            }
                        } else if (Game.hero.carrier == this &&
                                !intersects(bounds, Game.hero.bounds)) {
                            Game.hero.linkTo((Enemy) null);
                        }
                    } else {
                        carrier = null;
                        Game.hero.linkTo((Enemy) null);
                    }
                }
                break;
            }

            case 16: {
                if (cheatEnabled || Actor.globalFlag) {
                    Game.removeActor(this);
                    break;
                }
                if (Game.companion == null)
                    break;
                // The first tick sets the countdown to 230 or 110 from frame2. After that, velY
                // gets an extra 2048 each tick while phase counts down. phase is shared by all
                // instances.
                if (Game.kindTable[Game.currentIndex] == 3) {
                    if (hurt == false) {
                        if (frame2 == 2)
                            phase = 230;
                        else
                            phase = 110;
                        hurt = true;
                        flags |= 0x10;
                    } else {
                        velY = Game.baseY;
                        if (phase-- > 0)
                            velY += 2048;
                    }
                }
                if (param5 != -1 && carrier == null)
                    carrier = Game.findActor(param5);
                if (param6 == 1 && frame2 == 2 &&
                        intersects(Game.companion.bounds, bounds) &&
                        Game.companion.carrier == this) {
                    Game.companion.setState(12);
                    Game.companion.carrier = Game.companion.carrier.carrier;
                }
                break;
            }

            case 17: {
                // Game.companion is read without a null check, unlike state 16.
                if (intersects(Game.companion.bounds, bounds)) {
                    cheatEnabled = true;
                    Game.removeActor(this);
                }
                break;
            }

            case 19:
                break;

            case 20: {
                if (intersects(Game.hero.bounds, bounds)) {
                    if (Game.hasItemAt(0, 2 + Game.currentIndex, param2, -1))
                        Game.playEffect(21);
                    Game.removeActor(this);
                }
                break;
            }

            case 21: {
                if (intersects(Game.hero.bounds, bounds)) {
                    if (Game.hasItemAt(2, 2 + Game.currentIndex, param2, param6))
                        Game.playEffect(21);
                    Game.savedPortal = param5;
                    Game.removeActor(this);
                }
                break;
            }

            case 22: {
                if (intersects(bounds, Game.hero.bounds)) {
                    if (param2 < 0)
                        Game.resetLevel();
                    else if (param2 == 5)
                        Game.changeScene(param2, -1);
                    else
                        Game.playSfx(param2);
                    Game.removeActor(this);
                }
                break;
            }

            case 23: {
                int idx = 0;
                while (idx < Game.entityCount) {
                    if (Game.entities[idx].type == 11) {
                        if (intersects(Game.entities[idx].bounds, bounds))
                            Game.entities[idx].hurt = true;
                    }
                    idx++;
                }
                break;
            }

            case 24: {
                // The bounds marking is cleared first and restored only when a type-9 entity
                // overlaps, and then this actor removes itself. Removal inside the loop does not
                // stop the scan.
                markBounds(bounds, false);
                for (int idx = 0; idx < Game.entityCount; idx++) {
                    if (Game.entities[idx].type == 9 &&
                            intersects(bounds, Game.entities[idx].bounds)) {
                        Game.entities[idx].velX = 0;
                        Game.entities[idx].alignTo(0, 8);
                        markBounds(bounds, true);
                        Game.removeActor(this);
                    }
                }
                break;
            }

            case 25: {
                if (intersects(Game.hero.bounds, bounds)) {
                    if (param5 != -1) {
                        Enemy linked = Game.findActor(param5);
                        if (linked != null &&
                                linked.type == 37 && linked.param2 != 1) {
                            // A lock edge is released only when the linked actor's matching edge
                            // equals the stored lock value. Values 10 to 13 stand for left, right,
                            // top and bottom.
                            if (linked.param2 == 10 &&
                                    linked.bounds[0] == Game.lockLeft) {
                                Game.lockLeft = 0;
                            }
                            if (linked.param2 == 11 &&
                                    linked.bounds[2] == Game.lockRight) {
                                Game.lockRight = 0;
                            }
                            if (linked.param2 == 12 &&
                                    linked.bounds[1] == Game.lockTop) {
                                Game.lockTop = 0;
                            }
                            if (linked.param2 == 13 &&
                                    linked.bounds[3] == Game.lockBottom) {
                                Game.lockBottom = 0;
                            }
                            if (Game.lockedZone != null)
                                Game.lockedZone = null;
                            Game.removeActor(linked);
                        }
                    }
                    Game.removeActor(this);
                }
                break;
            }

            case 26: {
                if (Game.hero.state == 15 ||
                        Game.hero.state == 16) {
                    if (intersects(bounds, Game.hero.bounds) &&
                            Game.difficulty < 2) {
                        Game.savedExit = param2;
                        Game.playEffect(28);
                        Game.removeActor(this);
                        break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean touchObjects() {
        boolean found = false;
        for (int i = 0; i < Game.entityCount; i++) {
            Actor other;
            // Entries with no bounds are skipped, so partially built entities cannot match.
            if ((other = Game.entities[i]) == null ||
                    other.bounds == null || bounds == null) {
                continue;
            }
            if (intersects(other.bounds, bounds)) {
                if (other.type == 3 && other.state == 30) {
                    Game.playSfx(9);
                    other.setState(37);
                    markBounds(other.bounds, true);
                    found = true;
                } else if (other.type == 4 && other.state == 50) {
                    Game.playSfx(9);
                    other.setState(54);
                    found = true;
                } else if (type == 4 && other.type == 7) {
                    if (other.state != 28 &&
                            other.state != 29 &&
                            other.state != 23)
                        other.setState(28);
                    found = true;
                } else if (type == 4 && other.type == 11) {
                    if (other.param3 == 1) {
                        other.setState(30);
                        other.param2 = 20;
                    } else {
                        other.setState(57);
                    }
                    found = true;
                    other.speedLimit = 0;
                } else if (other.type == 12 && other.state == 1) {
                    Game.playSfx(9);
                    other.setState(0);
                    found = true;
                } else if ((type == 12 && state == 0) ||
                        (type == 4 && state == 54)) {
                    if (other.type == 22 && other.state == 18) {
                        other.setState(13);
                        found = true;
                    }
                    if (other.type == 22 && other.state == 4) {
                        other.setState(14);
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    // Region code of (x, y) relative to the rectangle, as used by line clipping
    public static final int outcode(int x, int y,
                                    int left, int bottom, int right, int top) {
        int code = 0;
        // The y axis points up here: "top" is the larger y and "bottom" the smaller. For example,
        // with left=0, bottom=0, right=10 and top=10, the point (12, -3) gets 4|2 = 6.
        if (y > top)
            code = 1;
        if (y < bottom)
            code |= 2;
        if (x > right)
            code |= 4;
        if (x < left)
            code |= 8;
        return code;
    }

    // Cohen-Sutherland test: true when the segment touches the rectangle
    public static final boolean clipLine(
            int x1, int y1, int x2, int y2,
            int left, int bottom, int right, int top) {
        int tx = 0, ty = 0;
        int c0 = outcode(x1, y1, left, bottom, right, top);
        int c1 = outcode(x2, y2, left, bottom, right, top);
        // Each pass moves one outside endpoint onto an edge and recomputes its code. The loop ends
        // when both codes are zero (returns true) or when both ends share an outside region
        // (returns false). The order of the tests is top, bottom, right, then left.
        while ((c0 | c1) != 0) {
            // A shared bit means both ends lie beyond the same edge, so the segment cannot touch
            // the rectangle.
            if ((c0 & c1) != 0)
                return false;
            int c = (c0 != 0) ? c0 : c1;
            if ((c & 1) != 0) {
                // Only bit 1 (above top) or bit 2 (below bottom) can select these branches, so the
                // segment straddles that edge and y2 - y1 is never zero here. Integer division
                // truncates toward zero, so the clipped point can sit one unit short of the exact
                // crossing.
                tx = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
                ty = top;
            } else if ((c & 2) != 0) {
                tx = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
                ty = bottom;
            } else if ((c & 4) != 0) {
                // Bits 4 and 8 are tested only when the point is neither above nor below, so the
                // segment crosses this vertical edge and x2 - x1 is nonzero.
                ty = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
                tx = right;
            } else if ((c & 8) != 0) {
                ty = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
                tx = left;
            }
            // The endpoint whose code was chosen is the one replaced, which keeps the other end
            // fixed for the next pass.
            if (c == c0) {
                x1 = tx;
                y1 = ty;
                c0 = outcode(x1, y1, left, bottom, right, top);
            } else {
                x2 = tx;
                y2 = ty;
                c1 = outcode(x2, y2, left, bottom, right, top);
            }
        }
        return true;
    }

}
