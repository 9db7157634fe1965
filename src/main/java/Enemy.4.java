public final class Enemy extends Actor
{
    public static int bonusCount, frameCounter;

    public static boolean paused3;

    /**
     * Per-frame state machine for this enemy. Flags 0x10 is set while on screen; canHit, altFlag
     * and withinCarrier are recomputed every call and drive the transitions below.
     */
    private void updateState()
    {
        if (isOnScreen())
            this.flags |= 0x10;

        int canHit = 0;
        boolean altFlag = false;
        int withinCarrier = 0;

        // The carrier checks only run when the player rides a type-10 entity in state 15;
        // otherwise altFlag stays false and withinCarrier stays 0, so the carrier branches below
        // are skipped and carrierEntity is never dereferenced there.
        if (GameEngine.player.carrierEntity != null && GameEngine.player.carrierEntity.type == 10 && GameEngine.player.carrierEntity.state == 15)
        {
            altFlag = intersects(GameEngine.player.carrierEntity.bounds, GameEngine.player.bounds);
            // withinCarrier is 1 when posX lies inclusively between the carrier's left (bounds[0])
            // and right (bounds[2]) edges.
            withinCarrier = posX >= GameEngine.player.carrierEntity.bounds[0] && posX <= GameEngine.player.carrierEntity.bounds[2] ? 1 : 0;
        }

        updateBounds();
        lastNear = this;
        attackChoice = chooseAttack();

        switch (state)
        {
        case 1:
            canHit = 1;
            if (!isFacingTo(GameEngine.player))
                facingLeft = !facingLeft;
            if (attackChoice != 0)
                setState(4);
            break;

        case 2:
        case 16:
            canHit = 1;
            if (!isFacingTo(GameEngine.player)) {
                if (state == 16) {
                    setState(2);
                    posVelX = 0;
                }
                facingLeft = !facingLeft;
            }

            // Attack choices 6, or above 3 while in state 2, fall through to the else branch,
            // which stops and picks state 5 or 16 at random.
            if (attackChoice != 6 && (attackChoice <= 3 || state != 2)) {
                if (altFlag) {
                    if (withinCarrier != 0) {
                        if (state == 16)
                            posVelX = facingLeft ? 512 : -512;
                        else
                            posVelX = facingLeft ? -1024 : 1024;
                    }
                    else if (state == 16) {
                        if (GameEngine.randomBetween(0, 2) == 1) {
                            setState(12);
                            posVelX = 0;
                        }
                        else {
                            setState(2);
                            posVelX = facingLeft ? -1024 : 1024;
                        }
                    }
                    else {
                        posAccelY = 0;
                        posAccelX = 0;
                        posVelY = 0;
                        posVelX = 0;

                        // Snaps to whichever carrier edge is nearer; on a tie the right edge
                        // (bounds[2]) wins because the test is strict.
                        if (Math.abs(GameEngine.player.carrierEntity.bounds[0] - posX) < Math.abs(GameEngine.player.carrierEntity.bounds[2] - posX))
                            posX = GameEngine.player.carrierEntity.bounds[0];
                        else
                            posX = GameEngine.player.carrierEntity.bounds[2];

                        if (isGrounded(GameEngine.player.state))
                            posY = GameEngine.player.posY;

                        setState(11);
                    }
                }
                else if (withinCarrier != 0) {
                    // State 3 runs toward rangeMin and then switches to the state held in
                    // rangeMax, so here it runs to the carrier edge on the player's side and then
                    // enters state 12.
                    rangeMin = GameEngine.player.carrierEntity.bounds[(posX < GameEngine.player.posX) ? 0 : 2];
                    rangeMax = 12;
                    facingLeft = posX < GameEngine.player.posX;
                    setState(3);
                }
                else {
                    setState(12);
                }
            }
            else {
                posVelX = 0;
                if (GameEngine.randomBetween(0, 2) == 0) {
                    setState(5);
                } else {
                    setState(16);
                }
            }

            // Forces state 16 back to 2 when the player is more than 5 tiles of 24 units away, for
            // example a gap of 144 gives 144/24 = 6.
            if (state == 16 && Math.abs(GameEngine.player.posX - posX) / 24 > 5)
                setState(2);
            break;

        case 3:
            posVelX = facingLeft ? -2048 : 2048;
            // The arrival test uses strict comparisons, so the enemy must pass rangeMin, not
            // merely reach it, before it stops and takes the queued state.
            if ((facingLeft ? posX < rangeMin : posX > rangeMin)) {
                posAccelY = 0;
                posVelY = 0;
                posAccelX = 0;
                posVelX = 0;
                setState(rangeMax);
            }
            break;

        case 4:
            canHit = 1;
            if (atFrameEnd()) {
                if (altFlag) {
                    if (withinCarrier != 0) {
                        setState(2);
                        break;
                    }
                    posAccelY = 0;
                    posAccelX = 0;
                    posVelY = 0;
                    posVelX = 0;

                    if (GameEngine.randomBetween(0, 2) == 1)
                        posX = GameEngine.player.carrierEntity.bounds[0];
                    else
                        posX = GameEngine.player.carrierEntity.bounds[2];

                    if (isGrounded(GameEngine.player.state))
                        posY = GameEngine.player.posY;

                    setState(11);
                    break;
                }
                setState(2);
            }
            break;

        // Case 5 falls through into 6 and on into 7/8 when its frame has not ended, so the hit
        // test below also runs during states 5 and 6.
        case 5:
            canHit = 1;
            if (atFrameEnd()) {
                setState(6);
                break;
            }
        case 6:
            canHit = 1;
            if (atFrameEnd())
            {
                int roll;
                // Roll 0–1 gives state 7, 2–3 gives state 8, and 4–9 gives state 16, assuming
                // randomBetween excludes its upper bound.
                if ((roll = GameEngine.randomBetween(0, 10)) < 2) {
                    setState(7);
                    updateBounds();
                }
                else {
                    if (roll >= 4) {
                        setState(16);
                        break;
                    }
                    setState(8);
                    updateBounds();
                }
            }
        case 7:
        case 8:
            canHit = 1;
            if (intersects(altBounds, GameEngine.player.bounds)) {
                if (hitTimer == 0)
                    setHitTimer(3);

                // The player reacts with event 34 only during states 5/6 when facing this enemy
                // and with unlock 49412; otherwise it gets event 20 if running or event 4.
                if (state != 5 && state != 6 || !GameEngine.player.isFacingTo(this) || !GameEngine.isUnlocked(49412)) {
                    if (isRunning(GameEngine.player.state))
                        GameEngine.player.handleEvent(20, 0, 0, this);
                    else
                        GameEngine.player.handleEvent(4, 0, 0, this);
                }
                else {
                    GameEngine.player.handleEvent(34, 0, 0, this);
                }
            }
            if (atFrameEnd())
            {
                if (altFlag)
                    setState(16);
                else
                    setState(16);
            }
            break;

        case 9:
            if (atFrameEnd())
                setState(2);
            break;

        case 10:
            // Once more than 220 health has been lost since param2 was recorded, the enemy resets
            // the mark and retreats toward the carrier's own carrier; state 3 then leads into
            // state 13.
            if (param2 - health > 220) {
                param2 = health;
                if (GameEngine.player.carrierEntity != null && GameEngine.player.carrierEntity.carrierEntity != null) {
                    rangeMin = GameEngine.player.carrierEntity.carrierEntity.posX;
                    rangeMax = 13;
                    setState(3);
                    break;
                }
            }
            if (atFrameEnd())
                setState(2);
            break;

        case 11:
            if (atFrameEnd()) {
                if (isGrounded(GameEngine.player.state))
                    posY = GameEngine.player.posY;

                setState(2);
            }
            break;

        case 12:
            if (atFrameEnd()) {
                if (GameEngine.player.carrierEntity != null) {
                    if (Math.abs(GameEngine.player.carrierEntity.bounds[0] - posX) < Math.abs(GameEngine.player.carrierEntity.bounds[2] - posX)) {
                        // Reappears 80 units outside the nearer carrier edge before waiting 30
                        // ticks in state 15.
                        posX = GameEngine.player.carrierEntity.bounds[0] - 80;
                    }
                    else {
                        posX = GameEngine.player.carrierEntity.bounds[2] + 80;
                    }
                }

                timer = 30;
                setState(15);
            }
            break;

        case 13:
            if (atFrameEnd())
            {
                if (GameEngine.player.carrierEntity != null && GameEngine.player.carrierEntity.carrierEntity != null) {
                    Enemy carrier = GameEngine.player.carrierEntity.carrierEntity;
                    carrier.setState(1);
                }

                // lastNear was set to this at the top of the method, so this write goes to the
                // current enemy's param3.
                if ((param3 == 1) || (param3 == 0)) {
                    lastNear.param3 = 2;
                    if (GameEngine.tryEvent(2, 0, 41, -1)) {
                        GameEngine.playSound(21);
                    }
                }

                timer = 30;
                setState(15);
            }
            break;

        case 14:
            if (intersects(altBounds, GameEngine.player.bounds)) {
                if (hitTimer == 0)
                    setHitTimer(3);

                if (isRunning(GameEngine.player.state))
                    GameEngine.player.handleEvent(20, 0, 0, this);
                else
                    GameEngine.player.handleEvent(4, 0, 0, this);
            }

            if (atFrameEnd())
                setState(15);
            break;

        case 15:
            // param3 acts as a one-shot latch: 0 fires event (39,40) once and becomes 1, and state
            // 13 later sets it to 2.
            if (param3 == 0) {
                param3 = 1;
                if (GameEngine.tryEvent(2, 0, 39, 40))
                    GameEngine.playSound(21);
            }

            if (altFlag)
            {
                if (timer == 0)
                {
                    posAccelY = 0;
                    posAccelX = 0;
                    posVelY = 0;
                    posVelX = 0;

                    if (Math.abs(GameEngine.player.carrierEntity.bounds[0] - posX) < Math.abs(GameEngine.player.carrierEntity.bounds[2] - posX))
                        posX = GameEngine.player.carrierEntity.bounds[0];
                    else
                        posX = GameEngine.player.carrierEntity.bounds[2];

                    if (isGrounded(GameEngine.player.state))
                        posY = GameEngine.player.posY;

                    setState(11);
                }
                else
                    timer -= 1;
            }
            else if (timer == 0)
            {
                // Away from the carrier, after the countdown the enemy teleports onto the player's
                // X and enters state 14 with a 50-tick timer.
                timer = 50;
                posAccelY = 0;
                posAccelX = 0;
                posVelY = 0;
                posVelX = 0;
                posX = GameEngine.player.posX;
                if (isGrounded(GameEngine.player.state))
                    posY = GameEngine.player.posY;

                setState(14);
            }
            else
                timer -= 1;
            break;

        case 17:
            if (atFrameEnd()) {
                this.flags |= 0x40;
                if (GameEngine.tryEvent(3, 0, 42, 43))
                    GameEngine.playSound(21);
                lastNear = null;
            }
            break;

        default:
            break;
        }

        if (canHit != 0 && intersects(bounds, GameEngine.player.altBounds))
        {
            // Parry chance rises as health drops: health is drawn from [health,550) against
            // [0,550), so at health 550 or more the player is never knocked back.
            if (GameEngine.randomBetween(health, 550) < GameEngine.randomBetween(0, 550)) {
                GameEngine.player.setState(10);
                setState(9);
            }
            else {
                // Damage per hit depends on difficulty, 50/40/30; the index must be 0..2.
                health -= attackCostByLevel[GameEngine.difficulty];
                if (health <= 0) {
                    setState(17);
                    GameEngine.awardScore(14);
                }
                else {
                    GameEngine.player.resetWait();
                    GameEngine.player.setHitTimer(3);
                    setState(10);
                    GameEngine.awardScore(14);
                }
            }
        }

        // Within 96 units vertically and outside states 0, 14 and 15, the player is forced to face
        // this enemy; the early return skips nothing, because this is the last step.
        if (state != 0 && state != 15 && state != 14 && Math.abs(posY - GameEngine.player.posY) < 96) {
            GameEngine.player.handleEvent(32, 0, 0, this);
            GameEngine.hudTimer = 60;
            if (!GameEngine.player.isFacingTo(this))
            {
                GameEngine.player.facingLeft = !GameEngine.player.facingLeft;
                posAccelY = 0;
                posAccelX = 0;
                posVelY = 0;
                posVelX = 0;
                GameEngine.player.tryAction();
                return;
            }
        }
        else {
            GameEngine.hudTimer = 0;
        }
    }

    private void checkCollisions()
    {
        // Releases a camera clamp only when this marker still owns it, that is when the stored
        // clamp equals this marker's edge.
        if (param2 == 10 && bounds[0] == GameEngine.clampLeft)
            GameEngine.clampLeft = 0;
        if (param2 == 11 && bounds[2] == GameEngine.clampRight)
            GameEngine.clampRight = 0;
        if (param2 == 12 && bounds[1] == GameEngine.clampTop)
            GameEngine.clampTop = 0;
        if (param2 == 13 && bounds[3] == GameEngine.clampBottom)
            GameEngine.clampBottom = 0;

        if (!intersects(bounds, GameEngine.viewBounds))
            return;

        // When player mode bit 0x20 is set, the alternate player is the one tested for triggers.
        Actor player1 = GameEngine.player;
        if ((GameEngine.player.mode & 0x20) != 0)
            player1 = GameEngine.altPlayer;

        if (param2 == 1 && !intersects(player1.bounds, altBounds))
            return;

        switch (param2)
        {
        case 0:
        case 2:
            if (intersects(player1.bounds, bounds) && player1.state != 83)
                GameEngine.assignTarget(this);
            else if (GameEngine.target != null && !intersects(player1.bounds, GameEngine.target.bounds))
                GameEngine.clearTarget();
            if (intersects(player1.bounds, bounds) && GameEngine.target != null
                    && GameEngine.entityAt(GameEngine.target.param3) != null && isSafeTarget(GameEngine.entityAt(GameEngine.target.param3)))
            {
                GameEngine.clearTarget();
                GameEngine.despawn(this);
                return;
            }
            break;

        case 1:
            if (GameEngine.target == null && intersects(player1.bounds, altBounds))
                GameEngine.assignTarget(this);

            if (GameEngine.target != null && isSafeTarget(GameEngine.entityAt(GameEngine.target.param3)))
            {
                GameEngine.clearTarget();
                GameEngine.despawn(this);
                return;
            }
            break;

        case 3:
            if (intersects(player1.bounds, bounds))
            {
                // Shifts scroll by the offset of altBounds' far corner from this entity's
                // position, and only on axes where that offset is non-zero.
                if (altBounds[2] - posX != 0)
                    GameEngine.scrollX = GameEngine.cam.posX - (altBounds[2] - posX);
                if (altBounds[3] - posY != 0)
                    GameEngine.scrollY = GameEngine.cam.posY - (altBounds[3] - posY);
                GameEngine.despawn(this);
                return;
            }
            break;

        case 10:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampLeft = bounds[0];
                return;
            }
            break;

        case 11:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampRight = bounds[2];
                return;
            }
            break;

        case 12:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampTop = bounds[1];
                return;
            }
            break;

        case 13:
            if (intersects(bounds, GameEngine.viewBounds))
                GameEngine.clampBottom = bounds[3];
            break;

        default:
            break;
        }
    }

    private boolean isSafeTarget(Enemy enemy)
    {
        // A null target entity counts as safe, so a missing referenced entity despawns the
        // trigger.
        if (enemy == null)
            return true;
        if (enemy.type == 7 && enemy.state == 23)
            return true;
        if (enemy.type == 11 && (enemy.state == 43 || enemy.state == 0))
            return true;
        if (enemy.type == 21 && enemy.subType == 0 && enemy.state == 17)
            return true;
        if (enemy.type == 21 && enemy.subType == 1 && enemy.state == 27)
            return true;
        return false;
    }

    private boolean hasWallAheadLow()
    {
        // Tests the three tiles above the feet in the column ahead; tile ids of 12 or more count
        // as solid.
        int tileX = posX / 24 + (facingLeft ? -1 : 1);

        for (int y = 1; y <= 3; y++)
        {
            if (GameEngine.tileAt(tileX, posY / 24 - y) >= 12)
                return true;
        }
        return false;
    }

    private boolean hasWallBehindLow()
    {
        int tileX = posX / 24 + (facingLeft ? 1 : -1);

        for (int y = 1; y <= 3; y++)
        {
            if (GameEngine.tileAt(tileX, posY / 24 - y) >= 12)
                return true;
        }
        return false;
    }

    private boolean hasWallAheadOfBox()
    {
        if (bounds == null)
            return false;

        // Scans the column just past the leading edge, from the top tile to the bottom tile
        // inclusive.
        int tileX = ((facingLeft) ? bounds[0] : bounds[2]) / 24 + ((facingLeft) ? -1 : 1);

        for (int y = bounds[1] / 24; y <= bounds[3] / 24; y++)
        {
            if (GameEngine.tileAt(tileX, y) >= 12)
                return true;
        }
        return false;
    }

    private boolean isBlockedAhead2()
    {
        int tileX;
        if (GameEngine.tileAt(tileX = posX / 24 + ((facingLeft) ? -1 : 1), posY / 24) >= 12)
            return true;

        return false;
    }

    private boolean isBlockedBehind()
    {
        int tileX;
        if (GameEngine.tileAt(tileX = posX / 24 + ((facingLeft) ? 1 : -1), posY / 24) >= 12)
            return true;

        return false;
    }

    private void checkPlayerTouch()
    {
        switch (state)
        {
        case 3:
            if (intersects(GameEngine.player.bounds, bounds))
                setState(7);
            break;

        case 5:
            if (intersects(GameEngine.player.bounds, bounds)) {
                setState(6);
                return;
            }
            break;

        case 6:
        case 7:
            if (atFrameEnd()) {
                GameEngine.despawn(this);
                return;
            }
            break;

        default:
            break;
        }
    }

    private void updateAirborne()
    {
        if (distance <= 0)
            flags |= 0x10;

        attackChoice = chooseAttack();

        // the tile under the bottom edge decides how much horizontal speed turns into vertical speed
        int tileId;
        // Tiles 14/15 give +half of posVelX upward speed and 16/17 give the negated half; the
        // result is clamped so posVelY is never negative.
        if ((tileId = GameEngine.tileAt(posX, (bounds[3] + 1) / 24)) != 14 && tileId != 15) {
            if (tileId == 17 || tileId == 16)
                posVelY = -posVelX >> 1;
        }
        else
            posVelY = posVelX >> 1;

        if (posVelY < 0)
            posVelY = 0;

        switch (state)
        {
        case 20:
        case 21:
            if (atFrameEnd()) {
                if (state == 21) {
                    setState(20);
                    break;
                }
                setState(21);
            }
            break;

        case 22:
        case 27:
            posVelX = 0;
            wallCounter = 2;
            if (atFrameEnd()) {
                setState(23);
                GameEngine.focus = null;
                globalFlag = true;
                GameEngine.notifyDeath(this);
            }
            return;

        // State 29 configures the child and then falls into 23's handling.
        case 29:
            configureChild(18, facingLeft, posX, posY);
        case 23:
            flags &= ~0x10;
            if (GameEngine.player.state == 110)
                GameEngine.player.launch(0);
            return;

        case 24:
            GameEngine.player.posX = posX;
            // Carries the player at a fixed height offset: 35 units above in state 24 and 67 in
            // state 26.
            GameEngine.player.posY = posY - 35;
            break;

        case 26:
            GameEngine.player.posX = posX;
            GameEngine.player.posY = posY - 67;
            break;

        case 28:
            configureChild(17, facingLeft, posX, posY);
            if (atFrameEnd()) {
                attached = null;
                spawnEffect(1);
                wallCounter = 2;
                setState(29);
            }
            return;

        default:
            break;
        }

        // The player latches on only from the listed player states and only when the player's feet
        // are above this box's vertical midpoint.
        if (state != 22 && state != 26 && attackChoice == 6
            && (GameEngine.player.state == 27 || GameEngine.player.state == 25 || GameEngine.player.state == 51 || GameEngine.player.state == 43)
            && GameEngine.player.bounds[3] < (bounds[1] + bounds[3]) >> 1)
        {
            GameEngine.player.setState(110);
            posVelY = 0;
            posVelX = 0;
            GameEngine.player.posY = bounds[1];
            GameEngine.player.posX = (bounds[0] + bounds[2]) >> 1;
            // Fixed-point copies are position shifted left by 8, e.g. 100 becomes 25600, so later
            // physics starts from the snapped spot.
            GameEngine.player.fixedY = GameEngine.player.posY << 8;
            GameEngine.player.fixedX = GameEngine.player.posX << 8;

            if (state >= 25) {
                setState(26);
                spawnEffect(1);
            }
            else
                setState(24);
        }

        if (handleHit() || tryEvade() ||
            ((GameEngine.player.carrierEntity != null) && (GameEngine.player.carrierEntity.type == 22) &&
            intersects(GameEngine.player.carrierEntity.bounds, bounds)))
        {
            if (state >= 25)
            {
                setState(27);
                return;
            }
            setState(22);
            spawnEffect(1);
            wallCounter = 2;
        }
    }

    private void stopAtWall()
    {
        int tileX, spare1 = 0, spare2 = 0;

        if (GameEngine.tileAt(tileX = posX / 24 + ((facingLeft) ? -1 : 1), posY / 24 - 2) >= 12)
            posVelX = 0;
    }

    public static boolean paused = false;

    private void updateBehavior2()
    {
        boundsChanged = true;

        // Touching an active type-10 entity in state 3 overrides this tick's behaviour.
        for (int i = 0; i < GameEngine.numEntities; i++)
        {
            if (GameEngine.entities[i] == null)
                continue;

            if ((GameEngine.entities[i].type == 10) && (GameEngine.entities[i].state == 3))
            {
                if (intersects(bounds, GameEngine.entities[i].bounds))
                {
                    behavior = GameEngine.player.behavior + 1;
                    return;
                }
            }
        }

        switch (state)
        {
        case 0:
        case 1:
        case 2:
            posVelX = 0;
            if (timer-- < 0) {
                if (rangeMin == rangeMax) {
                    // State groups come in threes; state % 3 keeps the variant, e.g. 4 % 3 = 1
                    // goes to state 1. Equal range ends mean there is no patrol, so the enemy goes
                    // to 15–17.
                    setState(15 + (state % 3));
                }
                else {
                    if ((posX <= rangeMin) || (posX >= rangeMax))
                        facingLeft = !facingLeft;

                    setState(3 + (state % 3));
                }
            }
            break;

        case 3:
        case 4:
        case 5:
            posVelX = (facingLeft) ? -768 : 768;
            if ((facingLeft && (posX <= rangeMin)) ||
                (!facingLeft && (posX >= rangeMax)) ||
                hasWallAheadLow())
            {
                timer = param2;
                if (!facingLeft)
                    timer = param3;
                setState(0 + (state % 3));
            }
            break;

        case 6:
        case 7:
        case 8:
            // Speed is 768 plus the variant offset 0..2, mirrored for left.
            posVelX = 768 + state - 6;
            if (facingLeft)
                posVelX = -posVelX;

            if (--timer == 0) {
                setState(0 + (state % 3));
                posVelX = 0;
            }
            return;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            if (--timer < 0)
                setState(0 + (state % 3));
            return;

        case 15:
        case 16:
        case 17:
            behavior = 98;
            break;

        case 18:
        case 19:
        case 20:
            posVelX = 0;
            if (atFrameEnd() || (GameEngine.player.mode & 0x80) != 0) {
                timer = 30;
                setState(6 + (state % 3));
                facingLeft = posX < GameEngine.player.posX;
            }
            return;

        case 24:
            posVelX = 0;
            paused = intersects(GameEngine.player.bounds, bounds);
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 25:
            paused = intersects(GameEngine.player.bounds, bounds);
            // Below speed 768 a constant ±5 acceleration is applied against facing; at speed 192
            // or less the enemy stops into state 26 for 20 ticks.
            if (Math.abs(posVelX) <= 768)
                posAccelX = (facingLeft) ? 5 : -5;

            if (Math.abs(posVelX) <= 192) {
                setState(26);
                timer = 20;
            }

            if (intersects(GameEngine.player.bounds, bounds)) {
                GameEngine.player.behavior = 98;
                behavior = 99;
            }
            else {
                GameEngine.player.behavior = 101;
            }

            if ((facingLeft && posX <= rangeMin) ||
                (!facingLeft && posX >= rangeMax) ||
                hasWallAheadLow())
                setState(24);
            break;

        case 26:
            posVelX = 0;
            paused = intersects(GameEngine.player.bounds, bounds);
            if (intersects(GameEngine.player.bounds, bounds) && timer <= 0) {
                posVelX = (facingLeft) ? -768 : 768;
                setState(25);
            }

            timer -= 1;
            break;

        default:
            break;
        }

        // paused is static, so its value is shared across all instances and keeps the last
        // writer's value.
        if (!paused)
            stopAtWall();
        else {
            GameEngine.player.handleEvent(31, 0, 0, null);
        }
    }

    protected final void checkPlayerOverlap()
    {
        switch (state)
        {
        case 3:
            if (stunned)
            {
                timer -= 1;
                if (timer <= 0)
                {
                    endStun();
                    flags |= 0x20;
                    GameEngine.despawn(this);
                    return;
                }
            }
            else if (intersects(GameEngine.player.bounds, bounds))
            {
                startStun(param3);
                // Guarantees at least one stun tick; the timer is derived as param2/66, e.g. 660
                // gives 10.
                if (stunTimer <= 0)
                    stunTimer = 1;
                timer = param2 / 66;
            }
            break;

        case 4:
            if (GameEngine.player.state != 58 && scores[1] > 0 && intersects(GameEngine.player.bounds, bounds)) {
                // The spawn table holds 4 ints per entry; fields 2 and 3 pass the event ids.
                if (GameEngine.tryEvent(3, 1, GameEngine.spawnTable[GameEngine.spawnIndex * 4 + 2], GameEngine.spawnTable[GameEngine.spawnIndex * 4 + 3])) {
                    GameEngine.playSound(21);
                }
                else {
                    GameEngine.playSound(15);
                }
                return;
            }
            break;

        case 8:
            if (intersects(GameEngine.player.bounds, bounds) && (onFloor || grabbed != null || GameEngine.player.state == 65)) {
                GameEngine.player.facingLeft = facingLeft;
                if (facingLeft) {
                    GameEngine.player.flags |= 1;
                }
                else {
                    GameEngine.player.flags &= ~1;
                }

                GameEngine.activate(GameEngine.lookupEntry(animFrameId));
                GameEngine.despawn(this);
                return;
            }
            break;

        case 10:
            GameEngine.playSound(12);
            return;

        default:
            break;
        }
    }

    private void checkPlayerContact()
    {
        if (state == 4) {
            updateBounds();
            if (intersects(bounds, GameEngine.player.bounds))
                GameEngine.player.handleEvent(4, 0, 0, this);
        }
        if (atFrameEnd())
            GameEngine.despawn(this);
    }

    private void updateByType()
    {
        updateBounds();
        switch (type)
        {
        case 11:
            updateState2();
            return;

        case 17:
            updateFollowState();
            return;

        case 23:
            updateSpecialState();
            return;

        case 32:
            updateState5();
            break;

        default:
            break;
        }
    }

    private static boolean isFacingOpposite(Enemy first, Enemy second)
    {
        if ((first.facingLeft != second.facingLeft) && (first.posX > second.posX == first.facingLeft))
            return true;
        return false;
    }

    private void faceTowardPlayer()
    {
        facingLeft = GameEngine.player.posX < posX;
    }

    private boolean tickStun()
    {
        if (subType == -3)
        {
            if (isOnScreen())
                subType = -2;
            return true;
        }

        if (health > 0)
            posVelY = GameEngine.gravity;

        behavior = GameEngine.player.behavior;
        // Post-decrement: param2 equal to N freezes the entity for N ticks and sets flag 0x80 on
        // it and its next entity.
        if (param2-- > 0)
        {
            posVelY = GameEngine.gravity;
            flags |= 0x80;
            if (nextEntity != null)
                nextEntity.flags |= 0x80;
            return true;
        }

        flags &= ~0x80;
        if (nextEntity != null)
            nextEntity.flags &= ~0x80;
        return false;
    }

    private void update()
    {
        if (!chasing || isOnScreen())
        {
            if (tickStun())
                return;

            switch (state)
            {
            case 0:
                if (chasing)
                {
                    posVelX = 0;
                    posVelY += 2048;
                }
                else if (rangeMax >= 0)
                {
                    if (Math.abs(posY - (GameEngine.floorY + rangeMax)) > 10)
                    {
                        if (posY < GameEngine.floorY + rangeMax)
                        {
                            posVelY += 2048;
                        }
                        else if (posY > GameEngine.floorY + rangeMax)
                        {
                            posVelY -= 2048;
                        }

                        // Guards against division by zero when the sine of angle rangeMin is 0.
                        if (GameEngine.sinScaled(rangeMin) != 0)
                            posVelX = (GameEngine.gravity - posVelY) * GameEngine.cosScaled(rangeMin) / GameEngine.sinScaled(rangeMin);
                    }
                    else
                    {
                        posVelX = 0;
                        // rangeMax = -1 marks the floor offset as reached and switches the entity
                        // to player tracking.
                        rangeMax = -1;
                    }
                }
                else if ((bounds[1] + bounds[3]) >> 1 < GameEngine.player.bounds[1])
                {
                    posVelY += 2048;
                }
                else if ((bounds[1] + bounds[3]) >> 1 > GameEngine.player.bounds[3])
                {
                    posVelY -= 2048;
                }
                else
                    setState(3);
                break;

            case 1:
                if (atFrameEnd())
                {
                    timer = 10;
                    setState(3);
                }
                break;

            case 2:
                if (checkTargetsNearby())
                    return;
                break;

            case 3:
                if (timer-- > 0) {
                    facingLeft = posX >= GameEngine.player.posX;
                    if (isBlockedForward())
                        posVelX = 0;
                    else
                        posVelX = ((posX < GameEngine.player.posX) ? -256 : 256);
                }
                else
                {
                    facingLeft = posX < GameEngine.player.posX;

                    if (bounds[2] < GameEngine.player.bounds[0])
                        posVelX = 256;
                    else if (bounds[0] > GameEngine.player.bounds[2])
                        posVelX = -256;

                    if (bounds[1] < GameEngine.player.bounds[1])
                        posVelY += 2048;
                    else if (bounds[3] > GameEngine.player.bounds[3])
                        posVelY -= 2048;

                    if ((Math.abs(posX - GameEngine.player.posX) < 60) && (Math.abs(posY - GameEngine.player.posY) < 100))
                        setState(4);
                }
                break;

            case 4:
                posVelX = 0;
                if (frame > 5)
                    posVelX = (posX - GameEngine.player.posX < 0) ? 768 : -768;

                facingLeft = posX >= GameEngine.player.posX;
                if (altBounds[0] != altBounds[2])
                {
                    if (intersects(GameEngine.player.bounds, altBounds))
                        GameEngine.player.handleEvent(38, 0, 0, this);
                }

                if (atFrameEnd()) {
                    chasing = true;
                    setState(0);
                }
                break;

            default:
                break;
            }

            if (health > 0 && !checkPlayerHit())
            {
                // With no live hit, the entity goes to state 1 on a collision; with zero health or
                // a hit, it goes to state 2.
                if (resolvePlayerCollision_check())
                    setState(1);
            }
            else
                setState(2);
            resolvePlayerCollision();
            syncTo(true);
        }
        else
            GameEngine.despawn(this);
    }

    /**
     * The tables are indexed by difficulty 0..2.
     */
    public static final int[] rewardScores = { 300, 400, 500 };
    public static final int[] attackRanges = { 0x64, 0x8C, 0xC8 };
    public static final int[] attackCostByLevel = { 50, 40, 30 };
    public static final int[] attackCooldowns = { 80, 60, 40 };
    public static final int[] attackDelays = { 20, 30, 30 };

    public static boolean debugMode = false;

    private boolean chasing = false;

    public static Enemy current;
}
