import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * fixedX and fixedY hold the position in 1/256 pixels; the constructor derives them from posX
     * and posY, and updateSwing writes them first and then derives posX and posY with >> 8.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Bits seen in this class: bit 0 from the record sets facingLeft, 0x40 freezes the animation
     * in advanceAnim and is cleared by setState, 0x80 on the cursor is tested by updateAim, and
     * 0x100 is set on an entity while linkTo has another riding it.
     */
    public int flags;
    /**
     * -1 means no previous state; setState records the old state here on each real change, except
     * when leaving 43.
     */
    public int prevState = -1;
    /**
     * A follow-up queued by matchCombo; -1 means none, and checkCombos queues nothing more until
     * the combo state handler applies it and resets it.
     */
    public int pendingState = -1;
    public int state = -1;
    /**
     * frame and tick index the current animation; advanceAnim steps them and setState resets both
     * to 0 on a real change.
     */
    public int frame;
    /**
     * A negative tick makes paint and updateBounds use the still image of the state, or of the
     * frame, instead of the animation.
     */
    public int tick;
    public int totalTicks;
    /**
     * World-space boxes laid out as [left, top, right, bottom]: bounds from sprite layer 0,
     * altBounds from layer 1 and sensorBounds from layer -1, which isOnScreen tests against the
     * view.
     */
    public int[] bounds;
    public int[] altBounds;
    public int[] sensorBounds;
    /**
     * Set by setState and cleared when updateBounds actually recomputes; handleEvent refreshes the
     * boxes at its end while this is set.
     */
    public boolean boundsDirty;
    public Drawable sprite;
    /**
     * The child this entity owns (marker, hook marker or projectile helper), made by spawnChild
     * and dropped by releaseLink or by assigning null.
     */
    public Enemy attached;
    /**
     * The entity this one rides or is tied to; linkTo keeps the 0x100 bit on it in step with this
     * reference.
     */
    public Enemy carrier;
    /**
     * A companion built from the same record as behaviour 24; clearRefs follows this chain down
     * and clears each link.
     */
    public Enemy nextEntity;
    /**
     * Velocities and accelerations are in 1/256 pixel per frame: rideCarrier adds velX >> 8 to
     * posX, so 2560 means 10 pixels.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int spareCounter = 0;
    public int spareValue = 0;
    public boolean spareFlag = false;
    public int spareIndex;
    /**
     * Holds the sprite of the entity that last drew through drawSprite.
     */
    public static Drawable lastSprite = new Drawable();
    public int spriteId;
    /**
     * Scroll offsets stored by paint when it moves the camera; drawSprite subtracts them from the
     * sprite position.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Written by isOnScreen as whole screen spans from the view centre, and compared against
     * range.
     */
    public int distance = 10;
    /**
     * Entities further than range spans from the view are skipped by isOnScreen before any box
     * work; behaviours 3 and 4 use 2.
     */
    public int range = 1;
    public boolean facingLeft;
    public int id;
    /**
     * Behaviour id from the record, possibly remapped in the constructor; most logic branches on
     * this together with state.
     */
    public int behavior;
    public int subtype;
    /**
     * Numeric class set per behaviour in the constructor; attachMarker gives its child one less
     * than this value and the item-2 marker gets one more than the target's.
     */
    public int type;
    /**
     * Hero mode: 0 to 2 as a level, plus bits 4 and 8 set by events 32 and 31 and bits 0x10 and
     * 0x80, which suspend updateLogic.
     */
    public int mode;
    public int reservedMode;
    /**
     * Holds a per-behaviour value: 3 for the hero, a difficulty-indexed table value for behaviours
     * 11, 17, 23 and 32, and fixed values such as 100, 400 or 550 for others.
     */
    public int speedLimit;
    public boolean flag = false;
    /**
     * Countdown used by the hero's hanging state 70 (started at 40) and the tile-3 hold state 148
     * (started at 18).
     */
    public int timer;
    public int reservedTimer;
    /**
     * rangeMin and rangeMax hold per-behaviour limits from the record; for a carrier, rangeMin bit
     * 0 sets the exit facing in state 5 and rangeMax 1 marks a special carrier.
     */
    public int rangeMin;
    public int rangeMax;
    /**
     * param1 to param6 hold per-behaviour values from the record; for the hero, param2 is the
     * wall-grab arm flag, set in the updateLogic tail and cleared by tryAction and by the grab
     * itself.
     */
    public int param1;
    public int param2;
    public int param3;
    public int param4;
    public int param5;
    public int param6;

    /**
     * An invulnerable hero never takes a hit in tryTakeHit, and together with freeMove it switches
     * updateLogic to free movement.
     */
    public static boolean invulnerable;
    /**
     * stunned and stunTimer are written only by startStun, endStun and resetAll; setState ends the
     * stun when the hero is in state 17.
     */
    public static boolean stunned;
    public static int stunTimer;
    public static boolean globalFlag = false;
    /**
     * Shared scratch rectangle for overlapsRect, so its contents are valid only until the next
     * call.
     */
    public static int[] tempRect = new int[4];
    /**
     * scores[1] holds the hero's health. The array exists only after a behaviour-0 or behaviour-25
     * record is constructed, and resetAll sets it back to null.
     */
    public static int[] scores;
    /**
     * When grabbed is non-null, several checks treat the hero as supported even without floor
     * under it (the !onFloor && grabbed == null tests).
     */
    public static Enemy grabbed;
    /**
     * Set by the grab events 38 and 40 and cleared when another hit lands or resetAll runs.
     */
    public static Enemy grabber;
    /**
     * Output slot of createChild; spawnChild moves it into attached and clears it, while state 2
     * passes it to GameEngine.addActor.
     */
    public static Enemy spawned;
    /**
     * The last entity picked by findTargets or scanLine; several hero states clear it.
     */
    public static Enemy lastNear;

    protected Enemy carried = null;
    protected int ropeLength = 1;
    /**
     * For behaviour 13, sizes the sensor box in updateBounds; the constructor reads it from
     * data[7].
     */
    protected int ropeSegments = 10;
    /**
     * Pendulum speed and angle in 1/256 of the angle unit that sinOf receives; updateSwing
     * integrates them and render picks the swing pose from the angle.
     */
    protected int swingVel = 0;
    protected int swingAngle = 0;
    public static Graphics graphics;
    /**
     * setWaitTimer writes only while this is non-negative, so a negative value stays until
     * resetWait runs at an animation loop.
     */
    public int waitTimer = 0;
    public static boolean paused = false;
    /**
     * Counts down once per updateLogic call; tryTakeHit charges a hit only at 0 and then sets it
     * to 3.
     */
    public static int hitCooldown;

    protected static int fallStartY;
    /**
     * Counts consecutive frames in which the hero's fall speed was capped at 5120.
     */
    protected static int stuckCount;
    /**
     * Frames spent running; more than 2 allows the wall checks of states 14 and 15, and 8 or more
     * lets tryAction stop in state 13.
     */
    protected static int runTime;
    /**
     * Per-frame permissions: cleared before the state switch in updateLogic, set by states or by
     * tryAction, and acted on by the code after the switch.
     */
    protected static boolean checkLedge;
    protected static boolean allowJump;
    protected static boolean hopLeft;
    protected static boolean hopRight;
    protected static boolean allowAction;
    protected static boolean allowClimb;
    protected static boolean allowDrop;
    protected static boolean inJump;
    protected static boolean checkWater;

    public static final int[] maxAmmo = {15, 10, 5};
    public static final int[] maxThrowCount = {15, 10, 5};
    /**
     * 0 means no item; the code tests values 1, 2, 4 and 8, and useItem accepts a value other than
     * 0 only when abilityMask contains it.
     */
    public static int selectedItem;
    /**
     * Shots left for item 1; updateAim spends one per shot and drops the item when it reaches 0.
     */
    public static int ammo;
    public static int throwCount;
    /**
     * Item bits accepted by useItem; bits 0x10 and 0x20 also unlock the second and third combo
     * chains.
     */
    public static int abilityMask;
    protected static int wallCounter = 0;
    /**
     * Bit 1 enables the double-tap dash state 15 in tryAction.
     */
    public static int itemMask;
    /**
     * Catch meter: updateCatch adds 8 per call with the key pressed and takes 1 per call without,
     * and succeeds at 40.
     */
    public static int mashMeter;
    /**
     * Vertical offset added to the camera target while the hero is in states 45 to 50.
     */
    static int cameraShiftY = 68;
    /**
     * drawSprite draws a 28 by 28 box centred on the entity; spriteOffset is passed to the engine
     * as is.
     */
    static int spriteH = 28;
    static int spriteW = 28;
    static int spriteOffset = 11;

    static final int[] hurtDamage = {5, 8, 10};

    // combo chains: states followed by the key masks that advance them
    static final int[] fireCombo = {77, 78, 79, 65568, 65568};
    /**
     * checkCombos tries upCombo only with abilityMask bit 0x10 and downCombo only with bit 0x20.
     */
    static final int[] upCombo = {77, 163, 164, 16388, 16388};
    static final int[] downCombo = {77, 166, 167, 33024, 33024};

    // collision scratch state refreshed by measureFloor / snapToFloor
    public static int centerX;
    public static int centerY;
    /**
     * Tile ids from the last measureFloor or snapToFloor. The code treats ids of 10 or more at the
     * feet as floor, 12 or more as solid for landing and ceilings, 18 or more beside the body as
     * walls, and 12 to 17 and 24 to 27 as sloped surfaces.
     */
    public static int tileHead;
    public static int tileBelowHead;
    public static int tileAboveFeet;
    public static int tileFeet;
    public static int tileBelowFeet;
    public static int tileLeftA;
    public static int tileRightA;
    public static int tileLeftWall;
    public static int tileRightWall;
    /**
     * Height in rows of the wall snapToFloor found on each side, counted from the box bottom; 1 to
     * 3 chooses the step states 159 to 161.
     */
    public static int stepLeft;
    public static int stepRight;
    /**
     * onFloor is set by measureFloor when the feet tile is floor other than 18; the hit flags are
     * set by snapToFloor or resolveStuck.
     */
    public static boolean onFloor;
    public static boolean hitCeiling;
    public static boolean hitLeft;
    public static boolean hitRight;
    /**
     * Set by snapToFloor and cleared by measureFloor on slopes or deep floor; only while it stays
     * set does snapToFloor push the body out of a side wall.
     */
    public static boolean snapped;
    /**
     * True while the body has vertical speed or stands on a slope, unless it is wedged;
     * snapToFloor lifts the body out of the floor only then.
     */
    public static boolean inAir;

    // maps behaviour id to sprite asset id (-1 = no default art)
    public static final int[] spriteAssets = {
        0, 1, 2, 3, 4,
        2, 5, 6, 7, 8,
        9, 10, 11, 12, 13,
        14, 15, 10, 16, 17,
        21, 22, 23, 10, 24,
        25, 26, 27, 28, 29,
        26, 26, 22, 6, 31,
        32, 20, -1, -1, -1
    };

    /**
     * At 0 the hero takes a hit on each tickReady tick; above 0 it drains as updateLogic
     * describes.
     */
    public static int hazardMeter;
    public static boolean freeMove = false;
    /**
     * 0 while the hook flies out, 1 while it returns; during a swing updateSwing reuses it as the
     * sign of the angle.
     */
    public static int hookStage;
    /**
     * Hook position in fixed point; 0, 0 means no hook is out, so updateGrapple restarts from the
     * origin.
     */
    public static int hookX;
    public static int hookY;
    /**
     * targetX and targetY keep the start of the last scanLine, and scanX and scanY its current
     * point, all in fixed point.
     */
    public static int targetX;
    public static int targetY;
    public static int scanX;
    public static int scanY;
    /**
     * Current hook or shot target; findTargets and scanLine set it, and updateLogic and updateAim
     * clear it before each search.
     */
    public static Enemy target = null;
    /**
     * Shared candidate list of 32 slots, rebuilt by findTargets and scanLine and read up to the
     * first null.
     */
    static Enemy[] nearList = new Enemy[32];
    /**
     * Aim angle kept from 30 to 150; the aim frame is (angle - 20) / 20, so 30 gives 0, 90 gives 3
     * and 150 gives 6.
     */
    public static int aimAngle = 90;

    /**
     * Drops the boxes and child references here and, recursively, on every entity of the
     * nextEntity chain; a later updateBounds on this entity creates new boxes because bounds is
     * null.
     */
    final void clearRefs() {
        bounds = null;
        altBounds = null;
        sensorBounds = null;
        attached = null;

        if (nextEntity != null) {
            nextEntity.clearRefs();
        }

        nextEntity = null;
    }

    /**
     * Moves the ride link: the old carrier loses its 0x100 bit before the new one gains it, so
     * passing null only detaches.
     */
    final void linkTo(Enemy other) {
        if (carrier != null) {
            carrier.flags &= ~0x100;
            carrier = null;
        }

        if (other != null) {
            carrier = other;
            other.flags |= 0x100;
        }
    }

    /**
     * Applies a state change. For the hero (behaviour 0) it first ends a stun, records the fall
     * start, corrects the hanging drop and enforces the state-5 lock; in mode 8 it plays sound 0
     * for the listed behaviour and state pairs. Only a real change resets frame, tick and
     * totalTicks, clears the 0x40 freeze bit and marks the boxes dirty, so re-setting the current
     * state leaves the animation running.
     */
    final void setState(int newState) {
        if (behavior == 0) {
            // Any call while the hero is in state 17 and stunned ends the stun, even one that sets
            // 17 again.
            if (state == 17 && stunned) {
                endStun();
            }

            if (newState == 51 || newState == 44 || newState == 25) {
                // Records where a fall or a jump began; event 21 charges score from this height.
                fallStartY = posY;
            }

            // Going from the hanging state 70 straight into the fall 51 moves the hero down by the
            // current box height, measured from bounds before the change.
            if (newState == 51 && state == 70) {
                posY += bounds[3] - bounds[1];
            }

            // In state 5 only 6 or 146 are accepted; any other request returns here, before the
            // sound check and the reset, so the hero stays in 5.
            if (state == 5 && newState != 6 && newState != 146) {
                return;
            }
        }

        // For the last three pairs the sound plays only on entry, because requests for the current
        // state are excluded; the other pairs play it on every call.
        if ((GameEngine.mode == 8)
                && ((behavior == 11 && (newState == 0 || newState == 43))
                        || (behavior == 17 && newState == 61)
                        || (behavior == 23 && newState == 80)
                        || (behavior == 32 && newState == 44)
                        || (behavior == 26 && newState == 2 && state != 2)
                        || (behavior == 30 && newState == 7 && state != 7)
                        || (behavior == 31 && newState == 18 && state != 18))) {
            GameEngine.playSfx(0);
        }

        if (newState != state) {
            // Leaving state 43 keeps the older prevState: after 51, 43, 0 in that order, prevState
            // still reads 51.
            if (state != 43) {
                prevState = state;
            }

            state = newState;
            frame = 0;
            tick = 0;
            totalTicks = 0;
            // Clearing 0x40 lifts the animation freeze that advanceAnim honours and that many hero
            // states set on their last frame.
            flags &= ~0x40;
            boundsDirty = true;
        }
    }

    /**
     * True on the last tick of the last frame of the current state; a frame with duration 0 counts
     * as ended on any tick. With 4 frames of 3 ticks it is true only at frame 3, tick 2. sprite is
     * read without a null check.
     */
    final boolean atFrameEnd() {
        if (frame != sprite.frameCount(state) - 1) {
            return false;
        }
        int dur;

        if ((dur = sprite.frameTicks(state, frame)) != 0 && tick != dur - 1) {
            return false;
        }

        return true;
    }

    /**
     * Draws the mapped asset centred on the entity: with the 28-pixel box the corner is posX - 14
     * - cameraOffsetX and posY - 14 - cameraOffsetY. Ids -999 and 1066 draw nothing and leave
     * lastSprite unchanged.
     */
    public final void drawSprite(int animId) {
        spriteId = spriteIdFor(animId);

        if (spriteId != (-999) && spriteId != 1066) {
            GameEngine.drawSprite(posX - spriteW / 2 - cameraOffsetX, posY - spriteH / 2 - cameraOffsetY,
                    spriteW, spriteH, spriteOffset, spriteId);
            lastSprite = sprite;
        }
    }

    /**
     * Fixed table from animation id to asset id; several ids share one asset, e.g. 1, 7, 21 and 31
     * all give 1102, and any id not listed gives -999, which drawSprite skips.
     */
    public final int spriteIdFor(int animId) {
        switch (animId) {
            case 0:
                return 1;
            case 1:
            case 7:
            case 21:
            case 31:
                return 1102;
            case 2:
                return 1103;
            case 3:
            case 10:
            case 16:
                return 1104;
            case 4:
            case 8:
            case 17:
            case 30:
            case 32:
                return 1105;
            case 5:
            case 9:
            case 18:
                return 1106;
            case 6:
            case 13:
                return 1108;
            case 11:
                return 1066;
            case 23:
                return 1197;
            case 37:
                return 1198;
            default:
                return -999;
        }
    }

    /**
     * Draws the entity at the given scroll offsets; for behaviours 0 and 25 in modes 8, 21 and 28
     * it moves the engine camera first, and behaviour 14 also draws its mapped asset for its
     * state.
     */
    final void paint(int offX, int offY) {
        if (behavior == 14) {
            drawSprite(state);
        }

        if ((GameEngine.mode == 8 || GameEngine.mode == 21 || GameEngine.mode == 28)
                && (behavior == 0 || behavior == 25)
                && posX != 0 && posY != 0
                && (offX != 0 || offY != 0)) {

            // States 45 to 50 put the camera target at the entity less the offsets plus
            // cameraShiftY; every other state parks it at 320, 180. The offsets are stored so
            // drawSprite subtracts the same values.
            if (state >= 45 && state <= 50) {
                GameEngine.setCamera(posX - offX, posY - offY + cameraShiftY);
            } else {
                GameEngine.setCamera(320, 180);
            }

            Actor.cameraOffsetX = offX;
            Actor.cameraOffsetY = offY;
        }

        if (sprite == null) {
            return;
        }

        // The sign of tick selects the path: tick 0 or more draws the animated frame of state, a
        // negative tick with state 0 or more draws the state's still image, and with both negative
        // a frame of 0 or more is drawn alone; with all three negative nothing is drawn.
        // updateBounds makes the same choice.
        if (tick >= 0) {
            sprite.draw(Actor.graphics, state, frame, posX, posY, flags, offX, offY);
        } else if (state >= 0) {
            sprite.drawState(Actor.graphics, state, posX, posY, flags);
        } else if (frame >= 0) {
            sprite.drawFrame(Actor.graphics, frame, posX, posY, flags, offX, offY);
        }
    }

    /**
     * Advances one tick unless 0x40 is set, there is no sprite or tick is negative. With duration
     * 3 the first two calls only count and the third resets tick to 0 and moves to the next frame;
     * a duration of 0 holds the frame. Passing the last frame wraps to 0 and clears waitTimer;
     * totalTicks is reset only by setState.
     */
    final void advanceAnim() {
        int dur;
        if ((flags & 0x40) == 0 && sprite != null && tick >= 0) {
            if ((dur = sprite.frameTicks(state, frame)) == 0) {
                return;
            }
            tick++;
            totalTicks++;
            if (dur > tick) {
                return;
            }
            tick = 0;
            frame++;
            if (frame >= sprite.frameCount(state)) {
                frame = 0;
                resetWait();
            }
        }
    }

    /**
     * Recomputes the three world boxes from the sprite and returns bounds. Behaviours 37 and 5,
     * behaviour 10 unless kindTable reads 3 and state is not 21, and behaviour 14 outside
     * kindTable 3 keep their constructor boxes and leave boundsDirty set.
     */
    public final int[] updateBounds() {
        if ((behavior == 37)
                || ((behavior == 10) && (!((GameEngine.kindTable[GameEngine.currentIndex] == 3) && (state != 21))))
                || (behavior == 5)) {
            return bounds;
        } else if (behavior == 14 && GameEngine.kindTable[GameEngine.currentIndex] != 3) {
            return bounds;
        }

        boundsDirty = false;

        // All three boxes are created together, so code that finds bounds non-null may use
        // altBounds and sensorBounds as well.
        if (bounds == null) {
            bounds = new int[4];
            altBounds = new int[4];
            sensorBounds = new int[4];
        }

        // With no sprite the arrays are not refilled; a freshly created box stays at zero and the
        // translation below makes it a point at posX, posY.
        if (sprite != null) {
            if (tick >= 0) {
                sprite.fillBounds(bounds, state, frame, 0, flags, 0, 0);
            } else if (state >= 0) {
                sprite.fillSprite(bounds, state, flags);
            } else if (frame >= 0) {
                sprite.fillFrame(bounds, frame, 0, flags, 0, 0);
            }

            // Layer 1 fills altBounds, which updateGrapple and updateAim use as their origin and
            // pushAside uses for behaviour 12 in state 3 and 22 in state 20.
            if (tick >= 0) {
                sprite.fillBounds(altBounds, state, frame, 1, flags, 0, 0);
            } else {
                sprite.fillFrame(altBounds, state, 1, flags, 0, 0);
            }

            // Behaviour 13 gets a sensor box of 12·ropeSegments each side and 12·ropeSegments downward.
            if (behavior == 13) {
                sensorBounds[0] = -ropeSegments * 12;
                sensorBounds[1] = 0;
                sensorBounds[2] = ropeSegments * 12;
                sensorBounds[3] = ropeSegments * 12;
            } else if (tick >= 0) {
                sprite.fillBounds(sensorBounds, state, frame, -1, flags, 0, 0);
            } else {
                sprite.fillFrame(sensorBounds, state, -1, flags, 0, 0);
            }
        }

        // The sprite writes offsets from the entity; adding the position to both corners gives
        // world coordinates, e.g. offsets -10, -40, 10, 0 at (100, 200) become 90, 160, 110, 200.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;

        altBounds[0] += posX;
        altBounds[1] += posY;
        altBounds[2] += posX;
        altBounds[3] += posY;

        sensorBounds[0] += posX;
        sensorBounds[1] += posY;
        sensorBounds[2] += posX;
        sensorBounds[3] += posY;

        return bounds;
    }

    /**
     * Inclusive overlap test: [0,0,10,10] and [10,5,20,15] share the edge x = 10 and count as
     * touching. A box collapsed to a single point never intersects anything, and any exception,
     * such as a null or short array, gives false.
     */
    static final boolean intersects(int[] boxA, int[] boxB) {
        try {
            if (boxA[0] > boxB[2]) {
                return false;
            }
            if (boxA[2] < boxB[0]) {
                return false;
            }
            if (boxA[1] > boxB[3]) {
                return false;
            }
            if (boxA[3] < boxB[1]) {
                return false;
            }
            if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
                return false;
            }
            if (boxB[0] == boxB[2] && boxB[1] == boxB[3]) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests whether the supplied point is contained by or touching the supplied rectangle
     */
    static final boolean containsPoint(int px, int py, int[] box) {
        if (px < box[0]) {
            return false;
        }
        if (px > box[2]) {
            return false;
        }
        if (py < box[1]) {
            return false;
        }
        if (py > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Checks the distance class against the update range, then refreshes the bounds and intersects
     * them with the view or hero box
     */
    public final boolean isOnScreen() {
        // Distances are measured from the point cameraX + 324, cameraY + 180.
        int dx = posX - (GameEngine.cameraX + 324);
        int dy = posY - (GameEngine.cameraY + 180);

        if (GameEngine.kindTable[GameEngine.currentIndex] == 3
                && behavior == 12
                && state <= 13 && state >= -10) {
            // Behaviour 12 in states -10 to 13 under kindTable 3 has its vertical offset lowered
            // by 60 pixels before the magnitude is taken.
            dy -= 60;
        }

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Integer division counts whole spans: dx 700 and dy 100 give 700 / 324 + 100 / 180 = 2 +
        // 0 = 2, so an entity with range 1 is skipped without touching its boxes, while range 2
        // goes on to the box test.
        distance = dx / 324 + dy / 180;

        if (distance <= range) {
            updateBounds();

            // Behaviour 14 tests its main box against the view under kindTable 3 and against the
            // hero's box otherwise, and counts as visible with no box; every other behaviour tests
            // sensorBounds against the view.
            if (behavior == 14) {
                if (bounds == null) {
                    return true;
                }

                if (GameEngine.kindTable[GameEngine.currentIndex] == 3) {
                    return intersects(GameEngine.viewBounds, bounds);
                }
                return intersects(GameEngine.player.bounds, bounds);
            }

            return intersects(GameEngine.viewBounds, sensorBounds);
        }

        return false;
    }

    /**
     * Writes a tile id into each cell the box covers by at least half a tile: both edges move in
     * 12 pixels before dividing by 24, so x 0 to 48 marks columns 0 and 1 and x 0 to 30 only
     * column 0. It writes 0 when clearing, 2 for behaviour 3 in state 30 (the id onTrap tests) and
     * 20 otherwise, which wallAhead counts as a wall.
     */
    protected final void markTiles(int[] box, boolean clear) {
        int left = (box[0] + 12) / 24;
        int right = (box[2] - 12) / 24;
        int top = (box[1] + 12) / 24;
        int bottom = (box[3] - 12) / 24;

        for (int tx = left; tx <= right; tx++) {
            for (int ty = top; ty <= bottom; ty++) {
                if (clear) {
                    GameEngine.setTile(tx, ty, 0);
                } else if (behavior == 3 && state == 30) {
                    GameEngine.setTile(tx, ty, 2);
                } else {
                    GameEngine.setTile(tx, ty, 20);
                }
            }
        }
    }

    /**
     * A negative waitTimer blocks this setter; only resetWait, run when an animation loops, brings
     * it back to 0.
     */
    public final void setWaitTimer(int value) {
        if (this.waitTimer >= 0) {
            this.waitTimer = value;
        }
    }

    public final void resetWait() {
        waitTimer = 0;
    }

    /**
     * Sets the shared stun flag and duration and a 35-tick effectTimer; endStun clears the flag
     * and the timer.
     */
    protected static final void startStun(int duration) {
        stunned = true;
        stunTimer = duration;
        GameEngine.effectTimer = 35;
    }

    protected static final void endStun() {
        stunned = false;
        GameEngine.effectTimer = 0;
    }

    /**
     * Hero states counted as airborne; handleEvent uses this list to turn a hit (event 4) into
     * event 18, a fall without knockback.
     */
    protected static final boolean isAirborneState(int stateId) {
        switch (stateId) {
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 25:
            case 26:
            case 27:
            case 30:
            case 43:
            case 44:
            case 51:
            case 123:
            case 124:
                return true;
            default:
                return false;
        }
    }

    /**
     * Selects item itemType and returns whether it was taken. 0 always passes; other values need
     * their abilityMask bit. Items 1 and 8 enter aiming (state 108, or 49 from 46 or 49) with
     * aimAngle 90; item 1 with no ammo falls back to item 0 and returns false. Other items are
     * refused in 46 and 49, where selectedItem returns to 0.
     */
    public final boolean useItem(int itemType) {
        if (itemType != 0 && (abilityMask & itemType) == 0) {
            return false;
        }

        selectedItem = itemType;

        // On every call that passes the ability check, a target showing a behaviour-16 marker in
        // state 2 or 8 loses it.
        if (target != null
                && target.attached != null
                && target.attached.behavior == 16
                && (target.attached.state == 2 || target.attached.state == 8)) {
            target.releaseLink();
        }

        if (itemType != 1 && itemType != 8) {
            if (itemType != 0 && (state == 46 || state == 49)) {
                selectedItem = 0;

                if (target != null
                        && target.attached != null
                        && target.attached.behavior == 16
                        && target.attached.state == 2) {
                    target.releaseLink();
                }

                return false;
            }
        } else {
            if (ammo <= 0 && itemType != 8) {
                // useItem(0) stops here: item 0 skips the ability check and this branch and
                // returns true.
                useItem(0);

                if (target != null
                        && target.attached != null
                        && target.attached.behavior == 16
                        && target.attached.state == 2) {
                    target.releaseLink();
                }

                return false;
            }

            if (state != 46 && state != 49) {
                setState(108);
            } else {
                setState(49);
            }

            // Input is consumed so the press does not also fire. The frame comes from the level
            // aim: (90 - 30 + 10) / 20 = 3. Boxes are refreshed first because updateAim scans from
            // the altBounds centre.
            GameEngine.consumeInput();
            aimAngle = 90;
            frame = (aimAngle - 30 + 10) / 20;
            updateBounds();
            updateAim();
        }
        return true;
    }

    /**
     * Creates a marker child (behaviour 8, asset 7, type one less than this) only when none is
     * attached, then moves whatever child is attached to the given point and facing on every call.
     */
    protected final void attachMarker(int markerState, boolean markerFacing, int x, int y) {
        if (attached == null) {
            spawnChild(8, 7, markerState, type - 1);
        }

        attached.facingLeft = markerFacing;
        attached.posX = x;
        attached.posY = y;
    }

    /**
     * Only in states 0 to 5: a probe at the point is tested against two rectangles around this
     * entity's centre, 0 to 140 pixels ahead and 80 behind to 80 ahead, both 32 pixels up and
     * down. A hit moves to 18 + state % 3: states 0 and 3 give 18, 1 and 4 give 19, 2 and 5 give
     * 20.
     */
    protected final void reactToPoint(int x, int y) {
        if (state == 0 || state == 3 || state == 1 || state == 4 || state == 2 || state == 5) {
            Enemy probe = new Enemy();
            probe.posX = x;
            probe.posY = y;
            probe.updateBounds();

            if (overlapsRect(probe, 0, -32, 140, 32) || overlapsRect(probe, -80, -32, 80, 32)) {
                setState(18 + state % 3);
            }
        }
    }

    /**
     * Mirrors the rectangle when facing left, places it around this entity's center and tests
     * whether the other entity's center lies inside it
     */
    protected final boolean overlapsRect(Enemy other, int x1, int y1, int x2, int y2) {
        int ocx = (other.bounds[0] + other.bounds[2]) >> 1;
        int ocy = (other.bounds[1] + other.bounds[3]) >> 1;
        int cx = (bounds[0] + bounds[2]) >> 1;
        int cy = (bounds[1] + bounds[3]) >> 1;
        int rx1;
        int rx2;

        if (!facingLeft) {
            rx1 = x1;
            rx2 = x2;
        } else {
            // Facing left mirrors the x range, so 0 to 140 becomes -140 to 0 and the same call
            // covers the side the entity faces.
            rx1 = -x2;
            rx2 = -x1;
        }

        tempRect[0] = cx + rx1;
        tempRect[1] = cy + y1;
        tempRect[2] = cx + rx2;
        tempRect[3] = cy + y2;

        return containsPoint(ocx, ocy, tempRect);
    }

    /**
     * True when the other entity lies on the facing side; at equal posX the comparison is false,
     * so an entity facing right counts as facing it and one facing left does not.
     */
    protected final boolean isFacingTo(Enemy other) {
        if ((other.posX < posX) == facingLeft) {
            return true;
        }

        return false;
    }

    /**
     * Mash meter for the hero's catch states 137, 114 and 152; in any other state it resets to 0
     * and fails. From the 20 set by events 39 and 41, three calls in a row with the key pressed
     * give 28, 36 and 44 and succeed.
     */
    protected final boolean updateCatch(int mask) {
        if (GameEngine.player.state != 137
                && GameEngine.player.state != 114
                && GameEngine.player.state != 152) {
            mashMeter = 0;
            return false;
        }

        if (GameEngine.isKeyPressed(mask)) {
            mashMeter += GameEngine.player.state == 152 && GameEngine.player.carrier == null ? 8 : 8;
        } else {
            mashMeter--;
        }

        if (mashMeter < 0) {
            mashMeter = 0;
        }

        if (mashMeter >= 40) {
            return true;
        }

        return false;
    }

    /**
     * Spawns a behaviour-14 child only when none is attached; with one present the call changes
     * nothing and the child keeps its place.
     */
    public final void spawnAt(int stateId, int targetPosX, int targetPosY) {
        if (attached == null) {
            spawnChild(14, 13, stateId, 302);
            attached.posX = targetPosX;
            attached.posY = targetPosY;
            attached.facingLeft = false;
        }
    }

    /**
     * Unlike spawnAt this always replaces the child and places it in screen terms: at cameraX +
     * 320 and yOffset pixels above cameraY + 180.
     */
    protected final void spawnChildAt(int stateId, int yOffset) {
        spawnChild(14, 13, stateId, 302);
        attached.facingLeft = false;
        attached.posX = GameEngine.cameraX + 320;
        attached.posY = GameEngine.cameraY + 180 - yOffset;
    }

    /**
     * Tests the tile under posX, posY for id 2, the id markTiles writes for behaviour 3 in state
     * 30.
     */
    protected final boolean onTrap() {
        if (GameEngine.tileAt(posX / 24, posY / 24) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Snaps the position onto mask-selected edges of the bounds; bit 1 defers the state change
     * until after the alignment
     */
    public final void alignTo(int newState, int mask) {
        // Without bit 1 the state is set first and the boxes recomputed, so the snap uses the new
        // animation's box; with bit 1 the snap uses the current box and the state follows at the
        // end.
        if ((mask & 1) == 0) {
            setState(newState);
            updateBounds();
        }

        if ((mask & 2048) != 0) {
            posX = bounds[0];
        } else if ((mask & 4096) != 0) {
            posX = bounds[2];
        } else if ((mask & 4) != 0) {
            int cx = (bounds[0] + bounds[2]) >> 1;
            // Bits 4 and 32 shift the entity so its box centre lands on the centerX or centerY
            // that snapToFloor last stored, so snapToFloor must have run earlier in the frame.
            posX += centerX - cx;
        } else if ((mask & 8) != 0) {
            // Bit 8 centres posX in its 24-pixel column: posX 50 gives 50 % 24 = 2 and 50 - (2 -
            // 12) = 60.
            posX -= (posX % 24) - 12;
        }

        if ((mask & 64) != 0) {
            posY = bounds[1];
        } else if ((mask & 128) != 0) {
            posY = bounds[3];
        } else if ((mask & 8192) != 0) {
            // Bit 8192 puts posY one pixel above the row boundary at or above the box bottom
            // (bottom 100 gives 4 * 24 - 1 = 95); bit 16384 rounds to the nearest boundary instead
            // (bottom 110 gives (122 / 24) * 24 - 1 = 119).
            posY = (bounds[3] / 24) * 24 - 1;
        } else if ((mask & 16384) != 0) {
            posY = ((bounds[3] + 12) / 24) * 24 - 1;
        } else if ((mask & 256) != 0) {
            // Bits 256 and 512 do the same from the box top, to the boundary at or above it or to
            // the next one below.
            posY = (bounds[1] / 24) * 24 - 1;
        } else if ((mask & 512) != 0) {
            posY = (bounds[1] / 24 + 1) * 24 - 1;
        } else if ((mask & 32) != 0) {
            int cy = (bounds[1] + bounds[3]) >> 1;
            posY += centerY - cy;
        } else if ((mask & 1024) != 0) {
            // Bit 1024 moves posY further down by its current distance from the box top.
            posY += posY - bounds[1];
        }

        if ((mask & 16) != 0) {
            // Bit 16 centres posY in its row after any vertical snap above: posY 95 gives 95 % 24
            // = 23 and 95 - 11 = 84.
            posY -= (posY % 24) - 12;
        }

        if ((mask & 1) != 0) {
            setState(newState);
        }
    }

    /**
     * Enters the fall 51 with the box centred on the last centerY, moves down 12 pixels and starts
     * with the given vertical speed under gravity 1536; launch(0) is a plain drop.
     */
    public final void launch(int power) {
        alignTo(51, 32);
        posY += 12;
        velY = power;
        accelY = 1536;
    }

    /**
     * Starts the hit cooldown when it is not running and charges the difficulty cost
     */
    public static final boolean tryTakeHit() {
        // A 3-frame cooldown limits hits to one charge per window. An invulnerable hero never takes one.
        if (hitCooldown == 0 && !invulnerable) {
            hitCooldown = 3;

            if (scores[1] > 0) {
                // The cost comes from hurtDamage for the difficulty (5/8/10).
                scores[1] -= hurtDamage[GameEngine.difficulty];
                GameEngine.playSfx(3);
            }

            return true;
        }

        return false;
    }

    /**
     * Queues at most one follow-up per animation: once pendingState is set nothing is checked
     * until the combo state handler in updateLogic applies it at the frame end and resets it to
     * -1.
     */
    public final void checkCombos() {
        if (pendingState != -1) {
            return;
        }

        if (matchCombo(fireCombo)) {
            return;
        }

        if ((abilityMask & 0x10) != 0 && matchCombo(upCombo)) {
            return;
        }

        if ((abilityMask & 0x20) != 0 && matchCombo(downCombo)) {
            return;
        }
    }

    public final boolean matchCombo(int[] chain) {
        int count = 0;
        int half = (chain.length + 1) / 2;
        // The table holds the states first and then the key masks, so half is the offset to a
        // state's mask. For a five-entry chain, half = 3 and only the first two states are tested.
        // For example, in fireCombo state 77 with 65568 held queues 78, and state 78 queues 79.
        for (int k = 0; k < half - 1; k++) {
            if (state == chain[k] && GameEngine.isKeyPressed(chain[k + half])) {
                pendingState = chain[k + 1];
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the hero out of this entity's box horizontally and stops its horizontal motion
     */
    public final void pushAside() {
        Object unusedRef = null;
        int[] box;

        // Behaviour 12 in state 3 and behaviour 22 in state 20 block with altBounds instead of the
        // main box.
        if (behavior == 12 && state == 3 || behavior == 22 && state == 20) {
            box = altBounds;
        } else {
            box = bounds;
        }

        // Only hero states up to 51 are pushed, and only when moving toward this entity; state 11
        // is pushed whatever its velocity.
        if (intersects(GameEngine.player.bounds, box) && GameEngine.player.state <= 51) {
            if (GameEngine.player.posX <= posX && (GameEngine.player.velX > 0 || GameEngine.player.state == 11 && GameEngine.player.velX <= 0)) {
                // Places the hero so the boxes meet: with this posX 100, a hero box 20 wide and a
                // blocking box 40 wide, the hero ends at 100 - 10 - 20 = 70 with its horizontal
                // motion cleared.
                GameEngine.player.posX = posX - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                GameEngine.player.accelX = 0;
                GameEngine.player.velX = 0;
                return;
            }

            if (GameEngine.player.posX > posX && (GameEngine.player.velX < 0 || GameEngine.player.state == 11 && GameEngine.player.velX >= 0)) {
                GameEngine.player.posX = posX + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                GameEngine.player.accelX = 0;
                GameEngine.player.velX = 0;
            }
        }
    }

    /**
     * Climbs onto a ledge right next to the facing side when the cells around it are open
     */
    public final boolean tryClimbNearLedge() {
        // row is the tile row 12 pixels below the box top; ledgeCol is the column 6 pixels past
        // the facing edge and nearCol the column back toward the entity.
        int row = (bounds[1] + 12) / 24;
        int ledgeCol;
        int nearCol;

        if (facingLeft) {
            ledgeCol = (bounds[0] - 6) / 24;
            nearCol = ledgeCol + 1;
        } else {
            ledgeCol = (bounds[2] + 6) / 24;
            nearCol = ledgeCol - 1;
        }

        int tile;

        // Needs a tile of 19 or more at the ledge with an empty cell above it, and four empty
        // cells in the near column from one row above to two below; coming from state 70 is
        // refused here but not in tryClimbFarLedge.
        if ((tile = GameEngine.tileAt(ledgeCol, row)) >= 19
                && prevState != 70
                && GameEngine.tileAt(ledgeCol, row - 1) <= 0
                && GameEngine.tileAt(nearCol, row) <= 0
                && GameEngine.tileAt(nearCol, row - 1) <= 0
                && GameEngine.tileAt(nearCol, row + 1) <= 0
                && GameEngine.tileAt(nearCol, row + 2) <= 0) {
            // Snaps to the ledge corner: facing right at ledgeCol * 24, facing left at the
            // column's right edge, with posY one pixel above the row. Tile 21 gives state 102 and
            // any other qualifying tile 69.
            posX = facingLeft ? ledgeCol * 24 + 24 : ledgeCol * 24;
            posY = row * 24 - 1;
            setState(tile == 21 ? 102 : 69);

            return true;
        }

        return false;
    }

    /**
     * Same ledge check at a wider reach; a plain ledge starts the hanging state with a marker
     */
    public final boolean tryClimbFarLedge() {
        // The reach is 30 pixels past the box and, facing right, one more column: a right edge at
        // 100 gives (130 / 24) + 1 = 6.
        int row = (bounds[1] + 12) / 24;
        int ledgeCol;
        int nearCol;

        if (facingLeft) {
            ledgeCol = (bounds[0] - 30) / 24;
            nearCol = ledgeCol + 1;
        } else {
            ledgeCol = (bounds[2] + 30) / 24 + 1;
            nearCol = ledgeCol - 1;
        }

        int tile;

        if ((tile = GameEngine.tileAt(ledgeCol, row)) >= 19
                && GameEngine.tileAt(ledgeCol, row - 1) <= 0
                && GameEngine.tileAt(nearCol, row) <= 0
                && GameEngine.tileAt(nearCol, row - 1) <= 0
                && GameEngine.tileAt(nearCol, row + 1) <= 0
                && GameEngine.tileAt(nearCol, row + 2) <= 0) {
            posX = facingLeft ? ledgeCol * 24 + 24 : ledgeCol * 24;
            posY = row * 24 - 1;

            if (tile == 21) {
                setState(102);
            } else {
                // A plain ledge starts the hanging state 70 with a 40-frame timer that updateLogic
                // counts down, and spawns a marker child 40 pixels above the box top.
                GameEngine.consumeInput();
                setState(70);
                timer = 40;
                spawnChild(14, 13, 7, 302);
                attached.posY = bounds[1] - 40;
                attached.posX = posX;
                attached.facingLeft = false;
            }

            return true;
        }

        return false;
    }

    /**
     * Starts the wall slide 72 in one of three ways: moving right beside a tile 19 on the left
     * with open feet, moving left with one on the right, or standing still on a tile 19 with mask
     * 33024 held, where open sides choose the facing. Each puts posX on a column boundary first;
     * otherwise it returns false without changes.
     */
    public final boolean trySlide() {
        if (velX > 0 && tileLeftWall == 19 && tileFeet == 0) {
            facingLeft = true;
            posX = (posX / 24) * 24;
        } else if (velX < 0 && tileRightWall == 19 && tileFeet == 0) {
            facingLeft = false;
            posX = (posX / 24) * 24 + 24;
        } else {
            if (velX != 0 || tileFeet != 19 || !GameEngine.isKeyHeld(33024)) {
                return false;
            }
            if (tileLeftWall == 0) {
                facingLeft = false;
            }
            if (tileRightWall == 0) {
                facingLeft = true;
            }
            posX = (posX / 24) * 24 + (facingLeft ? 24 : 0);
        }

        accelY = 0;
        velY = 0;
        velX = 0;
        // Mask 16385 is 16384 | 1: posY snaps to the nearest row boundary from the current box,
        // then state 72 is set.
        alignTo(72, 16385);

        return true;
    }

    /**
     * Samples the tiles around the entity's column and returns how far the feet sink into the
     * floor, including slope corrections
     */
    public final int measureFloor() {
        // Reads seven tiles in column posX / 24: two at the box top, three around the feet row and
        // one beside each side at feet level. A feet tile of 10 or more counts as floor and the
        // result is how deep the feet sit inside it; otherwise it returns 0.
        updateBounds();

        int offset = 0;
        int top = bounds[1];
        int feet = bounds[3] + 1;
        onFloor = false;
        // inAir starts true only with vertical speed, unless a slope below forces it; snapToFloor
        // applies the sink depth only to airborne bodies.
        inAir = velY != 0;

        int col;
        tileHead = GameEngine.tileAt(col = posX / 24, top / 24);
        tileBelowHead = GameEngine.tileAt(col, top / 24 + 1);
        tileFeet = GameEngine.tileAt(col, feet / 24);
        tileAboveFeet = GameEngine.tileAt(col, feet / 24 - 1);
        tileBelowFeet = GameEngine.tileAt(col, feet / 24 + 1);
        tileLeftWall = GameEngine.tileAt(col - 1, feet / 24);
        tileRightWall = GameEngine.tileAt(col + 1, feet / 24);

        if (tileFeet >= 10) {
            // The depth starts as the feet's offset inside their row: feet at y 101 give 101 % 24
            // = 5.
            offset = feet % 24;

            // Head tiles of 12 or more in both top rows mean the body is wedged and is not treated
            // as airborne.
            if (tileHead >= 12 && tileBelowHead >= 12) {
                inAir = false;
            } else if (tileAboveFeet >= 10) {
                // When the row above the feet is floor as well, the feet are a whole row deep: the
                // depth grows by 24 and the sampled rows shift up, so tileFeet names the upper
                // tile.
                offset += 24;
                tileBelowFeet = tileFeet;
                tileFeet = tileAboveFeet;
                snapped = false;
            }

            // Tile 18 adds to the sink depth but does not set onFloor.
            if (tileFeet != 18) {
                onFloor = true;
            }

            if (tileFeet >= 14 && tileFeet <= 17
                    || tileFeet >= 24 && tileFeet <= 27) {
                // frac is half the x offset in the column: at posX % 24 = 10, frac is 5, and tile
                // 14 lowers the depth by 5, tile 15 by 17, tile 16 by 19 and tile 17 by 7.
                int frac = (posX % 24) >> 1;
                if (tileFeet == 14 || tileFeet == 24) {
                    offset -= frac;
                } else if (tileFeet == 15 || tileFeet == 25) {
                    offset -= frac + 12;

                    if (behavior == 11) {
                        offset--;
                    }
                } else if (tileFeet == 16 || tileFeet == 26) {
                    offset -= 12 - frac + 12;
                } else if (tileFeet == 17 || tileFeet == 27) {
                    offset -= 12 - frac;
                }

                // Tiles 24 to 27, and 14 to 17 while the hero is in state 33, lower the depth by
                // another 5.
                if (tileFeet >= 24 && tileFeet <= 27
                        || tileFeet >= 14 && tileFeet <= 17 && GameEngine.player.state == 33) {
                    offset -= 5;
                }

                snapped = false;
                // Slope tiles mark the body airborne so snapToFloor applies the depth, and clear
                // snapped so no side push follows.
                inAir = true;
            } else if (tileFeet == 12) {
                // Tiles 12 and 13 change by a full 24 pixels across the column in opposite
                // directions: at posX % 24 = 10, tile 12 lowers the depth by 10 and tile 13 by 14.
                offset -= posX % 24;
                snapped = false;
            } else if (tileFeet == 13) {
                offset -= 24 - posX % 24;
                snapped = false;
            }
        }

        return offset;
    }

    /**
     * Resolves floor and ceiling contact when requested, then scans both side columns for walls
     * and pushes the entity out of a single-sided wall hit
     */
    public final void snapToFloor(boolean world) {
        // snapped starts true and measureFloor may clear it; only a flag still set lets the side
        // push at the end move the entity.
        snapped = true;

        int sinkDepth = measureFloor();

        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        // The side scan stops 12 pixels above the box bottom, 24 in states 14, 9, 38 and 40, so
        // tiles in that bottom strip never count as walls.
        int bottom = bounds[3] - 12;

        if (state == 14 || state == 9 || state == 38 || state == 40) {
            bottom -= 12;
        }

        hitLeft = false;
        hitRight = false;
        hitCeiling = false;
        tileLeftA = 0;
        tileRightA = 0;

        // With world set, an airborne body with floor at its feet is lifted by the sink depth, and
        // one with a solid head tile other than 23 drops below the ceiling row (top 50 gives 50 %
        // 24 = 2, so posY grows by 23); the boxes are then recomputed.
        if (world) {
            if (inAir) {
                if (tileFeet >= 10) {
                    posY -= sinkDepth;
                } else if (tileHead >= 12 && tileHead != 23) {
                    hitCeiling = true;
                    posY += 24 - (top % 24) + 1;
                }
            }

            updateBounds();

            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 12;
        }

        // aboveLeft and aboveRight sample the row above the head; if the wall continues there, the
        // step height counts from that row. With rows 4 to 6 and a wall first met in row 6,
        // stepLeft is 6 - 6 + 1 = 1, but 6 - 3 + 1 = 4 when the wall also rises above the head.
        int aboveLeft = GameEngine.tileAt(left / 24, top / 24 - 1);
        int aboveRight = GameEngine.tileAt(right / 24, top / 24 - 1);

        // Each side keeps the highest id met and counts as hit once that reaches 18; the scan ends
        // on the first row with any hit, so stepLeft and stepRight are fresh only when their hit
        // flag is set.
        for (int row = top / 24; row <= bottom / 24; row++) {
            int leftTile;
            if ((leftTile = GameEngine.tileAt(left / 24, row)) > tileLeftA) {
                tileLeftA = leftTile;

                if (tileLeftA >= 18) {
                    if (aboveLeft >= 18) {
                        stepLeft = bottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        stepLeft = bottom / 24 - row + 1;
                    }

                    hitLeft = true;
                }
            }

            int rightTile;
            if ((rightTile = GameEngine.tileAt(right / 24, row)) > tileRightA) {
                tileRightA = rightTile;

                if (tileRightA >= 18) {
                    if (aboveRight >= 18) {
                        stepRight = bottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        stepRight = bottom / 24 - row + 1;
                    }

                    hitRight = true;
                }
            }

            if (hitLeft || hitRight) {
                break;
            }
        }

        if (world && snapped) {
            // Walls on both sides cancel out and nothing moves. Otherwise the speed check and hit
            // flag together mean a left hit always pushes right and a right hit always pushes
            // left.
            if (hitLeft == hitRight) {
                hitRight = false;
                hitLeft = false;
            } else if (velX <= 0) {
                if (hitLeft) {
                    // The push clears the wall column: a left edge at 49 gives (49 + 24) % 24 = 1,
                    // so posX grows by 22, and a right edge at 95 gives 95 % 24 = 23, so posX
                    // drops by 23; the floor is then sampled again.
                    posX += 24 - (left + 24) % 24 - 1;
                    measureFloor();
                } else {
                    posX -= right % 24;
                    measureFloor();
                }
            } else if (hitRight) {
                posX -= right % 24;
                measureFloor();
            } else {
                posX += 24 - (left + 24) % 24 - 1;
                measureFloor();
            }
        }

        updateBounds();

        // The centre read by alignTo masks 4 and 32, and therefore by launch.
        centerX = (bounds[0] + bounds[2]) >> 1;
        centerY = (bounds[1] + bounds[3]) >> 1;
    }

    /**
     * Returns the wall hit on the side of motion, or on the facing side when standing still
     */
    public final boolean isBlockedAhead() {
        if (velX < 0) {
            return hitLeft;
        }
        if (velX > 0) {
            return hitRight;
        }
        if (facingLeft) {
            return hitLeft;
        }
        return hitRight;
    }

    /**
     * True when every cell of the next column in the direction of motion is at least 19
     */
    public final boolean wallAhead() {
        // Checks the column just past the leading edge, the left one when velX is negative and the
        // right one otherwise (standing still included), from the top row of the box to its bottom
        // row.
        int col = velX < 0 ? bounds[0] / 24 - 1 : bounds[2] / 24 + 1;
        int topRow = bounds[1] / 24;
        int bottomRow = bounds[3] / 24;

        for (int row = topRow; row <= bottomRow; row++) {
            if (GameEngine.tileAt(col, row) < 19) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when off the floor and both neighbouring columns are tile 20 over the whole height
     */
    public final boolean isInChimney() {
        // Uses the onFloor from the last measureFloor, so a body standing on the floor never
        // counts.
        if (onFloor) {
            return false;
        }

        int leftCol = bounds[0] / 24;
        int rightCol = bounds[2] / 24;
        int topRow = bounds[1] / 24;
        int bottomRow = bounds[3] / 24;

        for (int row = topRow; row <= bottomRow; row++) {
            if (GameEngine.tileAt(leftCol - 1, row) != 20 || GameEngine.tileAt(rightCol + 1, row) != 20) {
                return false;
            }
        }

        return true;
    }

    /**
     * Samples four corner tiles and, when any is 10 or more, shifts posX by one column edge, left
     * when posX lies beyond GameEngine.scrollLimit and right otherwise, setting the matching hit
     * flag. It returns whether it moved; boxes are refreshed either way.
     */
    public final boolean resolveStuck() {
        int left = bounds[0];
        int right = bounds[2];
        int top = bounds[1] % 384 + 384;
        int bottom = bounds[3] % 384 + 384;

        tileLeftA = GameEngine.tileAt(left / 24, top / 24);
        tileRightA = GameEngine.tileAt(right / 24, top / 24);
        tileLeftWall = GameEngine.tileAt(left / 24, bottom / 24);
        tileRightWall = GameEngine.tileAt(right / 24, bottom / 24);

        hitRight = false;
        hitLeft = false;

        if (tileLeftA < 10 && tileLeftWall < 10 && tileRightA < 10 && tileRightWall < 10) {
            updateBounds();
            return false;
        }

        if (GameEngine.scrollLimit < posX) {
            hitRight = true;
            posX -= right % 24 + 1;
        } else {
            hitLeft = true;
            posX += 24 - (left + 24) % 24;
        }

        updateBounds();
        return true;
    }

    /**
     * Clears the static state shared by all instances and the engine's player references. scores
     * becomes null, so the damage paths of handleEvent and updateLogic need a new hero record
     * (behaviour 0 or 25) to be constructed first; stunTimer is set to 1, not 0.
     */
    public static final void resetAll() {
        stunned = false;
        stunTimer = 1;
        grabber = null;
        grabbed = null;
        spawned = null;
        scores = null;
        lastNear = null;
        target = null;
        hookX = 0;
        hookY = 0;
        hitCooldown = 0;
        Enemy.halted = false;
        Enemy.debugMode = false;
        GameEngine.player = null;
        GameEngine.extraActor = null;
        GameEngine.auxActor = null;
        GameEngine.cursor = null;
        globalFlag = false;
        for (int k = 0; k < 32; k++) {
            nearList[k] = null;
        }
        wallCounter = 0;
        mashMeter = 0;
        Enemy.globalFrame = 0;
    }

    public Actor() {
    }

    /**
     * Builds an entity from a level record: data[0] behaviour, data[1] id, data[2] and data[3]
     * position, data[5] start state and remap selector, and data[6] flags, with bit 0 setting
     * facingLeft; data[4] and data[7] onward differ per behaviour. Behaviours 25, 26, 30, 31 and
     * 34 write 24 into data[0] and build a companion from the same array, so the caller's record
     * changes.
     */
    public Actor(short[] data) {
        id = data[1];
        posX = data[2];
        posY = data[3];
        // The fixed-point copy of the position uses the 1/256-pixel units of the velocities and
        // hook coordinates.
        fixedX = posX << 8;
        fixedY = posY << 8;
        behavior = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];

        // spriteAssets is indexed by the raw behaviour before the remapping below, so remapped
        // behaviours keep their base art.
        if (spriteAssets[behavior] != -1) {
            sprite = GameEngine.loadDrawable(spriteAssets[behavior]);
        }

        // Remap by data[5]: 11 becomes 23 at 71 and up or 17 at 58 to 70; 21 becomes 32 at 39 and
        // up; 26 becomes 31 at 13 and up or 30 at 5 to 12; 33 becomes 7 at 20 and up. So 11 with
        // data[5] 60 becomes 17 but keeps behaviour 11's art.
        if (behavior == 11) {
            if (data[5] >= 71) {
                behavior = 23;
            } else if (data[5] >= 58) {
                behavior = 17;
            }
        }

        if (behavior == 21 && data[5] >= 39) {
            behavior = 32;
        }

        if (behavior == 26) {
            if (data[5] >= 13) {
                behavior = 31;
            } else if (data[5] >= 5) {
                behavior = 30;
            }
        }

        if (behavior == 33 && data[5] >= 20) {
            behavior = 7;
        }

        switch (behavior) {
            case 0:
                type = 101;
                // Only the hero behaviours 0 and 25 create scores, replacing the shared static
                // array, with health in scores[1]: startHealth for 0 and 90 for 25.
                scores = new int[2];
                scores[1] = GameEngine.startHealth;
                mode = 2;
                speedLimit = 3;
                break;
            case 1:
                type = 101;
                // A span around the start: posX 200 with data[7] 50 and data[8] 30 gives rangeMin
                // 150 and rangeMax 230. param1 is then clamped to 0 to 2.
                rangeMin = posX - data[7];
                rangeMax = posX + data[8];
                param2 = data[9];
                param3 = data[10];
                param1 = data[11];

                if (param1 < 0) {
                    param1 = 0;
                }

                if (param1 > 2) {
                    param1 = 2;
                }

                timer = 0;
                break;
            case 2:
                type = 300;
                flags |= 0x80;
                break;
            case 3:
                if (data[5] == 26) {
                    type = 102;
                } else {
                    type = 1;
                }

                if (data[5] == 17) {
                    rangeMin = posX - data[7];
                    rangeMax = posX + data[8];
                } else {
                    rangeMin = data[7];
                    param1 = data[8];
                }

                // type is 102 for data[5] 26 and 1 otherwise, then 2 for data[5] 0, 15 or 33;
                // data[5] 17 takes its range relative to posX, any other value reads rangeMin and
                // param1 as given.
                if (data[5] == 0 || data[5] == 15 || data[5] == 33) {
                    type = 2;
                }

                // range 2 lets isOnScreen consider this entity up to two screen spans away instead
                // of one.
                range = 2;
                param2 = data[9];
                param5 = data[10];
                break;
            case 4:
                type = 0;

                if (data[5] == 23 || data[5] == 43) {
                    type = 20;
                }

                if (data[5] == 50) {
                    flags |= 0x10;
                }

                rangeMin = data[4];
                param1 = data[5];
                param2 = data[7];
                param3 = data[8];
                rangeMax = data[9];
                param6 = data[10];
                range = 2;
                break;
            case 5:
                type = 300;
                param1 = data[4];
                param2 = data[7];
                param3 = data[8];
                param4 = data[9];
                rangeMin = data[10];
                rangeMax = data[11];
                flags |= 0x80;
                break;
            case 6:
                type = 100;
                break;
            case 7:
                rangeMin = data[7];
                rangeMax = data[8];
                param2 = data[9];
                type = 100;
                break;
            case 9:
                type = 99;
                param5 = data[7];
                break;
            case 10:
                type = 0;
                param2 = data[11];
                param5 = data[12];
                param6 = data[13];
                param4 = data[14];
                subtype = data[15];
                break;
            case 11:
                type = 100;
                param2 = data[2];
                param4 = 1;

                if (data[4] == 1) {
                    param4 = 0;
                }

                // speedLimit comes from a difficulty-indexed table, indexed like hurtDamage in
                // tryTakeHit.
                speedLimit = Enemy.guardHealth[GameEngine.difficulty];
                rangeMin = data[7];
                rangeMax = data[8];
                param5 = data[9];
                param6 = data[10];
                param3 = data[11];

                if (data[5] == 33) {
                    flags |= 0x10;
                }
                break;
            case 12:
                type = 0;

                if (data[5] == 1) {
                    flags |= 0x10;
                }

                param2 = data[7];
                param1 = data[8];
                break;
            case 13:
                type = 99;
                param4 = 0;

                if (data[4] == 1) {
                    param4 = 1;
                } else if (data[4] == 2) {
                    param4 = 2;
                }

                // The sensor box updateBounds builds from this: data[7] 5 gives 60 pixels each
                // side and 60 downward.
                ropeSegments = data[7];
                break;
            case 14:
                type = 302;
                rangeMin = data[7];
                param1 = data[8];
                break;
            case 15:
                type = 301;
                break;
            case 16:
                type = 200;

                if (data[5] == 1) {
                    flags |= 0x90;
                }
                break;
            case 17:
                param4 = data[4];
                type = 100;
                speedLimit = Enemy.guardHealth[GameEngine.difficulty];
                break;
            case 18:
                type = -1;
                break;
            case 19:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }

                if (data[5] == 5) {
                    velX = 2048;
                }

                type = 200;
                break;
            case 20:
                type = 300;
                break;
            case 21:
                type = 102;
                speedLimit = 550;
                param1 = data[7];
                param2 = data[8];
                param3 = speedLimit;
                break;
            case 22:
                rangeMin = data[7];
                rangeMax = data[8];
                param2 = data[9];
                type = 1;

                if (data[5] != 28 && data[5] != 4 && data[5] != 18) {
                    break;
                }

                if (data[5] == 28) {
                    type = 2;
                }

                flags |= 0x10;
                break;
            case 23:
                type = 100;
                speedLimit = Enemy.grenadierHealth[GameEngine.difficulty];

                if (data[5] == 81) {
                    type = -1;
                }
                break;
            case 24:
                type = 99;
                break;
            case 25:
                type = 101;
                scores = new int[2];
                scores[1] = 90;
                mode = 2;
                speedLimit = 3;
                // Behaviour 25 starts rising at -2560 with a companion built as behaviour 24.
                velY = -2560;
                data[0] = 24;
                nextEntity = new Enemy(data);
                break;
            case 26:
                type = 100;
                subtype = data[4];
                data[0] = 24;
                nextEntity = new Enemy(data);
                param4 = data[7];
                param1 = data[8];
                param2 = data[9];
                speedLimit = 100;
                rangeMin = data[10];
                rangeMax = data[11];
                param6 = data[12];
                param3 = data[13];
                param5 = data[14];
                break;
            case 27:
                timer = 0;
                type = 0;
                // Keeps the start y in rangeMin and a target y data[4] rows away in param1: posY
                // 100 with data[4] 3 gives 172. updateFromData moves the entity toward that target
                // and marks tiles on the way.
                param1 = posY + data[4] * 24;
                rangeMin = posY;
                rangeMax = data[7];
                param2 = data[8];

                if (data[5] != 0 && data[5] != 3) {
                    break;
                }

                // Start states 0 and 3 add flag bit 0x20.
                flags |= 0x20;
                break;
            case 28:
                type = 100;
                subtype = data[4];
                param4 = data[7];
                param1 = data[8];
                param2 = data[9];
                break;
            case 29:
                type = 300;
                subtype = data[4];
                param4 = data[7];
                break;
            case 30:
                type = 100;
                subtype = data[4];
                data[0] = 24;
                nextEntity = new Enemy(data);
                param4 = data[7];
                param1 = data[8];
                param2 = data[9];
                speedLimit = 100;
                rangeMin = data[10];
                rangeMax = data[11];
                break;
            case 31:
                type = 100;
                subtype = data[4];
                data[0] = 24;
                nextEntity = new Enemy(data);
                param4 = data[7];
                param1 = data[8];
                param2 = data[9];
                speedLimit = 400;
                rangeMin = data[10];
                rangeMax = data[11];
                param6 = data[12];
                param3 = data[13];
                param5 = data[14];
                break;
            case 32:
                type = 100;
                speedLimit = Enemy.bruteHealth[GameEngine.difficulty];
                break;
            case 33:
                type = 102;
                speedLimit = 550;
                param2 = speedLimit;
                param3 = 0;
                break;
            case 34:
                subtype = data[4];
                type = 100;
                speedLimit = 400;
                data[0] = 24;
                nextEntity = new Enemy(data);
                param5 = data[7];
                param4 = data[8];
                break;
            case 36:
                type = 300;
                param5 = data[7];
                flags |= 0x80;
                break;
            case 37:
                param2 = data[13];
                param3 = data[14];
                flags |= 0x10;
                break;
            default:
                break;
        }

        // Behaviour 24 starts in state 0, behaviour 37 gets no state, and the rest start in
        // data[5]; behaviour 27 re-sets 0x40 after setState, since setState clears that bit and
        // the record flags may carry it.
        if (behavior == 24) {
            setState(0);
        } else if (behavior != 37) {
            if (behavior == 27 && (flags & 0x40) != 0) {
                setState(data[5]);
                flags |= 0x40;
            } else {
                setState(data[5]);
            }
        }

        // The hero and behaviour 1 drop onto the floor below their record position. Behaviours 14,
        // 37 and 10 take a box from the record: pos (100, 200) with data[7..10] -10, -20, 20, 40
        // gives [90, 180, 110, 220]; 37 also gets altBounds at its position and size data[11] by
        // data[12], and 5 a box data[12] by data[13] wide from its position.
        if (behavior == 0 || behavior == 1) {
            fallToFloor();
        } else if (behavior == 14 || behavior == 37 || behavior == 10) {
            bounds = new int[4];
            altBounds = new int[4];
            sensorBounds = new int[4];
            bounds[0] = data[7] + posX;
            bounds[1] = data[8] + posY;
            bounds[2] = bounds[0] + data[9];
            bounds[3] = bounds[1] + data[10];

            if (behavior == 37) {
                altBounds[0] = posX;
                altBounds[1] = posY;
                altBounds[2] = altBounds[0] + data[11];
                altBounds[3] = altBounds[1] + data[12];
            }
        } else if (behavior == 5) {
            bounds = new int[4];
            altBounds = new int[4];
            sensorBounds = new int[4];
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = bounds[0] + data[12];
            bounds[3] = bounds[1] + data[13];
        } else {
            updateBounds();
        }
    }

    // drops one tile row at a time until the entity stands on a floor
    public final void fallToFloor() {
        // Each pass sets velY to 1 so snapToFloor treats the body as airborne and lifts it out of
        // any floor it sinks into, then restores 0; with no floor found it moves one row, 24
        // pixels, down and tries again.
        while (true) {
            velY = 1;
            snapToFloor(true);
            velY = 0;

            if (onFloor) {
                return;
            }

            posY += 24;
        }
    }

    /**
     * Applies a fresh record to an existing entity. Behaviour 1 takes the new y and becomes type
     * 200 when that y is larger. Behaviour 27, outside states 1, 2 and 4 and without 0x40, heads
     * toward param1 at 1792 and, while still stationary, updates the tiles under it. Behaviour 4
     * in states 59 to 61 and behaviour 3 in state 30 mark their tiles.
     */
    public final void updateFromData(short[] data) {
        if (behavior == 1) {
            if (posY < data[3]) {
                type = 200;
            }

            posY = data[3];
            return;
        }

        if (behavior == 27 && state != 1 && state != 2 && state != 4 && (flags & 0x40) == 0) {
            if (velY == 0) {
                if (param1 < posY) {
                    // With the target above, the box is stretched from the target y down to posY
                    // and those tiles are cleared; otherwise the current box is marked.
                    bounds[1] = param1;
                    bounds[3] = posY;
                    markTiles(bounds, true);
                } else {
                    markTiles(bounds, false);
                }
            }

            velY = 1792;

            // A target above gives a negative speed, and the return skips the branches below.
            if (param1 < posY) {
                velY = -velY;
                return;
            }
        } else {
            if (behavior == 4 && (state == 59 || state == 60 || state == 61)) {
                markTiles(altBounds, false);
                return;
            }

            if (behavior == 3 && state == 30) {
                markTiles(bounds, false);
            }
        }
    }

    /**
     * Applies an event from source to this entity: hits, grabs, throws and placements chosen by
     * evt, with arg1 and arg2 as event-specific values. Many cases read or write the hero through
     * GameEngine.player and scores, and any case that reads source needs one. Except when event 4
     * is ignored, boxes are refreshed at the end after any state change.
     */
    public final void handleEvent(int evt, int arg1, int arg2, Enemy source) {
        // A hit on an airborne hero becomes event 18, which charges tryTakeHit and drops into 51
        // without knockback.
        if (evt == 4 && isAirborneState(GameEngine.player.state)) {
            evt = 18;
            velX = 0;
        }

        switch (evt) {
            case 4:
                // Hero states 5, 6, 58 and 133 ignore the hit, returning before the bounds
                // refresh.
                if (GameEngine.player.state != 5
                        && GameEngine.player.state != 6
                        && GameEngine.player.state != 58
                        && GameEngine.player.state != 133) {
                    if (GameEngine.player.state == 45
                            || GameEngine.player.state == 46
                            || GameEngine.player.state == 47) {
                        // States 45 to 47 lose 2 more health before the normal charge.
                        scores[1] -= 2;
                    }

                    // Only the first hit in a cooldown window knocks the hero back; tryTakeHit
                    // starts the cooldown.
                    if (state != 11 && tryTakeHit()) {
                        Actor.grabber = null;
                        GameEngine.player.speedLimit = 3;

                        if (GameEngine.player.state != 52
                                && GameEngine.player.state != 53
                                && GameEngine.player.state != 54
                                && GameEngine.player.state != 55
                                && GameEngine.player.state != 56
                                && GameEngine.player.state != 80
                                && GameEngine.player.state != 81) {
                            if (GameEngine.player.state != 45
                                    && GameEngine.player.state != 46
                                    && GameEngine.player.state != 47) {
                                setState(11);

                                // Only these source behaviours turn the hero toward the source;
                                // for others the hero keeps its facing and is pushed backward from
                                // it.
                                if (source.behavior == 11
                                        || source.behavior == 17
                                        || source.behavior == 23
                                        || source.behavior == 32
                                        || source.behavior == 7
                                        || source.behavior == 21
                                        || source.behavior == 33) {
                                    facingLeft = source.posX < posX;
                                }

                                // Knockback runs against the facing: facing left gives +3072, 12
                                // pixels per frame to the right, and a wall on the side of motion
                                // cancels it.
                                velX = facingLeft ? 3072 : -3072;

                                if (isBlockedAhead()) {
                                    velX = 0;
                                }
                            } else {
                                setState(48);
                                facingLeft = source.posX < posX;
                                velX = facingLeft ? 3072 : -3072;

                                if (isBlockedAhead()) {
                                    velX = 0;
                                }
                            }
                        } else {
                            // States 52 to 56, 80 and 81 take the hit as state 82 with no
                            // knockback.
                            setState(82);
                        }
                    }

                    if (tryTakeHit() && source.behavior == 33) {
                        scores[1]++;
                    }

                    GameEngine.triggerEvent(12);
                    break;
                }
                return;
            case 6:
                setState(arg1);
                posX = arg2;

                if (arg1 != 111) {
                    posY = source.posY;
                }

                accelY = 0;
                velY = 0;
                velX = 0;
                break;
            case 8:
            case 24:
                setState(arg1);
                accelY = 0;
                velY = 0;
                velX = 0;
                posX = source.bounds[0];
                posY = source.bounds[1];
                break;
            case 9:
            case 25:
                if (state == arg1) {
                    // The offset to the source's top-left corner becomes the velocity, (dx - posX)
                    // << 8 as one frame's move in fixed point, before the entity snaps there and
                    // starts falling.
                    velX = source.bounds[0] - posX << 8;
                    velY = source.bounds[1] - posY << 8;
                    posX = source.bounds[0];
                    posY = source.bounds[1];
                    accelY = 1536;
                    alignTo(51, 32);
                }
                break;
            case 10:
                if (behavior == 1) {
                    reactToPoint(arg1, arg2);
                }
                break;
            case 11:
                if (arg1 == 0) {
                    setState(27);
                } else {
                    setState(25);
                }

                posY = source.bounds[1];
                // arg2 is the vertical speed and arg1 the horizontal speed, and when non-zero also
                // the facing; both are shifted left 8 into 1/256 units.
                velY = arg2 << 8;

                if (arg1 != 0) {
                    facingLeft = arg1 < 0;
                }

                velX = arg1 << 8;
                break;
            case 18:
                tryTakeHit();
                setState(51);
                break;
            case 19:
                velY = 0;
                accelY = 0;

                if (arg1 == 5) {
                    posX = source.posX;
                    velX = 0;
                    setState(4);
                }

                type = 99;
                break;
            case 20:
            case 28:
                Actor.grabber = null;
                setState(51);

                if (tryTakeHit() && source.behavior == 33) {
                    scores[1]++;
                }

                GameEngine.player.speedLimit = 3;
                break;
            case 21:
                // Charges for the height fallen since fallStartY: 300 pixels give 300 / 24 - 8 = 4
                // off scores[1], floored at 0.
                scores[1] -= (posY - fallStartY) / 24 - 8;

                if (scores[1] < 0) {
                    scores[1] = 0;
                }
                break;
            case 26:
                facingLeft = source.facingLeft;
                velX = facingLeft ? 4096 : -4096;
                velY = -4096;
                accelY = 1536;
                alignTo(51, 32);
                break;
            case 29:
                facingLeft = !source.facingLeft;
                setState(12);
                velX = facingLeft ? 3072 : -3072;
                break;
            case 30:
                setState(arg1);
                velX = velX > 0 ? 1792 : -1792;
                break;
            case 31:
                // Events 31 and 32 set mode bits 8 and 4 while mode is above 1; updateLogic clears
                // each after holding back one frame of item handling.
                if (mode > 1) {
                    mode |= 8;
                }
                break;
            case 32: {
                if (mode > 1) {
                    mode |= 4;
                    break;
                }

                int dx;

                // With mode at 1 or less, a source within 150 pixels sets mode 0, which makes
                // tryAction answer a turn with the state-12 push.
                if ((dx = posX - source.posX) > -150 && dx < 150) {
                    mode = 0;
                }
                break;
            }
            case 34:
                if (source.behavior == 33) {
                    posX += facingLeft ? 1 : -1;
                }

                accelY = 0;
                velY = 0;
                velX = 0;
                setState(8);
                GameEngine.triggerEvent(13);
                break;
            case 36:
                posX = arg2;
                setState(119);
                break;
            case 37:
                posX = arg1;
                posY = arg2;
                setState(151);
                break;
            case 38:
                // tryTakeHit runs before the state-9 test, so in state 9 the hit is charged but no
                // grab follows. On a grab the source becomes grabber and the hero moves 2 pixels
                // per frame away from it while facing it.
                if (state != 1 && tryTakeHit() && state != 9) {
                    Actor.grabber = source;
                    speedLimit = 3;
                    setState(1);
                    facingLeft = source.posX < posX;
                    velX = facingLeft ? 512 : -512;
                }
                break;
            case 39:
                if (arg1 == 0) {
                    // arg1 0 makes the source spawn a behaviour-14 child 85 pixels above the hero
                    // falling at hitSpeed, and primes mashMeter at 20; any other arg1 releases the
                    // source's child and puts the hero in state 10.
                    source.spawnAt(8, posX, posY - 85);
                    source.attached.velY = GameEngine.hitSpeed;
                    setState(9);
                    mashMeter = 20;
                    break;
                }

                source.releaseLink();
                setState(10);
                break;
            case 40:
                if (state != 1 && tryTakeHit() && state != 14) {
                    Actor.grabber = source;
                    speedLimit = 3;
                    setState(1);
                    facingLeft = source.posX < posX;
                    velX = facingLeft ? 512 : -512;
                }
                break;
            case 41:
                source.spawnAt(8, posX, posY - 85);
                source.attached.velY = GameEngine.hitSpeed;
                posY = source.posY;
                setState(11);
                mashMeter = 20;
                break;
            default:
                break;
        }

        // setState sets boundsDirty, so any case that changed the state returns with fresh boxes.
        if (boundsDirty) {
            updateBounds();
        }
    }

    /**
     * createChild leaves the child in the static spawned; it is moved into attached and spawned is
     * cleared. A previous child is dropped without clearRefs, unlike releaseLink.
     */
    public final void spawnChild(int childBehavior, int spriteAsset, int childState, int childType) {
        if (attached != null) {
            attached = null;
        }

        createChild(childBehavior, spriteAsset, childState, childType);
        attached = spawned;
        spawned = null;
    }

    /**
     * Builds a detached Enemy at this entity's position and facing with the given behaviour,
     * asset, start state and type, id -1 and distance 0, and computes its boxes. The result is
     * only in spawned, so the caller must take it before the next createChild.
     */
    public final void createChild(int childBehavior, int spriteAsset, int childState, int childType) {
        spawned = new Enemy();
        spawned.id = -1;
        spawned.distance = 0;
        spawned.behavior = childBehavior;
        spawned.sprite = GameEngine.loadDrawable(spriteAsset);
        spawned.setState(childState);
        spawned.type = childType;
        spawned.posX = posX;
        spawned.posY = posY;
        spawned.facingLeft = facingLeft;
        spawned.updateBounds();
    }

    /**
     * Clears the child's references, down its nextEntity chain, then forgets it.
     */
    public final void releaseLink() {
        if (attached != null) {
            attached.clearRefs();
            attached = null;
        }
    }

    /**
     * True only with no item selected and the hero in one of the listed states, which include the
     * combo chain states 77 to 79 and 163 to 167.
     */
    protected static final boolean isUseAllowed() {
        if (selectedItem != 0) {
            return false;
        }

        switch (GameEngine.player.state) {
            case 47:
            case 77:
            case 78:
            case 79:
            case 91:
            case 101:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
                return true;
            default:
                return false;
        }
    }

    /**
     * findTargets drops a behaviour-22 target unless the hero is in one of these states.
     */
    protected static final boolean isStandingState(int stateId) {
        switch (stateId) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            case 31:
            case 89:
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the hero state machine for one frame: movement, jumping, climbing, swimming, item use
     * and the resulting state transitions
     */
    protected final void updateLogic(Enemy self) {
        // While invulnerable and freeMove are both set, the keys move the hero 20 pixels per frame
        // in one direction, mask 4112 first, and all other logic is skipped.
        if (invulnerable && freeMove) {
            velY = 0;
            velX = 0;

            if (GameEngine.isKeyPressed(4112) || GameEngine.isKeyHeld(4112)) {
                posX -= 20;
            } else if (GameEngine.isKeyPressed(8256) || GameEngine.isKeyHeld(8256)) {
                posX += 20;
            } else if (GameEngine.isKeyPressed(16388) || GameEngine.isKeyHeld(16388)) {
                posY -= 20;
            } else if (GameEngine.isKeyPressed(33024) || GameEngine.isKeyHeld(33024)) {
                posY += 20;
            }

            return;
        }

        if (hitCooldown > 0) {
            hitCooldown--;
        }

        // Health at 0 or below forces the dying state 58 on every frame.
        if (scores[1] <= 0) {
            setState(58);
        }

        // Mode bit 0x10 (outside state 58) or 0x80 suspends the hero: it is marked off the floor,
        // its boxes are refreshed and no input or state code runs.
        if ((mode & 0x10) != 0 && state != 58 || (mode & 0x80) != 0) {
            onFloor = false;
            updateBounds();
            return;
        }

        // Fall speed is capped at 5120, 20 pixels per frame.
        if (velY > 5120) {
            velY = 5120;
            stuckCount++;
        } else {
            stuckCount = 0;
        }

        // On tickReady ticks an empty hazardMeter charges a hit; otherwise the meter drops by 1
        // when frameCount divides by (3 - difficulty), while extraItem exists and is not in state
        // 19, so difficulty 2 drains it on every such tick and difficulty 0 on every third frame.
        if (GameEngine.tickReady()) {
            if (hazardMeter == 0) {
                tryTakeHit();
            } else {
                if (GameEngine.extraItem != null && GameEngine.extraItem.state != 19
                        && GameEngine.frameCount % (3 - GameEngine.difficulty) == 0) {
                    hazardMeter--;
                }

                if (hazardMeter < 0) {
                    hazardMeter = 0;
                }
            }
        }

        // A running holdTimer caps mode at 1, dropping any bits; once it ends, mode 0 or 1 returns
        // to 2.
        if (GameEngine.holdTimer > 0) {
            if (mode > 1) {
                mode = 1;
            }
        } else if (mode <= 1) {
            mode = 2;
        }

        // Samples tiles before any test below reads them; wall pushes and floor lifting apply only
        // in states up to 51.
        snapToFloor(state <= 51);

        // The permission flags start each frame false; the states set them and the code after the
        // switch acts on them.
        checkLedge = false;
        allowJump = false;
        hopLeft = false;
        hopRight = false;
        allowAction = false;
        allowClimb = false;
        allowDrop = false;
        inJump = false;
        checkWater = false;

        // Nested labels route the states: a plain break out of the switch runs the landing-input
        // code, break air runs the shared jump code, break stand runs the stun cleanup and marker
        // before the ground tail, break idle goes straight to the ground tail (slide or
        // tryAction), and break done skips to the shared checks that follow.
        done: {
            idle: {
                stand: {
                    air: {
                        switch (state) {
                            case 0:
                                break stand;
                            case 1:
                            case 3:
                            case 9:
                            case 13:
                            case 31:
                            case 89:
                            case 141:
                                break idle;
                            case 2:
                                if (atFrameEnd()) {
                                    // At the end of the throw a behaviour-16 projectile leaves the
                                    // facing edge of the box at 3840 ahead and 1024 up, with 85
                                    // acceleration against its motion and gravity 512; it joins
                                    // the actor list and the hero returns to prevState.
                                    createChild(16, 15, 16, 200);
                                    spawned.facingLeft = facingLeft;
                                    spawned.posX = facingLeft ? bounds[0] : bounds[2];
                                    spawned.posY = bounds[1];
                                    spawned.velX = facingLeft ? -3840 : 3840;
                                    spawned.velY = -1024;
                                    spawned.accelX = facingLeft ? 85 : -85;
                                    spawned.accelY = 512;
                                    spawned.updateBounds();
                                    spawned.flags |= 0x10;
                                    GameEngine.addActor(spawned);
                                    setState(prevState);
                                }
                                break done;
                            case 4:
                                // The camera position is saved every frame; the hero freezes on
                                // the last frame until mask 45392 releases it with type 100 and
                                // makes self the engine's grab target.
                                GameEngine.savedCameraX = GameEngine.cameraX;
                                GameEngine.savedCameraY = GameEngine.cameraY;

                                if (atFrameEnd()) {
                                    velX = 0;
                                    flags |= 0x40;
                                }

                                if (GameEngine.isKeyPressed(45392)) {
                                    flags &= ~0x40;
                                    flags &= ~0x80;
                                    type = 100;
                                    GameEngine.grabTarget = self;
                                    GameEngine.consumeInput();
                                    tryAction();
                                }
                                break done;
                            case 5:
                            case 6:
                                // States 5 and 6 freeze on their last frame. State 5 then lands on
                                // the carrier's box bottom, centred, and becomes 6 when
                                // carrier.rangeMax is not 1 or effectTimer has reached
                                // effectTimerEnd, or without a carrier goes to 146; state 6
                                // returns to 0.
                                GameEngine.setAnchor(GameEngine.anchorA);

                                if (atFrameEnd()) {
                                    flags |= 0x40;

                                    if (state == 5) {
                                        if (carrier != null) {
                                            if (carrier.rangeMax != 1 || GameEngine.effectTimer == GameEngine.effectTimerEnd) {
                                                // Bit 0 of the carrier's rangeMin sets the exit
                                                // facing; a carrier with rangeMax 1 also switches
                                                // the anchor and stops the effect timer.
                                                facingLeft = (carrier.rangeMin & 1) != 0;
                                                posX = carrier.bounds[0] + carrier.bounds[2] >> 1;
                                                posY = carrier.bounds[3];
                                                updateBounds();

                                                if (carrier.rangeMax == 1) {
                                                    GameEngine.setAnchor(GameEngine.anchorB);
                                                    GameEngine.effectTimer = 0;
                                                }

                                                setState(6);
                                                linkTo(null);
                                            }
                                        } else {
                                            setState(146);
                                        }
                                    } else {
                                        setState(0);
                                    }

                                    velX = 0;
                                }
                                break done;
                            case 7:
                                endStun();
                                carried = null;
                                velX = 0;
                                velY = 0;
                                accelY = 0;

                                // Mask 16388, or mask 2 facing left or 8 facing right, jumps in
                                // 25; mask 2 facing right or 8 facing left jumps in 23. Mask 94324
                                // hands over to tryAction, the animation end stands in 89 under a
                                // head tile above 12 or else 0, and a matching slope starts a
                                // slide.
                                if (!GameEngine.isKeyPressed(16388) && (!facingLeft || !GameEngine.isKeyPressed(2)) && (facingLeft || !GameEngine.isKeyPressed(8))) {
                                    if (!facingLeft && GameEngine.isKeyPressed(2) || facingLeft && GameEngine.isKeyPressed(8)) {
                                        attached = null;
                                        setState(23);
                                    }
                                } else {
                                    setState(25);
                                    attached = null;
                                }

                                if (GameEngine.isKeyHeld(94324)) {
                                    attached = null;
                                    tryAction();
                                    break done;
                                }

                                if (atFrameEnd()) {
                                    attached = null;
                                    setState(tileHead > 12 ? 89 : 0);
                                    break done;
                                }

                                // Facing right on tiles 14 or 15, or left on 16 or 17, begins the
                                // slope slide.
                                if (!facingLeft && (tileFeet == 14 || tileFeet == 15) || facingLeft && (tileFeet == 17 || tileFeet == 16)) {
                                    startSlopeSlide();
                                }
                                break done;
                            case 8:
                                accelY = 0;
                                velY = 0;
                                velX = 0;

                                // State 8 holds still while mask 16388 stays held; releasing it
                                // hands control to tryAction, and the last frame drops the child.
                                if (!GameEngine.isKeyHeld(16388)) {
                                    tryAction();
                                    flags &= ~0x40;
                                }

                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                    releaseLink();
                                }
                                break done;
                            case 10:
                                // Event 13 is raised once, on the first tick of frame 1; the hero
                                // slides 3 pixels per frame against its facing until tryAction or
                                // tryIdle takes over at the end.
                                if (frame == 1 && tick == 0) {
                                    GameEngine.triggerEvent(13);
                                }

                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                velX = facingLeft ? 768 : -768;

                                if (atFrameEnd()) {
                                    flags |= 0x40;

                                    if (!tryAction()) {
                                        tryIdle();
                                    }
                                }
                                break done;
                            case 11:
                            case 12: {
                                // Knockback halves the horizontal speed each frame, 3072 then 1536
                                // then 768, and keeps any child on the hero; losing the floor with
                                // nothing grabbed starts a fall.
                                velX /= 2;
                                velY = 0;
                                accelY = 0;

                                if (attached != null) {
                                    attached.facingLeft = facingLeft;
                                    attached.posX = posX;
                                    attached.posY = posY;
                                }

                                if (!onFloor && grabbed == null) {
                                    launch(0);
                                }

                                // The push runs against the facing, so the tile behind the hero is
                                // the one that stops it.
                                if ((facingLeft ? tileRightA : tileLeftA) >= 19) {
                                    velX = 0;
                                }

                                if (atFrameEnd()) {
                                    attached = null;
                                    tryAction();
                                }
                                break done;
                            }
                            case 14:
                                // A tile of 19 or more ahead with a step of 1, 2 or 3 rows starts
                                // 159 to 161 unless something is grabbed. After more than 2
                                // running frames a full-height wall is climbed at once when a near
                                // ledge qualifies, or run up in 41 at -3072.
                                runTime++;

                                if (velX != 0) {
                                    int step = facingLeft ? stepLeft : stepRight;

                                    if ((facingLeft ? tileLeftA : tileRightA) >= 19) {
                                        if (step == 1 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(159);
                                            break done;
                                        }

                                        if (step == 2 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(160);
                                            break done;
                                        }

                                        if (step == 3 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(161);
                                            break done;
                                        }

                                        if (runTime > 2 && wallAhead()) {
                                            if (tryClimbNearLedge()) {
                                                accelY = 0;
                                                velY = 0;
                                                velX = 0;
                                                break done;
                                            }

                                            setState(41);
                                            velX = 0;
                                            velY = -3072;
                                            break done;
                                        }
                                    }
                                }
                                // Without a wall, running goes through the stun cleanup and
                                // tryAction, which keeps or changes the gait from input.
                                break stand;
                            case 15:
                                // The dash falls when the floor is gone and repeats the wall
                                // handling of 14; it keeps 3328 while mask 4112 (facing left) or
                                // 8256 (facing right) is held, otherwise a wall hands it to
                                // tryAction and open ground to the skid 16.
                                if (!onFloor && grabbed == null) {
                                    allowJump = false;
                                    launch(0);
                                    break done;
                                }

                                runTime++;

                                if (velX != 0) {
                                    int step = facingLeft ? stepLeft : stepRight;

                                    if ((facingLeft ? tileLeftA : tileRightA) >= 19) {
                                        if (step == 1 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(159);
                                            break done;
                                        }

                                        if (step == 2 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(160);
                                            break done;
                                        }

                                        if (step == 3 && grabbed == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(161);
                                            break done;
                                        }

                                        if (runTime > 2 && wallAhead()) {
                                            if (tryClimbNearLedge()) {
                                                accelY = 0;
                                                velY = 0;
                                                velX = 0;
                                                break done;
                                            }

                                            setState(41);
                                            velX = 0;
                                            velY = -3072;
                                            break done;
                                        }
                                    }
                                }

                                allowJump = true;

                                // Pending command 1 or 7 with commandReady turns the dash into the
                                // high jump 17: -7680 upward, a 4-tick stun, and the command
                                // consumed.
                                if (GameEngine.pendingCommand != 1 && GameEngine.pendingCommand != 7) {
                                    if (facingLeft ? GameEngine.isKeyHeld(4112) : GameEngine.isKeyHeld(8256)) {
                                        velX = facingLeft ? -3328 : 3328;
                                        break done;
                                    }

                                    if (isBlockedAhead()) {
                                        tryAction();
                                        break done;
                                    }

                                    setState(16);
                                    break done;
                                }

                                if (GameEngine.commandReady) {
                                    setState(17);
                                    GameEngine.consumeInput();
                                    startStun(4);
                                    velY = -7680;
                                    GameEngine.commandReady = false;
                                    GameEngine.pendingCommand = -1;
                                }
                                break done;
                            case 16:
                                if (!onFloor && grabbed == null) {
                                    allowJump = false;
                                    launch(0);
                                    break done;
                                }

                                runTime = 0;
                                allowJump = true;

                                if (GameEngine.pendingCommand != 1 && GameEngine.pendingCommand != 7) {
                                    // The skid brakes with an acceleration of 208 against the
                                    // facing and ends at its last frame, on mask 12368 or at a
                                    // wall.
                                    accelX = facingLeft ? 208 : -208;
                                } else if (GameEngine.commandReady) {
                                    setState(17);
                                    GameEngine.consumeInput();
                                    startStun(4);
                                    velY = -7680;
                                    GameEngine.commandReady = false;
                                    GameEngine.pendingCommand = -1;
                                }

                                if (!atFrameEnd() && !GameEngine.isKeyPressed(12368) && !isBlockedAhead()) {
                                    break done;
                                }

                                tryAction();
                                break done;
                            case 17:
                            case 20:
                            case 21:
                            case 25:
                            case 26:
                            case 44:
                                // These jump states use the shared jump code with inJump set,
                                // which the wall grab requires.
                                inJump = true;
                                break air;
                            case 18:
                            case 43:
                            case 51:
                                inJump = true;
                                // Falling states check landing first, then tile 7, chimneys and
                                // walls, and move to 43 once their animation ends.
                                checkLedge = true;
                                allowClimb = true;
                                checkWater = true;

                                if (selectedItem == 2) {
                                    allowAction = true;
                                }

                                // Landing on solid tile, or on tile 3, hands off to self (the hero
                                // as Enemy); tile 3 is passed as the flag.
                                if (prevState != 144 && tileFeet >= 12 && tileAboveFeet >= 12 && tileAboveFeet != 23
                                        || tileFeet >= 12 || tileBelowFeet >= 12 || tileFeet == 3 || tileBelowFeet == 3) {
                                    self.landOnTile(tileFeet == 3 || tileBelowFeet == 3);
                                    break done;
                                }

                                // Tile 7 at head and feet leads to state 53, aligned with mask 40
                                // (vertical centre and column centre).
                                if (tileHead == 7 && tileFeet == 7) {
                                    alignTo(53, 40);
                                    velX = 0;
                                    velY = 0;
                                    break done;
                                }

                                accelY = 1536;

                                // A chimney holds the hero in 37, descending at 1536 with no
                                // gravity; velX is 1 only around the snapToFloor call.
                                if (isInChimney()) {
                                    alignTo(37, 32);
                                    velX = 1;
                                    snapToFloor(true);
                                    velX = 0;
                                    velY = 1536;
                                    accelY = 0;
                                } else if (isBlockedAhead()) {
                                    // Wall grab: needs param2 armed by masks 16388, 8264 or 4114
                                    // in the tail, no ceiling hit, a previous state other than 144
                                    // and tile 20 on the facing side. posX then sits one pixel
                                    // inside the column: facing right with bounds[2] 100 gives 4 *
                                    // 24 + 23 = 119.
                                    if (inJump && prevState != 144 && param2 != 0 && !hitCeiling
                                            && (!facingLeft ? tileRightA == 20 : tileLeftA == 20)) {
                                        param2 = 0;
                                        accelY = 0;
                                        accelX = 0;
                                        velY = 0;
                                        velX = 0;

                                        if (facingLeft) {
                                            posX = bounds[0] / 24 * 24 + 1;
                                        } else {
                                            posX = bounds[2] / 24 * 24 + 24 - 1;
                                        }

                                        setState(145);
                                        break done;
                                    }

                                    if (velX != 0) {
                                        // Against any other wall the horizontal speed drops to 512
                                        // in the same direction.
                                        velX = velX > 0 ? 512 : -512;
                                    }
                                }

                                // Falling states move to 43 when their animation ends, and 43
                                // stays in 43.
                                if (state != 43 && atFrameEnd()) {
                                    setState(43);
                                }
                                break done;
                            case 19:
                                velY = 0;
                                velX = 0;

                                // States 19, 22 and 24 hold still for a wind-up and then launch:
                                // 20 and 25 at 2304 ahead and -5120, 23 at 2560 against the facing
                                // and -6144.
                                if (atFrameEnd()) {
                                    setState(20);
                                    velX = facingLeft ? -2304 : 2304;
                                    velY = -5120;
                                }
                                break done;
                            case 22:
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    setState(23);
                                    velX = facingLeft ? 2560 : -2560;
                                    velY = -6144;
                                }
                                break done;
                            case 23:
                            case 27:
                            case 30:
                            case 123:
                            case 124:
                                break air;
                            case 24:
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    // State 24 drops its child only on ticks where tickReady is
                                    // true.
                                    if (GameEngine.tickReady()) {
                                        releaseLink();
                                    }

                                    setState(25);
                                    velX = facingLeft ? -2304 : 2304;
                                    velY = -5120;
                                }
                                break done;
                            case 33:
                                allowJump = true;

                                // The slide continues only on tiles 12 to 17 and 24 to 27; any
                                // other feet tile ends it in the fall 51.
                                if (tileFeet != 13 && tileFeet != 12 && tileFeet != 24 && tileFeet != 25
                                        && tileFeet != 26 && tileFeet != 27 && tileFeet != 14
                                        && tileFeet != 15 && tileFeet != 16 && tileFeet != 17) {
                                    if (GameEngine.tickReady()) {
                                        releaseLink();
                                    }

                                    setState(51);
                                }
                                break done;
                            case 35:
                                if (carrier == null) {
                                    launch(0);
                                }
                                break done;
                            case 36:
                                // Mask 33024 drops at once, keeping the current vertical speed.
                                if (GameEngine.isKeyPressed(33024)) {
                                    launch(velY);
                                }
                                break done;
                            case 37:
                                // Moves posX so the box edge on the far side lies on a column
                                // boundary: facing left with a right edge at 100, 100 % 24 = 4 and
                                // posX grows by 20. Outside the chimney the hero goes to 36 with
                                // no speed.
                                if (facingLeft) {
                                    if (bounds[2] % 24 != 0) {
                                        posX += 24 - bounds[2] % 24;
                                    }
                                } else if (bounds[0] % 24 != 0) {
                                    posX -= bounds[0] % 24;
                                }

                                if (!isInChimney()) {
                                    setState(36);
                                    velY = 0;
                                }

                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break done;
                            case 38:
                            case 40:
                                if (!onFloor && grabbed == null) {
                                    allowJump = false;
                                    launch(0);
                                    break done;
                                }

                                // State 38 keeps 4608; both 38 and 40 stop and centre on centerX
                                // at a wall, and at the end return to 89 or 0, where a fresh floor
                                // sample picks 89 under a head tile above 12.
                                if (state == 38) {
                                    velX = facingLeft ? -4608 : 4608;
                                }

                                if (isBlockedAhead() && velX != 0) {
                                    velX = 0;
                                    alignTo(state, 4);
                                }

                                if (atFrameEnd()) {
                                    velX = 0;
                                    setState(prevState == 89 ? 89 : 0);

                                    if (state == 0) {
                                        measureFloor();

                                        if (tileHead > 12) {
                                            setState(89);
                                        }
                                    }
                                }
                                break done;
                            case 39:
                            case 85:
                            case 86:
                                if (carrier == null) {
                                    tryAction();
                                }

                                allowJump = true;
                                break done;
                            case 41:
                                checkLedge = true;
                                // Gravity is 512 while mask 4112 (facing left) or 8256 (facing
                                // right) stays held and the hero rises; each animation end looks
                                // for a ledge at the row 12 pixels below the box top or the one
                                // above, then tries tryClimbNearLedge. Otherwise the hero slides
                                // down in 42 at 1536.
                                accelY = 512;

                                if ((facingLeft ? GameEngine.isKeyHeld(4112) : GameEngine.isKeyHeld(8256)) && velY < 0) {
                                    allowClimb = true;

                                    if (atFrameEnd()) {
                                        boolean found = false;
                                        int row = (bounds[1] + 12) / 24;
                                        int wallCol;
                                        int openCol;

                                        if (facingLeft) {
                                            wallCol = (bounds[0] - 6) / 24;
                                            openCol = wallCol + 1;
                                        } else {
                                            wallCol = (bounds[2] + 6) / 24;
                                            openCol = wallCol - 1;
                                        }

                                        for (int k = 0; k < 2; k++) {
                                            row -= k;

                                            if (GameEngine.tileAt(wallCol, row) >= 19
                                                    && GameEngine.tileAt(wallCol, row - 1) <= 0
                                                    && GameEngine.tileAt(openCol, row) <= 0
                                                    && GameEngine.tileAt(openCol, row - 1) <= 0) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (found && tryClimbNearLedge()) {
                                            accelY = 0;
                                            velY = 0;
                                            velX = 0;
                                        }
                                    }
                                    break done;
                                }

                                allowClimb = false;
                                velX = 0;
                                velY = 1536;
                                alignTo(42, 36);
                                break done;
                            case 42:
                                // Mask 16388, 8264 facing left or 4114 facing right kick off
                                // through 113; losing tile 20 on the facing side starts a fall,
                                // and a feet tile of 19 or more ends the slide through tryAction.
                                if (GameEngine.isKeyHeld(16388)
                                        || facingLeft && GameEngine.isKeyHeld(8264)
                                        || !facingLeft && GameEngine.isKeyHeld(4114)) {
                                    setState(113);
                                }

                                if ((facingLeft ? tileLeftA : tileRightA) != 20) {
                                    launch(0);
                                }

                                if (tileFeet >= 19) {
                                    tryAction();
                                }
                                break done;
                            case 45:
                                // These states hold only while the head tile is 5: elsewhere posY
                                // moves to the box bottom and the hero falls. Inside, posY sits at
                                // the row centre, a box top of 100 giving 4 * 24 + 12 = 108.
                                if (tileHead != 5) {
                                    posY = bounds[3];
                                    setState(51);
                                    break done;
                                }

                                posY = bounds[1] / 24 * 24 + 12;
                                velX = 0;

                                // Item 1 with mask 65568 aims in 49; any other item plays 47 on
                                // that mask.
                                if (selectedItem == 1 && GameEngine.isKeyPressed(65568)) {
                                    setState(49);
                                    updateBounds();
                                    updateAim();
                                } else if (GameEngine.isKeyPressed(65568)) {
                                    setState(47);
                                    break done;
                                }

                                // Mask 4112 facing left or 8256 facing right moves at 1536 in 45;
                                // the mask for the other side turns around.
                                if (facingLeft ? GameEngine.isKeyHeld(4112) : GameEngine.isKeyHeld(8256)) {
                                    setState(45);
                                    velX = facingLeft ? -1536 : 1536;
                                    break done;
                                }

                                if (facingLeft ? GameEngine.isKeyPressed(8256) : GameEngine.isKeyHeld(4112)) {
                                    facingLeft = !facingLeft;
                                    break done;
                                }

                                if (atFrameEnd()) {
                                    setState(46);
                                }
                                break done;
                            case 46:
                            case 49:
                                // States 46 and 49 follow the item: item 1 keeps the aiming form
                                // 49, anything else drops to item 0 and 46.
                                if (selectedItem == 1) {
                                    setState(49);
                                } else {
                                    useItem(0);
                                    setState(46);
                                }

                                // On a behaviour-22 carrier in state 28: mask 1 cues sound 16 and
                                // sets the notice actor to 2, 65568 plays 47, 33024 falls in 51,
                                // and mask 16388, 2 facing left or 8 facing right jump in 26.
                                if (carrier != null && carrier.behavior == 22 && carrier.state == 28) {
                                    if (GameEngine.isKeyPressed(1)) {
                                        GameEngine.cueSound(16);
                                        GameEngine.noticeActor.setState(2);
                                    }

                                    if (state == 49) {
                                        updateAim();
                                    }

                                    if (state != 49 && state != 50 && GameEngine.isKeyPressed(65568)) {
                                        setState(47);
                                        break done;
                                    }

                                    if (GameEngine.isKeyHeld(33024)) {
                                        setState(51);
                                        break done;
                                    }

                                    if (!GameEngine.isKeyHeld(16388) && (facingLeft ? !GameEngine.isKeyHeld(2) : !GameEngine.isKeyHeld(8))) {
                                        if (facingLeft ? GameEngine.isKeyPressed(8256) : GameEngine.isKeyHeld(4112)) {
                                            facingLeft = !facingLeft;
                                        }
                                        break done;
                                    }

                                    setState(26);
                                    break done;
                                }

                                // Without that carrier the tile-5 rule and row centring of state
                                // 45 apply, and the facing mask starts 45.
                                if (tileHead != 5) {
                                    posY = bounds[3];
                                    setState(51);
                                    break done;
                                }

                                posY = bounds[1] / 24 * 24 + 12;
                                velX = 0;

                                if (GameEngine.isKeyPressed(1)) {
                                    GameEngine.cueSound(16);
                                    GameEngine.noticeActor.setState(2);
                                }

                                if (state == 49) {
                                    updateAim();
                                }

                                if (state != 49 && state != 50 && GameEngine.isKeyPressed(65568)) {
                                    setState(47);
                                    break done;
                                }

                                if (GameEngine.isKeyHeld(33024)) {
                                    posY = bounds[3];
                                    setState(51);
                                    break done;
                                }

                                if (facingLeft ? GameEngine.isKeyHeld(4112) : GameEngine.isKeyHeld(8256)) {
                                    setState(45);
                                    break done;
                                }

                                if (facingLeft ? GameEngine.isKeyPressed(8256) : GameEngine.isKeyHeld(4112)) {
                                    facingLeft = !facingLeft;
                                }
                                break done;
                            case 47:
                            case 48:
                                // States 47 and 48 stand still until their end, then return to 46.
                                velX = 0;

                                if (atFrameEnd()) {
                                    setState(46);
                                }
                                break done;
                            case 50:
                                if (atFrameEnd()) {
                                    setState(49);
                                }
                                break done;
                            case 52:
                            case 53:
                            case 55:
                            case 56:
                            case 81:
                            case 82:
                                if (!atFrameEnd()) {
                                    break done;
                                }

                                // At their last frame 52 turns around and, like 53, 55, 81 and 82,
                                // leaves the switch for the landing-input code; 56 instead steps
                                // past the box edge it faced and jumps in 25 or falls in 51
                                // depending on mask 10.
                                if (state == 52) {
                                    facingLeft = !facingLeft;
                                    GameEngine.consumeInput();
                                    break;
                                }

                                if (state == 56) {
                                    // The align mask places posX on the box edge of the old
                                    // facing, 2048 for left and 4096 for right, using the box
                                    // after alignTo has applied the new state.
                                    int alignMask = facingLeft ? 2048 : 4096;
                                    facingLeft = !facingLeft;
                                    posX = facingLeft ? bounds[0] : bounds[2];
                                    velX = facingLeft ? -2048 : 2048;
                                    velY = -512;

                                    if (!GameEngine.isKeyHeld(10) && !GameEngine.isKeyHeld(10) && !GameEngine.isKeyPressed(10) && !GameEngine.isKeyPressed(10)) {
                                        alignTo(51, alignMask);
                                        break done;
                                    }

                                    alignTo(25, alignMask);
                                    break done;
                                }
                                break;
                            case 54:
                            case 80:
                                break;
                            case 58:
                                // Health is zeroed, the child dropped and event 12 raised once, on
                                // frame 1, tick 0; horizontal motion shrinks to a quarter each
                                // frame, and the return skips every check after the switch, the
                                // trap test included.
                                if (frame == 1 && tick == 0) {
                                    scores[1] = 0;
                                    attached = null;
                                    GameEngine.triggerEvent(12);
                                }

                                velX >>= 2;
                                velY = 0;
                                accelY = 0;

                                if (atFrameEnd()) {
                                    GameEngine.cueSound(12);
                                }
                                return;
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 83:
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 100:
                            case 133:
                            case 137:
                            case 151:
                                // These states run no code of their own and go straight to the
                                // shared checks after the switch.
                                break done;
                            case 64:
                                if (atFrameEnd()) {
                                    setState(68);
                                }
                                break done;
                            case 144:
                                // State 144 has no break: after its own end check, the state-65
                                // code below runs in the same frame.
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    posY = bounds[3];
                                    setState(51);
                                }
                            case 65:
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    // At their end 65 and 66 go to 74 while mask 127999 is held
                                    // and to 68 otherwise; 68 returns to 66 on that mask.
                                    if (GameEngine.isKeyHeld(127999)) {
                                        setState(74);
                                    } else {
                                        setState(68);
                                    }
                                }
                                break done;
                            case 66:
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    if (GameEngine.isKeyHeld(127999)) {
                                        setState(74);
                                    } else {
                                        setState(68);
                                    }
                                }
                                break done;
                            case 68:
                                if (!GameEngine.isKeyPressed(127999) && !GameEngine.isKeyHeld(127999)) {
                                    break done;
                                }

                                setState(66);
                                break done;
                            case 69:
                                // State 69 climbs up through 71 at once unless it came from the
                                // slide 72, in which case it waits for mask 16388, 4114 facing
                                // left or 8264 facing right; allowDrop lets mask 33024 drop off in
                                // the tail.
                                if (prevState != 72
                                        || GameEngine.isKeyHeld(16388)
                                        || facingLeft && GameEngine.isKeyHeld(4114)
                                        || !facingLeft && GameEngine.isKeyHeld(8264)) {
                                    setState(71);
                                }

                                allowDrop = true;
                                break done;
                            case 70:
                                allowDrop = true;

                                // The 40-frame timer from tryClimbFarLedge runs down here; at 0,
                                // or when the tile beside the hand at posY + 12 is below 12, the
                                // hero lets go, moves down by its box height and falls. Climb
                                // input drops the marker and climbs through 71.
                                if (--timer == 0
                                        || GameEngine.tileAt((posX + (facingLeft ? -12 : 12)) / 24, (posY + 12) / 24) < 12) {
                                    releaseLink();
                                    posY += bounds[3] - bounds[1];
                                    launch(0);
                                    break done;
                                }

                                if (!GameEngine.isKeyHeld(16388)
                                        && (!facingLeft || !GameEngine.isKeyHeld(4114))
                                        && (facingLeft || !GameEngine.isKeyHeld(8264))) {
                                    break done;
                                }

                                releaseLink();
                                setState(71);
                                break done;
                            case 71:
                                if (atFrameEnd()) {
                                    // The climb ends 12 pixels further forward, standing in 89
                                    // under a head tile above 12 or else 0, aligned with mask 9
                                    // (column centre, then the state).
                                    posX += facingLeft ? -12 : 12;
                                    alignTo(tileHead > 12 ? 89 : 0, 9);
                                }
                                break done;
                            case 72:
                                if (atFrameEnd()) {
                                    setState(69);
                                }
                                break done;
                            case 74:
                                if (GameEngine.isKeyReleased(127999)) {
                                    // Releasing mask 127999 launches jump 21 with a strength set
                                    // by the frame reached: frames 0 to 3 give 2304 and -3840
                                    // after a 20-pixel hop up, 4 to 8 give 1792 and -2560 after 10
                                    // up, and later frames 3328 and -3840 from 30 pixels ahead.
                                    if (frame <= 3) {
                                        posX += facingLeft ? -20 : 20;
                                        posY -= 20;
                                        velX = facingLeft ? -2304 : 2304;
                                        velY = -3840;
                                    } else if (frame <= 8) {
                                        posX += facingLeft ? -20 : 20;
                                        posY -= 10;
                                        velX = facingLeft ? -1792 : 1792;
                                        velY = -2560;
                                    } else {
                                        posX += facingLeft ? -30 : 30;
                                        posY += 0;
                                        velX = facingLeft ? -3328 : 3328;
                                        velY = -3840;
                                    }

                                    setState(21);
                                    GameEngine.consumeInput();
                                }
                                break done;
                            case 76:
                                if (atFrameEnd()) {
                                    alignTo(51, 32);
                                }
                                break done;
                            case 77:
                            case 78:
                            case 79:
                            case 163:
                            case 164:
                            case 166:
                            case 167:
                                // Combo states block actions, let checkCombos queue a follow-up,
                                // and at the last frame enter the queued state or let tryAction
                                // choose.
                                allowAction = false;
                                checkCombos();

                                if (atFrameEnd()) {
                                    if (pendingState != -1) {
                                        setState(pendingState);
                                        pendingState = -1;
                                    } else {
                                        tryAction();
                                    }
                                }
                                break done;
                            case 87:
                                allowJump = true;
                                break done;
                            case 88:
                            case 90:
                                // 88 ends in 89 and 90 in 1.
                                if (atFrameEnd()) {
                                    if (state == 88) {
                                        setState(89);
                                    } else {
                                        setState(1);
                                    }
                                }
                                break done;
                            case 92:
                            case 94:
                            case 95:
                                // Riding states fall once the carrier is gone.
                                if (carrier == null) {
                                    launch(0);
                                }
                                break done;
                            case 93:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;

                                if (carrier == null) {
                                    launch(0);
                                }

                                // At the end the hero turns, kicks off into 44 at 3328 and -4352
                                // (0 under a head tile 20) centred with mask 36, sets the carrier
                                // to 21 and unlinks.
                                if (atFrameEnd()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -3328 : 3328;
                                    velY = tileHead == 20 ? 0 : -4352;
                                    alignTo(44, 36);
                                    carrier.setState(21);
                                    linkTo(null);
                                }
                                break done;
                            case 101:
                                if (atFrameEnd()) {
                                    setState(96);
                                }
                                break done;
                            case 102:
                                if (atFrameEnd()) {
                                    // 102 finishes 36 pixels further forward and falls.
                                    posX += facingLeft ? -36 : 36;
                                    setState(51);
                                }
                                break done;
                            case 103:
                                velY = 0;

                                // 103 and 104 alternate on mask 65568, with vertical speed held at
                                // 0.
                                if (GameEngine.isKeyPressed(65568)) {
                                    setState(104);
                                }
                                break done;
                            case 104:
                                velY = 0;

                                if (atFrameEnd()) {
                                    setState(103);
                                }
                                break done;
                            case 105:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    setState(106);
                                }
                                break done;
                            case 106:
                                velX = facingLeft ? -1280 : 1280;
                                velY = 0;
                                accelY = 0;
                                accelX = 0;

                                if (atFrameEnd()) {
                                    // 106 creeps at 1280 and at its end moves 45 pixels ahead and
                                    // 72 down, three rows, before falling.
                                    posX += facingLeft ? -45 : 45;
                                    posY += 72;
                                    setState(51);
                                }
                                break done;
                            case 107:
                                // 107 waits for the cursor's 0x80 bit; item 1 with no ammo then
                                // drops to item 0, otherwise the hero stands and input is
                                // consumed.
                                if ((GameEngine.cursor.flags & 0x80) != 0) {
                                    if (selectedItem == 1 && ammo <= 0) {
                                        useItem(0);
                                        tryAction();
                                    } else {
                                        setState(0);
                                        tryAction();
                                        GameEngine.consumeInput();
                                    }
                                }
                                break done;
                            case 108:
                                // 108 keeps aiming through updateAim until mask 12368 is held.
                                if (GameEngine.isKeyHeld(12368)) {
                                    setState(0);
                                    tryAction();
                                    break done;
                                }

                                updateAim();
                                break done;
                            case 109:
                                // 109 moves to 107 on any even frame, so frame 0 after setState
                                // switches on the next update.
                                if (frame % 2 == 0) {
                                    setState(107);
                                }
                                break done;
                            case 110:
                                // 110 stands still with a behaviour-14 child created once 40
                                // pixels above its box top, freezing on the last frame.
                                spawnAt(8, posX, bounds[1] - 40);
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break done;
                            case 111:
                                // 111 waits for its end, then consumes input and falls.
                                velY = 0;

                                if (atFrameEnd()) {
                                    GameEngine.consumeInput();
                                    launch(0);
                                }
                                break done;
                            case 113:
                            case 145:
                                // 113 and 145 kick away from the wall at their end: facing flips,
                                // 3328 across and -4352 up, or a plain fall when the head tile is
                                // 20.
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -3328 : 3328;
                                    velY = tileHead == 20 ? 0 : -4352;

                                    if (velY == 0) {
                                        launch(0);
                                    } else {
                                        alignTo(44, 36);
                                    }
                                }
                                break done;
                            case 116:
                                // 116 adds gravity and then shares the grapple code: 114 and 115
                                // step the hook only once their last frame is reached and frozen
                                // with 0x40, while 152 without a carrier only stops on a tile 20
                                // under the feet.
                                accelY = 1536;
                            case 114:
                            case 115:
                            case 152:
                                if (state == 152 && carrier == null) {
                                    if (tileFeet == 20) {
                                        accelY = 0;
                                        velY = 0;
                                    }
                                    break done;
                                }

                                if (state == 116) {
                                    updateGrapple();
                                    break done;
                                }

                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                    updateGrapple();
                                }
                                break done;
                            case 117:
                            case 118:
                                lastNear = null;
                                // Swinging clears lastNear and hands the frame to updateSwing.
                                updateSwing();
                                break done;
                            case 119:
                                velX = 0;
                                velY = 0;

                                // 119 holds still into 121, which slides at 2304 against its
                                // facing until tryAction takes over at the end.
                                if (atFrameEnd()) {
                                    setState(121);
                                }
                                break done;
                            case 121:
                                velX = facingLeft ? 2304 : -2304;

                                if (atFrameEnd()) {
                                    tryAction();
                                }
                                break done;
                            case 122:
                                if (frame == 1 && tick == 0) {
                                    if (carrier.attached != null) {
                                        carrier.releaseLink();
                                    }

                                    // Aims at the carrier's position nine velocity steps ahead,
                                    // divided by 8: a still carrier 2560 units (10 pixels) ahead
                                    // gives velX 320.
                                    velX = (carrier.fixedX + carrier.velX * 9 - fixedX) / 8;
                                    velY = (carrier.fixedY + carrier.velY * 9 - fixedY) / 8;
                                }

                                if (atFrameEnd()) {
                                    // At the end the hero unlinks and leaps away in 123 at 4608
                                    // ahead and -5120.
                                    lastNear = null;
                                    linkTo(null);
                                    setState(123);
                                    velX = facingLeft ? -4608 : 4608;
                                    velY = -5120;
                                }
                                break done;
                            case 131:
                            case 132:
                                if (attached == null && frame >= 6) {
                                    // From frame 6, 131 and 132 spawn a screen-anchored child 45
                                    // pixels above the screen centre and freeze at their end.
                                    spawnChildAt(17, 45);
                                }

                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break done;
                            case 135:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    // 135 ends turned around in 133.
                                    facingLeft = !facingLeft;
                                    setState(133);
                                }
                                break done;
                            case 136:
                                if (atFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break done;
                            case 143:
                                velY = 0;
                                velX = 0;

                                if (atFrameEnd()) {
                                    if (carrier != null) {
                                        // At its end 143 gives the carrier a type one less than
                                        // the hero's and moves to 144.
                                        carrier.type = type - 1;
                                    }

                                    setState(144);
                                }
                                break done;
                            case 146:
                                // 146 sets type 99 and leaves through 147 on mask 33024.
                                type = 99;

                                if (GameEngine.isKeyHeld(33024)) {
                                    setState(147);
                                }
                                break done;
                            case 147:
                                if (atFrameEnd()) {
                                    setState(0);
                                }
                                break done;
                            case 148:
                                // Landing ends the hold through tryAction. While the 18-frame
                                // timer runs and the feet stay on tile 3, masks 4112 and 8256 move
                                // in 149 and the jump masks start 19; otherwise the hero falls and
                                // moves 25 pixels further down.
                                if (onFloor) {
                                    tryAction();
                                    break done;
                                }

                                if (timer-- > 0 && tileFeet == 3) {
                                    if (GameEngine.isKeyHeld(4112)) {
                                        facingLeft = true;
                                        setState(149);
                                        break done;
                                    }

                                    if (GameEngine.isKeyHeld(8256)) {
                                        facingLeft = false;
                                        setState(149);
                                        break done;
                                    }

                                    if (!GameEngine.isKeyPressed(16388) && (!facingLeft || !GameEngine.isKeyPressed(2)) && (facingLeft || !GameEngine.isKeyPressed(8))) {
                                        break done;
                                    }

                                    setState(19);
                                    break done;
                                }

                                launch(0);
                                posY += 25;
                                break done;
                            case 149:
                                // 149 moves at 2560, stopped by tiles of 12 or more on the side of
                                // motion; leaving tile 3 falls, landing stands, and at its end the
                                // hero rests in 148 with timer 18.
                                velX = facingLeft ? -2560 : 2560;

                                if (tileLeftA >= 12 && velX < 0) {
                                    velX = 0;
                                }

                                if (tileRightA >= 12 && velX > 0) {
                                    velX = 0;
                                }

                                if (onFloor) {
                                    tryAction();
                                    break done;
                                }

                                if (tileFeet != 3) {
                                    launch(0);
                                    break done;
                                }

                                if (!GameEngine.isKeyPressed(16388) && (!facingLeft || !GameEngine.isKeyPressed(2)) && (facingLeft || !GameEngine.isKeyPressed(8))) {
                                    if (GameEngine.isKeyHeld(4112)) {
                                        facingLeft = true;
                                        setState(149);
                                    } else if (GameEngine.isKeyHeld(8256)) {
                                        facingLeft = false;
                                        setState(149);
                                    }

                                    if (atFrameEnd()) {
                                        accelY = 0;
                                        accelX = 0;
                                        velY = 0;
                                        velX = 0;
                                        timer = 18;
                                        setState(148);
                                    }
                                    break done;
                                }

                                setState(19);
                                break done;
                            case 153:
                                // 153 stops all motion, then shares the end-of-animation tryAction
                                // of 154 and 155.
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                            case 154:
                            case 155:
                                if (atFrameEnd()) {
                                    tryAction();
                                }
                                break done;
                            case 159:
                            case 160:
                            case 161:
                                if (atFrameEnd()) {
                                    if (grabbed == null) {
                                        // At the end the hero rises one row per step, 24 pixels
                                        // for 159, 48 for 160 and 72 for 161, or onto the top of
                                        // the grabbed box, moves half its box width forward and
                                        // stands aligned with mask 9.
                                        posY -= (state - 159 + 1) * 24;
                                    } else {
                                        posY = grabbed.bounds[1] + 1;
                                    }

                                    posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    alignTo(0, 9);
                                }
                                break done;
                            default:
                                // Any other state ends its animation in tryAction, or in a fall
                                // when that fails.
                                if (atFrameEnd() && !tryAction()) {
                                    launch(0);
                                }
                                break done;
                        }

                        // landing: turn, drop, crouch or stand depending on input
                        if (GameEngine.isKeyHeld(12378)) {
                            velY = 0;

                            if (!facingLeft && GameEngine.isKeyHeld(4114) || facingLeft && GameEngine.isKeyHeld(8264)) {
                                setState(56);
                                break done;
                            }

                            setState(52);
                            break done;
                        }

                        // Tile 7 at the head with mask 16388 starts 80, rising at 1536.
                        if (tileHead == 7 && GameEngine.isKeyHeld(16388)) {
                            setState(80);
                            velY = -1536;
                            break done;
                        }

                        // Mask 33024 on the floor turns round in place, aligned with mask 8193
                        // (8192 | 1); in the air it falls at 2560 unless tile 7 is at or below the
                        // feet, where it descends in 55 at 2048.
                        if (GameEngine.isKeyHeld(33024)) {
                            if (onFloor) {
                                alignTo(0, 8193);
                                facingLeft = !facingLeft;
                                velY = 0;
                                GameEngine.consumeInput();
                                break done;
                            }

                            if (tileFeet != 7 && tileBelowFeet != 7) {
                                launch(2560);
                                break done;
                            }

                            setState(55);
                            velY = 2048;
                            break done;
                        }

                        // Mask 65568 plays 81; with no input the hero settles in 54.
                        if (GameEngine.isKeyPressed(65568)) {
                            setState(81);
                            velY = 0;
                            break done;
                        }

                        setState(54);
                        velY = 0;
                        break done;
                    }

                    // jump states
                    checkLedge = true;
                    allowClimb = true;
                    checkWater = true;

                    if (selectedItem == 2) {
                        allowAction = true;
                    }

                    // Gravity 1536 applies to every jump state.
                    accelY = 1536;

                    // Take-off speeds are set once, on the first tick of frame 1, except for 21,
                    // whose speeds come from state 74. Across: 23 at 2560 and 30 at 1152 against
                    // the facing, 17 at 4864 and 44 at 3328 ahead, 27 none, others 2304 ahead. Up:
                    // -6144 for 23, -5888 for 124, -4352 for 44, -7680 for 17, -5120 otherwise.
                    if (frame == 1 && tick == 0 && state != 21) {
                        if (state == 23) {
                            velX = facingLeft ? 2560 : -2560;
                        } else if (state == 30) {
                            velX = facingLeft ? 1152 : -1152;
                        } else if (state == 17) {
                            velX = facingLeft ? -4864 : 4864;
                        } else if (state == 44) {
                            velX = facingLeft ? -3328 : 3328;
                        } else if (state == 27) {
                            velX = 0;
                        } else {
                            velX = facingLeft ? -2304 : 2304;
                        }

                        if (state == 23) {
                            velY = -6144;
                        } else if (state == 124) {
                            velY = -5888;
                        } else if (state == 44) {
                            velY = -4352;
                        } else if (state == 17) {
                            velY = -7680;
                        } else {
                            velY = -5120;
                        }
                    }

                    // The same wall grab as the falling states; otherwise 25, 30, 17 and 21 slow
                    // to 512 against the wall.
                    if (isBlockedAhead()) {
                        if (inJump && prevState != 144 && param2 != 0 && !hitCeiling
                                && (!facingLeft ? tileRightA == 20 : tileLeftA == 20)) {
                            param2 = 0;
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;

                            if (facingLeft) {
                                posX = bounds[0] / 24 * 24 + 1;
                            } else {
                                posX = bounds[2] / 24 * 24 + 24 - 1;
                            }

                            setState(145);
                            break done;
                        }

                        if (state == 25 || state == 30 || state == 17 || state == 21) {
                            velX = velX > 0 ? 512 : -512;
                        }
                    }

                    // A head tile of 20 or more, other than 23, while rising ends the jump in a
                    // fall.
                    if (tileHead >= 20 && tileHead != 23 && velY < 0) {
                        launch(0);
                    }

                    if (state == 123) {
                        GameEngine.consumeInput();
                    }

                    if (state == 123) {
                        allowClimb = false;
                    }

                    // Coming down onto a tile of 12 or more at or below the feet hands off to
                    // self.landOnTile without the tile-3 flag.
                    if (velY > 0 && (tileFeet >= 12 && tileAboveFeet >= 12 && tileAboveFeet != 23 || tileFeet >= 12 || tileBelowFeet >= 12)) {
                        self.landOnTile(false);
                    }

                    if (tileHead == 7 && tileFeet == 7) {
                        alignTo(53, 40);
                        velX = 0;
                        velY = 0;
                        break done;
                    }

                    // At the end the high jump 17 becomes 18 and every other jump 51, centred with
                    // mask 36 (32 | 4), and the tiles are sampled again for the new box.
                    if (atFrameEnd()) {
                        if (state == 17) {
                            alignTo(18, 36);
                        } else {
                            alignTo(51, 36);
                        }

                        snapToFloor(true);
                    }
                    break done;
                }

                // States 0 and 14 end any stun and, on tickReady ticks, refresh the marker child
                // before the ground tail.
                endStun();

                if (GameEngine.tickReady()) {
                    attachMarker(7, facingLeft, posX, posY);
                }
            }

            // State 89 never carries horizontal speed into the tail.
            if (state == 89) {
                velX = 0;
            }

            // Mask 33024 tries a wall slide first; otherwise tryAction picks the next ground
            // state, and a failure falls with jumping disabled.
            if (GameEngine.isKeyHeld(33024) && trySlide()) {
                attached = null;
            } else if (!tryAction()) {
                attached = null;
                allowJump = false;
                launch(0);
            }
        }

        // Outside knockback a child in state 14 is dropped.
        if (state != 11 && attached != null && attached.state == 14) {
            attached = null;
        }

        // Tile 2 at the feet or head, or onTrap, leads to the death at the end unless the hero is
        // in 131 or 132; every other frame runs the shared checks below.
        if (tileFeet != 2 && tileHead != 2 && !onTrap() || state == 131 || state == 132) {
            // Tile 6 at head or feet counts as a hit through event 18.
            if (tileHead == 6 || tileFeet == 6) {
                handleEvent(18, 0, 0, self);
            }

            // Mode bit 8 blocks this frame's actions and is then cleared, and mode 0 advances to
            // 1; bit 4 likewise skips the action block once.
            if ((mode & 8) != 0) {
                allowAction = false;
                mode &= ~8;
            } else if (mode == 0) {
                mode = 1;
            }

            if ((mode & 4) != 0) {
                mode &= ~4;
            } else if (allowAction) {
                // Item 2 retargets every frame: the old target loses its marker, and at mode 2 or
                // more findTargets searches from the box centre in fixed point ((left + right) <<
                // 7 equals the centre << 8), giving the new target a behaviour-16 marker at its
                // centre. Below mode 2 the item is dropped.
                if (selectedItem == 2) {
                    if (target != null) {
                        target.releaseLink();
                    }

                    target = null;

                    if (mode < 2) {
                        useItem(0);
                    } else {
                        findTargets(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);

                        if (target != null) {
                            if (target.attached == null) {
                                target.spawnChild(16, 15, 8, target.type + 1);
                                target.attached.facingLeft = false;
                            }

                            target.attached.posX = (target.bounds[0] + target.bounds[2]) / 2;
                            target.attached.posY = (target.bounds[1] + target.bounds[3]) / 2;
                        }
                    }
                }

                // In the air with item 2, the action press fires at an on-screen target in 116 and
                // lets go of one off screen; mashMeter restarts at 8.
                if (GameEngine.actionPressed() && !onFloor && selectedItem == 2) {
                    if (target != null) {
                        if (target.isOnScreen()) {
                            setState(116);
                        } else {
                            target.releaseLink();
                            target = null;
                        }
                    } else if (onFloor) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setState(115);
                    }

                    mashMeter = 8;
                }

                // Mask 65568, unless on a behaviour-10 carrier in state 3: no item gives the melee
                // 77 (91 from 89); item 2 grapples in 114 on the floor, 116 in the air or 115 with
                // no target; item 4 throws in state 2 while throwCount lasts and drops the item at
                // 0; item 8, or item 1 with ammo, aims in 108 unless already there.
                if (GameEngine.isKeyPressed(65568) && (carrier == null || carrier.behavior != 10 || carrier.state != 3)) {
                    if (selectedItem == 0) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setState(state == 89 ? 91 : 77);
                    } else if (selectedItem != 8 && (selectedItem != 1 || ammo <= 0) || state == 108) {
                        if (selectedItem == 2) {
                            if (target != null) {
                                if (target.isOnScreen()) {
                                    if (onFloor) {
                                        velX = 0;
                                        velY = 0;
                                        accelY = 0;
                                        setState(114);
                                    } else {
                                        setState(116);
                                    }
                                } else {
                                    target.releaseLink();
                                    target = null;
                                }
                            } else if (onFloor) {
                                velX = 0;
                                velY = 0;
                                accelY = 0;
                                setState(115);
                            }

                            mashMeter = 8;
                        } else if (selectedItem == 4 && throwCount > 0) {
                            setState(2);
                            throwCount--;

                            if (throwCount <= 0) {
                                useItem(0);
                            }

                            GameEngine.consumeInput();
                        }
                    } else {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setState(108);
                        GameEngine.consumeInput();
                        aimAngle = 90;
                        frame = (aimAngle - 30 + 10) / 20;
                        updateBounds();
                        updateAim();
                    }
                } else if (GameEngine.isKeyPressed(1)) {
                    GameEngine.cueSound(16);
                    GameEngine.noticeActor.setState(2);
                }
            }

            // Tile 7 or 9 at the head rules out jumping.
            if (tileHead == 7 || tileHead == 9) {
                allowJump = false;
            }

            if (allowJump) {
                // Jump mask 16398: beside a behaviour-21 entity with mask 16388 and footing, climb
                // in 27; mask 2 facing right or 8 facing left jumps in 23 in the air or 22 on the
                // ground (from 89, 40 or 38 only under open space); otherwise holdTimer gives 3,
                // states 15 and 16 give 17, and others 24 on the ground or 25 in the air.
                // Horizontal speed is cleared and input consumed.
                if (GameEngine.isKeyPressed(16398)) {
                    if (lastNear != null && lastNear.behavior == 21 && GameEngine.isKeyPressed(16388) && (onFloor || grabbed != null)) {
                        setState(27);
                        velY = 0;
                    } else if (!GameEngine.isKeyPressed(16388) && (!facingLeft || !GameEngine.isKeyPressed(2)) && (facingLeft || !GameEngine.isKeyPressed(8))) {
                        if (!facingLeft && GameEngine.isKeyPressed(2) || facingLeft && GameEngine.isKeyPressed(8)) {
                            if (!onFloor && grabbed == null) {
                                setState(23);
                            } else if (state != 89 && state != 40 && state != 38) {
                                setState(22);
                            } else if (GameEngine.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                                setState(22);
                            }

                            velY = 0;
                        }
                    } else {
                        velY = 0;

                        if (GameEngine.holdTimer > 0) {
                            setState(3);
                        } else if (state != 15 && state != 16) {
                            if (state != 89 && state != 40 && state != 38) {
                                if (!onFloor && grabbed == null) {
                                    setState(25);
                                } else {
                                    setState(24);
                                }
                            } else if (GameEngine.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                                setState(24);
                            }
                        } else {
                            setState(17);
                            GameEngine.consumeInput();
                        }
                    }

                    velX = 0;
                    GameEngine.consumeInput();
                } else if ((facingLeft && GameEngine.isKeyDoubleTapped(8256) || !facingLeft && GameEngine.isKeyDoubleTapped(4112)) && GameEngine.holdTimer > 0) {
                    setState(30);
                    velX = 0;
                    velY = 0;
                }
            }

            // Tile 10 under the feet holds in 61 with mask 137 (box bottom, column centre, then
            // state). Tile 9 above the feet and at a head row holds in 61 with mask 40 on mask
            // 16388 or from 51; otherwise, where allowed, the near and then far ledge tests run.
            if (checkLedge) {
                if (tileFeet == 10) {
                    alignTo(61, 137);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                } else if (tileHead != 9 && tileBelowHead != 9 || tileAboveFeet != 9) {
                    if (allowClimb && (tryClimbNearLedge() || tryClimbFarLedge())) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                    }
                } else if (GameEngine.isKeyPressed(16388) || state == 51) {
                    alignTo(61, 40);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
            }

            // allowDrop with mask 33024 drops at 2560 and releases a behaviour-14 child.
            if (allowDrop && GameEngine.isKeyPressed(33024)) {
                launch(2560);

                if (attached != null && attached.behavior == 14) {
                    releaseLink();
                }
            }

            if (hopLeft && GameEngine.isKeyHeld(4112) || hopRight && GameEngine.isKeyHeld(8256)) {
                alignTo(51, 32);
                posX += facingLeft ? -24 : 24;
                velX = facingLeft ? -1536 : 1536;
                velY = -512;
            }

            // During a jump, mask 16388, 8264 facing left or 4114 facing right arms param2 for the
            // wall grab.
            if (inJump && (GameEngine.isKeyHeld(16388) || GameEngine.isKeyPressed(16388)
                    || facingLeft && (GameEngine.isKeyHeld(8264) || GameEngine.isKeyPressed(8264))
                    || !facingLeft && (GameEngine.isKeyHeld(4114) || GameEngine.isKeyPressed(4114)))) {
                param2 = 1;
                GameEngine.consumeInput();
            }

            // Reaching tile 5 at the head during a jump or fall stops all motion and enters 46 at
            // the row centre.
            if (checkWater && tileHead == 5) {
                setState(46);
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                posY = bounds[1] / 24 * 24 + 12;
            }

            // Tiles 12, 13 and 24 to 27 start a slope slide on their own, tiles 14 to 17 only with
            // mask 33024, and never from 33, 24 or 25.
            if ((tileFeet == 13 || tileFeet == 12 || tileFeet == 24 || tileFeet == 25 || tileFeet == 26 || tileFeet == 27
                    || tileFeet >= 14 && tileFeet <= 17 && GameEngine.isKeyPressed(33024))
                    && state != 33 && state != 24 && state != 25) {
                startSlopeSlide();
            }

            return;
        }

        // Reached only on trap tiles: motion stops and the hero dies.
        velY = 0;
        accelY = 0;
        setState(58);
    }

    /**
     * Faces left on tiles 26, 27, 13, 16 and 17 and right on the rest, then slides at 3072 (12
     * pixels per frame) with 1536 downward on tiles 12 and 13 and 768 on others, without gravity;
     * the child is dropped.
     */
    protected final void startSlopeSlide() {
        facingLeft = tileFeet == 26 || tileFeet == 27 || tileFeet == 13 || tileFeet == 16 || tileFeet == 17;

        setState(33);

        attached = null;
        velX = facingLeft ? -12 * 256 : 12 * 256;

        if (tileFeet <= 13) {
            velY = 6 * 256;
        } else {
            velY = 3 * 256;
        }

        accelY = 0;
    }

    /**
     * Moves the grappling hook towards the target (or straight ahead) and reels it back in,
     * reacting to the kind of target that was hit
     */
    protected final void updateGrapple() {
        // The origin is the altBounds centre in fixed point; a hook at 0, 0 counts as not thrown
        // and restarts from there.
        int originX = altBounds[0] + altBounds[2] << 7;
        int originY = altBounds[1] + altBounds[3] << 7;

        if (hookX == 0 && hookY == 0) {
            hookStage = 0;
            hookX = originX;
            hookY = originY;
        }

        int destX;
        int destY;

        // With no target the hook flies 35840 units (140 pixels) straight ahead at the origin's
        // height.
        if (target == null) {
            destX = facingLeft ? originX - 35840 : originX + 35840;
            destY = originY;
        } else {
            destX = target.bounds[0] + target.bounds[2] << 7;
            destY = target.bounds[1] + target.bounds[3] << 7;
        }

        if (hookStage == 0) {
            int len;

            // Outward the hook moves 17920 units (70 pixels) per call along the normalised
            // direction; len is measured before the step, so a target 200 pixels away is within
            // reach on the third call, with 60 pixels left.
            if ((len = GameEngine.distance(destX - hookX, destY - hookY)) == 0) {
                hookX = destX;
                hookY = destY;
            } else {
                hookX += 17920 * (destX - hookX) / len;
                hookY += 17920 * (destY - hookY) / len;
            }

            if (len < 17920) {
                // Arriving with no target switches to reeling in.
                if (target == null) {
                    hookStage = 1;
                    return;
                }

                // A behaviour-3 target in state 8 becomes the swing anchor: the hook fixes there,
                // the target is released, and the swing starts at ±3840 with a fifth of that as
                // speed back toward the centre.
                if (target.behavior == 3 && target.state == 8) {
                    setState(118);
                    hookX = destX;
                    hookY = destY;

                    if (target.attached != null) {
                        target.releaseLink();
                    }

                    target = null;
                    swingAngle = facingLeft ? 3840 : -3840;
                    swingVel = -swingAngle / 5;
                    // Rope length in ropeLength units of 10 px (2560 >> 8), plus 4. For example, a
                    // hook 80 px away gives 20480/2560 + 4 = 12.
                    ropeLength = GameEngine.distance(destX - originX, destY - originY) / 2560 + 4;
                    return;
                }

                // Behaviour 22 (unless the carrier is in state 7) and behaviour 11 are caught by
                // mashing: while updateCatch fails outside 116, an empty meter gives up in 153 and
                // otherwise the hero holds in 152, linked with a marker; success links in 155 for
                // 22 or pulls in 122 for 11.
                if (target.behavior == 22 && (carrier == null || carrier.state != 7)) {
                    if (!updateCatch(65568) && state != 116) {
                        if (mashMeter <= 0) {
                            setState(153);
                            target.setState(5);
                            attached = null;
                            target = null;
                            hookY = 0;
                            hookX = 0;
                            return;
                        }

                        setState(152);
                        target.setState(6);
                        linkTo(target);
                        spawnAt(8, posX + 40, bounds[1]);
                        return;
                    }

                    setState(155);
                    target.setState(7);
                    linkTo(target);
                    target.attached = null;
                    target = null;
                    attached = null;
                    hookY = 0;
                    hookX = 0;
                    return;
                }

                if (target.behavior == 11) {
                    if (!updateCatch(65568) && state != 116) {
                        if (mashMeter <= 0) {
                            setState(153);
                            target.setState(2);
                            attached = null;
                            target = null;
                            hookY = 0;
                            hookX = 0;
                            return;
                        }

                        setState(152);
                        target.setState(29);
                        linkTo(target);
                        spawnAt(8, posX, bounds[1] - 40);
                        return;
                    }

                    // A pending event 16 adds a 4-tick stun and completes the event.
                    if (GameEngine.isEventPending(16)) {
                        startStun(4);
                        GameEngine.completeEvent(16);
                    }

                    setState(122);
                    target.setState(26);
                    linkTo(target);
                    target = null;
                    hookY = 0;
                    hookX = 0;
                    return;
                }
            }
        } else {
            int len;

            // Reeling in uses the same 70-pixel step toward the origin; within one step the hook
            // is cleared and tryAction takes control.
            if ((len = GameEngine.distance(hookX - originX, hookY - originY)) == 0) {
                hookX = originX;
                hookY = originY;
            } else {
                hookX -= 17920 * (hookX - originX) / len;
                hookY -= 17920 * (hookY - originY) / len;
            }

            if (len < 17920) {
                hookX = 0;
                hookY = 0;
                target = null;
                tryAction();
            }
        }
    }

    /**
     * Swings the hero on the rope as a pendulum around the hook point
     */
    protected final void updateSwing() {
        // The angle grows by twice the speed and the speed drops by twice sinOf of the angle; each
        // crossing of angle 0, seen as hookStage changing sign, removes an eighth of the speed
        // (800 becomes 700). The hero faces the way it swings.
        if (swingVel != 0 || swingAngle != 0) {
            swingAngle += swingVel << 1;
            swingVel -= GameEngine.sinOf(swingAngle >> 8) << 1;
            int prevStage = hookStage;
            hookStage = swingAngle > 0 ? 1 : -1;

            if (prevStage != hookStage) {
                swingVel -= swingVel >> 3;
            }

            GameEngine.player.facingLeft = swingVel < 0;
        }

        // Double taps of 4112 or 8256 only turn; masks 2 and 8 let go with a 2304, -2560 jump and
        // clear the hook.
        if (GameEngine.isKeyDoubleTapped(4112)) {
            facingLeft = true;
        } else if (GameEngine.isKeyDoubleTapped(8256)) {
            facingLeft = false;
        } else {
            if (GameEngine.isKeyHeld(2)) {
                facingLeft = true;
                setState(51);
                velX = facingLeft ? -2304 : 2304;
                velY = -2560;
                hookX = 0;
                hookY = 0;
                target = null;
                return;
            }

            if (GameEngine.isKeyHeld(8)) {
                facingLeft = false;
                setState(51);
                velX = facingLeft ? -2304 : 2304;
                velY = -2560;
                hookX = 0;
                hookY = 0;
                target = null;
                return;
            }

            if (GameEngine.isKeyHeld(8256)) {
                // Mask 8256 pumps only with the angle at or below 0 and the speed at or above 0:
                // an angle above -1280 jumps to -1280, any other moves 512 toward 0, and the speed
                // gains (20480 + angle) / 80, 240 at -1280. Mask 4112 mirrors this.
                if (swingAngle <= 0 && swingVel >= 0) {
                    if (swingAngle <= 0 && swingAngle > -1280) {
                        swingAngle = -1280;
                    } else {
                        swingAngle += 512;
                    }

                    swingVel += (20480 + swingAngle) / 80;
                }

                setState(118);
            } else if (GameEngine.isKeyHeld(4112)) {
                if (swingAngle >= 0 && swingVel <= 0) {
                    if (swingAngle >= 0 && swingAngle < 1280) {
                        swingAngle = 1280;
                    } else {
                        swingAngle -= 512;
                    }

                    swingVel -= (20480 - swingAngle) / 80;
                }

                setState(118);
            } else if (GameEngine.isKeyHeld(16388)) {
                // Masks 16388 and 33024 shorten and lengthen the rope one unit per frame within 8
                // to 12.
                if (ropeLength > 8) {
                    ropeLength--;
                }
            } else if (GameEngine.isKeyHeld(33024)) {
                if (ropeLength < 12) {
                    ropeLength++;
                }
            } else if (state != 117 && (atFrameEnd() || frame == 0)) {
                setState(117);
            }
        }

        // ropeLength is hard-clamped to 4..16, then eased one step per frame into 8..12. Values
        // outside 8..12 only exist for a few frames.
        if (ropeLength > 16) {
            ropeLength = 16;
        }

        if (ropeLength < 4) {
            ropeLength = 4;
        }

        if (ropeLength > 12) {
            ropeLength--;
        }

        if (ropeLength < 8) {
            ropeLength++;
        }

        Actor hero = GameEngine.player;
        // Rope length in fixed point: ropeLength 10 gives 25600, which is 100 px.
        int len = ropeLength * 2560;
        int ang = swingAngle >> 8;
        // The hero hangs len away from the hook along the angle, with the vertical part made
        // positive so it stays below the hook; its motion is zeroed because the swing sets the
        // position directly.
        int dx = len * GameEngine.sinOf(ang) >> 8;
        int dy = len * GameEngine.cosOf(ang) >> 8;
        hero.fixedX = hookX + dx;
        hero.fixedY = hookY + Math.abs(dy);
        hero.posX = hero.fixedX >> 8;
        hero.posY = hero.fixedY >> 8;
        hero.accelY = 0;
        hero.accelX = 0;
        hero.velY = 0;
        hero.velX = 0;

        // The angle is clamped to ±15360 (±60 after >> 8) and the speed stops at the limit.
        if (swingAngle < -15360) {
            swingAngle = -15360;
            swingVel = 0;
        }

        if (swingAngle > 15360) {
            swingAngle = 15360;
            swingVel = 0;
        }

        // Angle and speed both from 0 to 127 snap to rest; small negative values fail this mask
        // test.
        if ((swingAngle & ~0x7f) == 0 && (swingVel & ~0x7f) == 0) {
            swingVel = 0;
            swingAngle = 0;
        }
    }

    /**
     * Draws the swing pose: frame 412 plus (angle + 25600) / 5120 with the angle mirrored when
     * facing left, so 0 gives 417 and the ±15360 limits give 414 and 420.
     */
    protected final void render(Graphics g) {
        int sx = 0 + (fixedX >> 8) - GameEngine.cameraX;
        int sy = 0 + (fixedY >> 8) - GameEngine.cameraY;
        int frameIdx = (swingAngle * (facingLeft ? -1 : 1) + 23040 + 2560) / 5120;
        sprite.drawFrame(g, 412 + frameIdx, sx, sy, flags, 0, 0);
    }

    /**
     * Collects hook targets near the hero and picks the closest one to the given point
     */
    protected final void findTargets(int px, int py) {
        // The list is rebuilt each call and read up to the first null.
        for (int k = 0; k < 32; k++) {
            nearList[k] = null;
        }

        int count = 0;

        for (int k = 0; k < GameEngine.actorCount; k++) {
            Enemy cand;

            // Candidates: behaviour 3 in state 8 within 280 pixels, or behaviour 22 in state 5 or
            // 6, both only when above this entity; or behaviour 11 in state 2 or 3 less than 2
            // rows away, within 280 pixels and with param3 2. All need the hero facing them and
            // its mode at 2 or less.
            if ((cand = GameEngine.actors[k]) != null
                    && ((cand.behavior == 3 && cand.state == 8
                            && GameEngine.distance(cand.posX - GameEngine.player.posX, cand.posY - GameEngine.player.posY) < 280
                            || cand.behavior == 22 && (cand.state == 5 || cand.state == 6))
                            && GameEngine.player.mode <= 2 && GameEngine.player.isFacingTo(cand) && posY > cand.posY
                            || cand.behavior == 11 && (cand.state == 3 || cand.state == 2)
                            && Math.abs(cand.posY - GameEngine.player.posY) / 24 < 2
                            && GameEngine.distance(cand.posX - GameEngine.player.posX, cand.posY - GameEngine.player.posY) < 280
                            && cand.param3 == 2)
                    && GameEngine.player.isFacingTo(cand) && GameEngine.player.mode <= 2) {
                nearList[count++] = cand;
            }
        }

        // The search starts at the distance for 648 by 360 pixels (165888 and 92160 in fixed
        // point), so farther candidates are never chosen.
        int bestDist = GameEngine.distance(165888, 92160);

        for (int k = 0; k < 32 && nearList[k] != null; k++) {
            nearList[k].updateBounds();
            int dist;

            // A closer candidate wins, but one of another behaviour replaces a behaviour-3 target
            // at any distance, and a behaviour-3 candidate never replaces a target of another
            // behaviour. target is not cleared here; updateLogic clears it before calling.
            if (((dist = GameEngine.distance((nearList[k].bounds[0] + nearList[k].bounds[2] << 7) - px,
                    (nearList[k].bounds[1] + nearList[k].bounds[3] << 7) - py)) < bestDist
                    || nearList[k].behavior != 3 && target != null && target.behavior == 3)
                    && (nearList[k].behavior != 3 || target == null || target.behavior == 3)) {
                bestDist = dist;
                target = nearList[k];
                lastNear = target;
            }
        }

        // A behaviour-22 target is dropped unless the hero is in one of the isStandingState states.
        if (target != null && target.behavior == 22 && !isStandingState(GameEngine.player.state)) {
            target = null;
            lastNear = null;
        }
    }

    /**
     * Walks along the aim direction from the start point until a solid tile, the screen edge or
     * a shootable entity is reached
     */
    protected final void scanLine(int startX, int startY) {
        int first = 0;
        int count = 0;

        for (int k = 0; k < 32; k++) {
            nearList[k] = null;
        }

        for (int k = 0; k < GameEngine.actorCount; k++) {
            Enemy cand;

            // Candidates: with item 1, the listed behaviours and behaviour and state pairs; with
            // item 8, behaviour 3 in state 8. Each must pass isOnScreen, and the hero's mode must
            // be 2 or less.
            if ((cand = GameEngine.actors[k]) != null && GameEngine.player.mode <= 2
                    && (selectedItem == 1 && (cand.behavior == 11 || cand.behavior == 7 || cand.behavior == 33
                            || cand.behavior == 32 || cand.behavior == 17
                            || cand.behavior == 4 && cand.state == 23
                            || cand.behavior == 4 && cand.state == 72
                            || cand.behavior == 4 && cand.state == 73
                            || cand.behavior == 4 && cand.state == 87
                            || cand.behavior == 12 && cand.state == 4
                            || cand.behavior == 19 && cand.state == 2
                            || cand.behavior == 3 && cand.state == 18
                            || cand.behavior == 3 && cand.state == 33
                            || cand.behavior == 3 && cand.state == 30)
                            || selectedItem == 8 && cand.behavior == 3 && cand.state == 8)
                    && cand.isOnScreen()) {
                nearList[count++] = cand;
            }
        }

        targetX = startX;
        targetY = startY;
        scanX = targetX;
        scanY = targetY;
        // Each step moves 2 * cosOf(90 - aimAngle) across, mirrored when facing left, and -2 *
        // sinOf(90 - aimAngle) vertically in fixed point; targetX and targetY keep the start.
        int stepX = 2 * GameEngine.cosOf(90 - aimAngle) * (facingLeft ? -1 : 1);
        int stepY = -2 * GameEngine.sinOf(90 - aimAngle);
        int lastCol = (targetX >> 8) / 24;
        int lastRow = (targetY >> 8) / 24;

        while (true) {
            int col = (scanX >> 8) / 24;
            int row = (scanY >> 8) / 24;

            // Leaving the view, left of cameraX or past cameraX + 648, above cameraY or past
            // cameraY + HEIGHT, ends the scan with no target.
            if (scanX < GameEngine.cameraX << 8 || scanX > GameEngine.cameraX + 648 << 8) {
                return;
            }

            if (scanY < GameEngine.cameraY << 8 || scanY > GameEngine.cameraY + GameEngine.HEIGHT << 8) {
                break;
            }

            // A tile is checked at the start and then only when the scan enters a new cell; any
            // tile of 12 or more ends the scan with no target.
            if (targetX == scanX && targetY == scanY) {
                if (GameEngine.tileAt(col, row) >= 12) {
                    return;
                }
            } else if (lastCol != col || lastRow != row) {
                if (GameEngine.tileAt(col, row) >= 12) {
                    return;
                }

                lastCol = col;
                lastRow = row;
            }

            // The first candidate whose box holds the scan point becomes target and lastNear; the
            // boxes are refreshed at every step.
            for (int k = 0; k < 32 && nearList[k] != null; k++) {
                Enemy cand;
                (cand = nearList[k]).updateBounds();

                if (containsPoint(scanX >> 8, scanY >> 8, cand.bounds)) {
                    lastNear = cand;
                    target = cand;
                    return;
                }
            }

            scanX += stepX;
            scanY += stepY;
        }
    }

    /**
     * Per-frame aiming for items 1 and 8: the aim frame follows aimAngle, and while the cursor's
     * 0x80 bit is set and item 1 still has ammo it adjusts the angle, rescans for a target and
     * fires on mask 65568.
     */
    protected final void updateAim() {
        frame = (aimAngle - 30 + 10) / 20;

        if ((GameEngine.cursor.flags & 0x80) != 0 && (selectedItem != 1 || ammo > 0)) {
            // Outside 45, 46 and 49 masks 16388 and 33024 change the angle by 5 per frame, masks
            // 128 or 2 facing left and 512 or 8 facing right set 130 or 50, and the result is
            // clamped to 30..150; in those three states it stays at 90.
            if (state != 49 && state != 46 && state != 45) {
                if (GameEngine.isKeyHeld(16388)) {
                    aimAngle -= 5;
                } else if (GameEngine.isKeyHeld(33024)) {
                    aimAngle += 5;
                }

                if (facingLeft) {
                    if (GameEngine.isKeyHeld(128)) {
                        aimAngle = 130;
                    } else if (GameEngine.isKeyHeld(2)) {
                        aimAngle = 50;
                    }
                } else if (GameEngine.isKeyHeld(512)) {
                    aimAngle = 130;
                } else if (GameEngine.isKeyHeld(8)) {
                    aimAngle = 50;
                }

                if (aimAngle > 150) {
                    aimAngle = 150;
                }

                if (aimAngle < 30) {
                    aimAngle = 30;
                }
            } else {
                aimAngle = 90;
            }

            // The old target loses its marker and the scan picks a new one from the altBounds
            // centre.
            if (target != null && target.attached != null && target.attached.behavior == 16) {
                target.releaseLink();
            }

            target = null;
            scanLine(altBounds[0] + altBounds[2] << 7, altBounds[1] + altBounds[3] << 7);

            // Firing stops the hero, plays 109 (50 in 45, 46 and 49) and sets the cursor to the
            // scan start with the same facing and aim frame, clearing its 0x80 bit; item 1 puts
            // the cursor in state 1 and spends one shot, item 8 in state 7.
            if (GameEngine.isKeyPressed(65568)) {
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                setState(state != 49 && state != 46 && state != 45 ? 109 : 50);
                GameEngine.cursor.facingLeft = facingLeft;
                GameEngine.cursor.fixedX = targetX;
                GameEngine.cursor.fixedY = targetY;
                GameEngine.cursor.posX = targetX >> 8;
                GameEngine.cursor.posY = targetY >> 8;
                GameEngine.cursor.flags &= ~0x80;
                GameEngine.cursor.frame = (aimAngle - 30 + 10) / 20;
                lastNear = null;

                if (selectedItem == 1) {
                    GameEngine.cursor.setState(1);
                    ammo--;
                } else if (selectedItem == 8) {
                    GameEngine.cursor.setState(7);
                }

                // The last shot drops item 1; from 49 or 50 the hero returns to 46, elsewhere
                // tryAction takes over.
                if (selectedItem == 1 && ammo <= 0) {
                    useItem(0);

                    if (state != 49 && state != 50) {
                        tryAction();
                        return;
                    }

                    setState(46);
                    return;
                }

                if (state == 108) {
                    frame = (aimAngle - 30 + 10) / 20 * 2;
                }
            }
        }
    }

    /**
     * Moves the hero along the slope of the carrier it stands on and handles getting on and off
     */
    protected final void rideCarrier() {
        // With the carrier in state 2, mask 8 facing left or mask 2 facing right turns the hero
        // and jumps off in 25.
        if (carrier.state == 2) {
            if (facingLeft && GameEngine.isKeyHeld(8)) {
                linkTo(null);
                facingLeft = false;
                setState(25);
            } else if (!facingLeft && GameEngine.isKeyHeld(2)) {
                linkTo(null);
                facingLeft = true;
                setState(25);
            }
        }

        if (carrier != null) {
            accelY = 0;
            velY = 0;
            velX = 0;
            // Ascending when the box centre lies right of carrier.posX: the hero then faces right
            // and runs from near, the left edge, to far, the right edge; otherwise the reverse.
            boolean ascending = (carrier.bounds[0] + carrier.bounds[2] >> 1) > carrier.posX;
            int far;
            int near;

            // A zero-width carrier would make the interpolation divide by zero, so both ends are
            // set to the same x and the hero stands on its top.
            if (carrier.bounds[0] == carrier.bounds[2]) {
                near = far = carrier.bounds[0];
            } else if (ascending) {
                near = carrier.bounds[0];
                far = carrier.bounds[2];
            } else {
                near = carrier.bounds[2];
                far = carrier.bounds[0];
            }

            int top = carrier.bounds[1];
            int bottom = carrier.bounds[3];
            facingLeft = !ascending;
            posX += velX >> 8;
            boolean atEnd = false;

            // While the carrier is not in 3 or 21, and not on the first tick of 2, the hero stops
            // at the far end and falls off past the near end; otherwise it is pinned to the far
            // end.
            if (carrier.state != 3 && carrier.state != 21 && (carrier.state != 2 || carrier.totalTicks != 1)) {
                if (ascending) {
                    if (posX >= far) {
                        atEnd = true;
                        posX = far;
                    } else if (posX < near) {
                        launch(0);
                        linkTo(null);
                        return;
                    }
                } else if (posX <= far) {
                    atEnd = true;
                    posX = far;
                } else if (posX > near) {
                    launch(0);
                    linkTo(null);
                    return;
                }
            } else {
                velX = 0;
                posX = far;
                atEnd = true;
            }

            // 94 walks at 1024 toward the far end, and at the end becomes 92 with the carrier in 3
            // or 95 with it in 2.
            if (state == 94 || state == 95 || state == 92) {
                if (!atEnd) {
                    velX = facingLeft ? -1024 : 1024;
                    setState(94);
                } else {
                    velX = 0;

                    if (carrier.state == 3) {
                        setState(92);
                    } else if (carrier.state == 2) {
                        setState(95);
                    }
                }
            }

            if (carrier.state != 3 && carrier.state != 21 && (carrier.state != 2 || carrier.totalTicks != 1) && near != far) {
                // posY runs linearly from bottom at near to top at far: near 100, far 200, top 50,
                // bottom 150 and posX 150 give 150 - ((100 * 50 << 8) / 100 >> 8) = 100.
                posY = bottom - (((bottom - top) * (ascending ? posX - near : near - posX) << 8)
                        / (ascending ? far - near : near - far) >> 8);
            } else {
                posY = top;
            }

            if (state == 92 && carrier.state == 3) {
                // Only on carrier frame 5 does the hero show a marker 40 pixels behind it and
                // accept mask 24652 (facing left) or 20502 to kick off in 93, freezing the
                // carrier; on other frames the marker is hidden with 0x80.
                if (carrier.frame > 4 && carrier.frame < 6) {
                    if (attached == null) {
                        spawnChild(14, 13, facingLeft ? 9 : 10, 302);
                    }

                    attached.posY = bounds[1] - 20;
                    attached.posX = posX + (facingLeft ? 40 : -40);
                    attached.facingLeft = false;
                    attached.flags &= ~0x80;

                    if (facingLeft ? GameEngine.isKeyHeld(24652) : GameEngine.isKeyHeld(20502)) {
                        if (attached != null) {
                            releaseLink();
                        }

                        setState(93);
                        carrier.flags |= 0x40;
                        return;
                    }
                } else if (attached != null) {
                    attached.flags |= 0x80;
                    return;
                }
            } else {
                // At the far end mask 65568 starts 35, whose end sets 92 and puts the carrier in
                // state 3.
                if (atEnd && state != 35 && state != 92 && GameEngine.isKeyHeld(65568)) {
                    setState(35);
                    return;
                }

                if (state == 35 && atFrameEnd()) {
                    setState(92);
                    carrier.setState(3);
                }
            }
        }
    }

    /**
     * Resets the action flags and picks the next ground state from held keys; it returns false
     * only when the hero has no support, no floor and nothing grabbed.
     */
    protected final boolean tryAction() {
        carried = null;
        param2 = 0;
        checkLedge = true;
        allowJump = true;
        allowAction = true;

        // From 89, masks 4112 and 8256 either turn or move: state 40 when stock is below 4 without
        // a double tap, else 38; speed 1280 when stock is below 4, else 4608, and 0 when blocked.
        // Without mask 16388 the method ends here.
        if (state == 89) {
            if (GameEngine.isKeyHeld(4112)) {
                if (facingLeft) {
                    setState(GameEngine.stock < 4 && !GameEngine.isKeyDoubleTapped(4112) ? 40 : 38);
                    velX = isBlockedAhead() ? 0 : GameEngine.stock < 4 ? -1280 : -4608;
                } else {
                    facingLeft = true;
                }
            } else if (GameEngine.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setState(GameEngine.stock < 4 && !GameEngine.isKeyDoubleTapped(8256) ? 40 : 38);
                    velX = isBlockedAhead() ? 0 : GameEngine.stock < 4 ? 1280 : 4608;
                } else {
                    facingLeft = false;
                }
            }

            if (!GameEngine.isKeyHeld(16388)) {
                if (!onFloor && grabbed == null) {
                    return false;
                }
                return true;
            }
        }

        // With itemMask bit 1 and no mode bit 8, holding and double tapping the facing mask dashes
        // in 15 at 3328, slowed to 512 against tiles 18 to 23.
        if ((mode & 8) == 0 && (itemMask & 1) != 0
                && (facingLeft ? GameEngine.isKeyHeld(4112) && GameEngine.isKeyDoubleTapped(4112) : GameEngine.isKeyHeld(8256) && GameEngine.isKeyDoubleTapped(8256))) {
            setState(15);

            if (facingLeft) {
                velX = tileLeftA >= 18 && tileLeftA <= 23 ? -512 : -3328;
            } else {
                velX = tileRightA >= 18 && tileRightA <= 23 ? 512 : 3328;
            }

            return true;
        }

        // The facing mask walks; the other mask starts the state-12 push at 4096 in mode 0, or
        // only turns, and the turn then settles through tryIdle.
        if (GameEngine.isKeyHeld(4112)) {
            if (facingLeft) {
                return tryWalk();
            }

            if (mode == 0) {
                setState(12);
                velX = -4096;
                velX = isBlockedAhead() ? 0 : velX;
                return true;
            }

            facingLeft = true;
        } else if (GameEngine.isKeyHeld(8256)) {
            if (!facingLeft) {
                return tryWalk();
            }

            if (mode == 0) {
                setState(12);
                velX = 4096;
                velX = isBlockedAhead() ? 0 : velX;
                return true;
            }

            facingLeft = false;
        } else if ((state == 14 && runTime >= 8 || state == 13) && (state != 13 || !atFrameEnd())) {
            setState(13);
            velX = 0;
            return true;
        }

        return tryIdle();
    }

    /**
     * Stops all speed, then applies the first matching case: no support falls; 89 with mask 16388
     * under open space stands in 90; 3 with mask 49412 goes to 8; mask 33024 goes to 88; mask
     * 16388 under tile 7 aligns into 53; holdTimer gives 3; every 100th frame gives 1; otherwise,
     * once state 1 has finished, 142 with mode bit 8, 89 from 91, else 0.
     */
    protected final boolean tryIdle() {
        velX = 0;
        velY = 0;

        if (!onFloor && grabbed == null) {
            launch(0);
            allowJump = false;
            allowAction = false;
            return false;
        }

        if (state == 89) {
            if (GameEngine.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12 && GameEngine.isKeyHeld(16388)) {
                setState(90);
                GameEngine.consumeInput();
            }
        } else if (state == 3 && GameEngine.isKeyHeld(49412)) {
            setState(8);
            allowJump = false;
        } else if (state != 3 && GameEngine.isKeyHeld(33024)) {
            if (GameEngine.tickReady()) {
                attached = null;
            }

            setState(88);
        } else if (GameEngine.isKeyHeld(16388) && tileHead == 7) {
            alignTo(53, 40);
            velX = 0;
            velY = 0;
        } else if (GameEngine.holdTimer > 0) {
            setState(3);
        } else if (GameEngine.frameCount % 100 == 0) {
            setState(1);
        } else if (state != 1 || atFrameEnd()) {
            if ((mode & 8) != 0) {
                setState(142);
            } else {
                setState(state == 91 ? 89 : 0);
            }
        }

        // State 3 never allows a jump from here.
        if (state == 3) {
            allowJump = false;
        }

        return true;
    }

    /**
     * Starts walking, a step over a low obstacle or a hurt walk, adding the slope component to
     * the vertical speed
     */
    protected final boolean tryWalk() {
        // On tickReady ticks the child is dropped.
        if (GameEngine.tickReady()) {
            attached = null;
        }

        velY = 0;

        if (!onFloor && grabbed == null) {
            allowJump = false;
            allowAction = false;
            return false;
        }

        if ((mode & 8) != 0) {
            setState(141);
            velX = facingLeft ? -1280 : 1280;
        } else if (tileFeet > 18 && (facingLeft && tileLeftWall < 12 && !hitLeft || !facingLeft && tileRightWall < 12 && !hitRight)) {
            setState(31);
            velX = facingLeft ? -1280 : 1280;
        } else {
            // runTime restarts only when running begins, so repeated calls keep counting toward
            // the wall checks of state 14.
            if (state != 14) {
                runTime = 0;
            }

            setState(14);

            if (facingLeft) {
                velX = tileLeftA >= 18 && tileLeftA <= 23 ? -512 : -2560;
            } else {
                velX = tileRightA >= 18 && tileRightA <= 23 ? 512 : 2560;
            }
        }

        // On tiles 14 to 17 the vertical speed is half the horizontal one with a sign set by the
        // tile, and negative results are cleared: facing right on tile 14, 2560 gives 1280, while
        // facing left gives -1280 and becomes 0.
        if (tileFeet == 14 || tileFeet == 15) {
            velY = velX >> 1;
        } else if (tileFeet == 17 || tileFeet == 16) {
            velY = -velX >> 1;
        }

        if (velY < 0) {
            velY = 0;
        }

        return true;
    }
}
