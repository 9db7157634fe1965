public final class Enemy extends Actor {
    public static int bonusCount;

    public static int frameCounter;

    public static boolean enabled;

    public static final int[] rewardScores = {300, 400, 500};

    /**
     * Update overlay position and handle the end of its frame.
     */
    private void updateOverlay() {
        Actor overlay;

        // The overlay is drawn only while wallCounter is exactly 2; any other value sets bit 0x80
        // and skips the update.
        if (wallCounter != 2) {
            flags |= 0x80;
            return;
        }

        flags &= ~0x80;
        flags &= ~0x40;

        // Position at camera + offset
        posX = GameEngine.cameraX + 320;
        posY = GameEngine.cameraY + 90;

        switch (state) {
        case 0:
            if (atFrameEnd()) {
                GameEngine.removeActor(this);

                if (GameEngine.direction == 2) {
                    addFlags(0x10);
                    if (GameEngine.checkEvent(0, 0, 82, -1)) {
                        GameEngine.startEvent(21);
                    }
                } else if (GameEngine.direction == 8) {
                    addFlags(0x20);
                    if (GameEngine.checkEvent(0, 0, 83, -1)) {
                        GameEngine.startEvent(21);
                    }
                }

                // Stop the tracked actor's motion
                overlay = GameEngine.trackedActor;
                GameEngine.trackedActor.accelY = 0;
                overlay.accelX = 0;
                overlay.velY = 0;
                overlay.velX = 0;
            }
            break;
        }
    }

    /**
     * Add special item.
     */
    public static final void addFlags2(int mask) {
        Actor.itemMask |= mask;
    }

    /**
     * Constructor with type-specific initialization.
     */
    public Enemy(short[] data) {
        super(data);

        switch (type) {
        case 7:
            // A type 7 actor always takes the anchor; type 34 takes it only when no anchor is set
            // yet.
            GameEngine.anchorActor = this;
            break;
        case 16:
            if (data[5] == 1) {
                GameEngine.markedActor = this;
            }
            break;
        case 34:
            if (GameEngine.anchorActor == null) {
                GameEngine.anchorActor = this;
            }
            break;
        default:
        }
    }

    /**
     * Handle game event.
     */
    final void handleCommand(int command, int argument) {
        switch (command) {
        case 2:
            GameEngine.removeActor(this);
            break;
        default:
        }
    }

    /**
     * Snap to the tile grid and pick the landing state.
     */
    protected final void scheduleNextDay(boolean respawn) {
        boolean onGround;
        int x;

        // Snaps the bottom edge (bounds[3] + 1) down to a multiple of 24, then steps back one
        // pixel so the actor rests on the tile row, e.g. bottom 50 gives 48, then posY 47.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;

        if (respawn) {
            // A respawn only drops one more row when the tile ahead is type 0x3 and the tile under
            // the feet is not.
            if (Actor.tileFeet != 0x3 && Actor.tileFeetAhead == 0x3) {
                posY = posY + 24;
            }
        } else if (Actor.tileFeet < 0xc && Actor.tileFeetAhead >= 0xc) {
            posY = posY + 24;
        }

        velY = 1;
        onGround = false;

        if (respawn) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            timer = 18;
            setState(148);
        } else if (state == 18 || prevState == 18) {
            setState(38);
            velX = 0;
        } else {
            // Rows fallen since fallStartY, e.g. a fall from 47 to 191 is 144 / 24 = 6 rows, which
            // picks state 38 instead of 7.
            x = (posY - Actor.fallStartY) / 24;
            if (x >= 6) {
                setState(38);
                velX = 0;
            } else {
                setState(7);
                velX = 0;
            }
            onGround = true;
        }

        // Event 21 needs a fall of at least 8 rows, so a fall of 6 or 7 rows gives state 38 but no
        // event.
        if (state != 18 && prevState != 18 && !respawn && onGround && (posY - Actor.fallStartY) / 24 >= 8 && !Actor.globalPaused) {
            handleEvent(21, 0, 0, this);
        }
    }
}
