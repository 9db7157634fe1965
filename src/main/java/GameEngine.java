import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop. It holds the level (tile map and actors), the input latch, the
 * camera, the sounds and the checkpoint save. The game state is static, as every caller reads it,
 * so a tick runs without a screen.
 */
public class GameEngine extends Canvas implements Runnable {

    // key-mask bits: digits 0..9 are bits 0..9, then *, #, LEFT, RIGHT, UP, DOWN and FIRE
    static final int KEY_LEFT = 1 << 12;
    static final int KEY_RIGHT = 1 << 13;
    static final int KEY_UP = 1 << 14;
    static final int KEY_DOWN = 1 << 15;
    static final int KEY_FIRE = 1 << 16;

    static final int TICK_MS = 60;
    static final int WIDTH = 640;
    static final int HEIGHT = 360;

    static GameEngine instance;
    private static boolean looping;
    private static boolean paused;
    private static boolean stopped;

    // actor slots
    public static Enemy player;
    public static Enemy cursor;
    public static Enemy companion;
    public static Enemy extraItem;
    public static Enemy noticeActor;
    public static Enemy marker;
    public static Enemy extraActor;
    public static Enemy auxActor;
    public static Enemy grabTarget;
    public static Enemy focus;
    public static boolean focusActive;
    public static Enemy altPlayer;
    public static Enemy cam;
    public static Enemy lockedZone;
    public static Enemy targetActor;

    // actor list; removals wait for the end of the update pass
    public static Enemy[] actors = new Enemy[64];
    public static int actorCount;
    private static Enemy[] removals = new Enemy[64];
    private static int removalCount;

    // input
    private static int keysDown;
    private static int keysIgnored;
    private static int pressedLatch;
    private static int releasedLatch;
    private static int keysPressed;
    private static int keysReleased;
    private static int doubleTapped;
    /**
     * At -99 the first press of a key is never a double tap, since frame 0 is already 99 ticks
     * after it.
     */
    private static int[] lastPress = {-99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99, -99};
    public static int grabCooldown;

    // sound, one-shot events and the popup gate
    private static int cuePlaying = -1;
    private static long cueEnds;
    /**
     * load starts from these same bits before reading a save.
     */
    public static int pendingEvents = 1 | 2 | 4 | 16;
    private static Vector seenPopups = new Vector();
    public static int popupText = -1;
    private static int popupNext = -1;
    private static int popupTimer;
    private static int flashTimer;

    // world, camera and level
    public static short[] map = new short[0];
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    private static int cameraFixedY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int baseX;
    public static int baseY;
    public static int[] viewBounds = new int[4];
    public static int clampLeft;
    public static int clampRight;
    public static int clampTop;
    public static int clampBottom;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static int topLimit;
    public static int bottomLimit;
    public static int playerY;
    /**
     * Half of 640 by 360, so the followed actor sits at the screen's centre.
     */
    private static int cameraPointX = 320;
    private static int cameraPointY = 180;
    public static int anchorA = 1;
    public static int anchorB = 0;
    private static boolean cameraHeld;
    public static int mode;
    public static int[] kindTable = new int[1];
    public static int[] heroTable = new int[1];
    public static int currentIndex;
    public static int[] spawnTable = new int[0];
    public static int spawnIndex;
    public static Drawable[] sprites = new Drawable[20];
    public static boolean skipSprites;
    public static int mapLayer;
    private static Drawable[] drawables = new Drawable[64];
    private static int pendingLevel = -1;
    private static boolean pendingRestart;
    private static short[][] records = new short[0][];
    private static int settingMeter;

    // time
    public static int frameCount;
    public static int clock;
    public static int elapsedTicks;
    static Random random = new Random();

    // game state
    public static int difficulty = 1;
    public static int holdTimer;
    public static int hintTimer;
    public static int effectTimer;
    public static int effectTimerEnd;
    public static Object activeEffect;
    public static int startHealth = 100;
    public static int healthCap = 100;
    public static int stock;
    public static int pendingCommand = -1;
    public static boolean commandReady;
    public static int hitSpeed = -2048;
    public static int hazardMeterMax = 300;
    public static int pendingFlag;
    public static int savedPortal = -1;
    public static int savedExit = -1;
    public static int direction;

    // checkpoint save: the cells, the counters they keep, the saved actors and consumed records
    public static short[] saveData = new short[40];
    // the level of the checkpoint in cell 15 (cell 14 is the highest level reached)
    public static int checkpointLevel;
    public static int[] stats = new int[5];
    public static int savedAmmo;
    public static int savedThrowCount;
    public static int savedHealth;
    public static int recordCount;
    public static int[] recordMarks = new int[0];
    public static short[] savedRecordMarks = new short[0];
    private static Vector savedActors = new Vector();
    private static boolean saveDirty;

    public GameEngine() {
        instance = this;
        setFullScreenMode(true);
    }

    public void run() {
        synchronized (GameEngine.class) {
            // startApp starts a new thread on every resume; only one loop may tick.
            if (looping) {
                return;
            }
            looping = true;
        }
        try {
            // A level that is already built (mode 8) is kept, so a resumed loop goes on where it
            // stopped.
            if (mode != 8) {
                newGame();
            }
            while (!stopped) {
                long started = System.currentTimeMillis();
                if (!paused) {
                    tick();
                    repaint();
                    serviceRepaints();
                }
                // Sleeps what is left of the 60 ms tick. When the tick overran it still sleeps 1
                // ms, so the other threads get to run.
                long rest = TICK_MS - (System.currentTimeMillis() - started);
                Thread.sleep(rest > 1 ? rest : 1);
            }
        } catch (InterruptedException e) {
        } finally {
            // Cleared on every exit, so a later run may loop again.
            looping = false;
        }
    }

    public void start() {
        paused = false;
    }

    public void pause() {
        paused = true;
        // Forgets the playing cue, so the same cue can sound again after a resume.
        cuePlaying = -1;
        // a key let go while the window is away sends no release
        latchKeys(keysDown, false);
    }

    static void shutdown(boolean save) {
        stopped = true;
        if (save) {
            persist();
        }
        // Dropped, so the next loadDrawable reads each sprite file anew.
        drawables = new Drawable[64];
    }

    // ---------------------------------------------------------------- levels

    /**
     * Starts the game: from the saved checkpoint when there is one, else from level 0.
     */
    static void newGame() {
        scanLevels();
        load();
        // Cell 15 holds the checkpoint actor's id; 0 means there is none.
        loadLevel(saveData[15] != 0 ? checkpointLevel : 0, saveData[15] != 0);
    }

    /**
     * Reads every level's header once, for the per-level kind and hero tables.
     */
    static void scanLevels() {
        Vector kinds = new Vector();
        Vector heroes = new Vector();
        InputStream in;
        // Levels are numbered from 0 without gaps; the first missing file ends the scan.
        while ((in = GameEngine.class.getResourceAsStream("/level" + kinds.size() + ".txt")) != null) {
            String[] lines = readLines(in);
            String[] head = split(lines[0]);
            // The third header number is the level's kind.
            kinds.addElement(new Integer(Integer.parseInt(head[2])));
            int hero = 0;
            for (int i = 1; i < lines.length; i++) {
                String[] cols = split(lines[i]);
                // The hero is the first record of behaviour 0 or 25. A level with neither counts
                // as 0.
                if (cols.length > 1 && cols[0].equals("@") && (cols[1].equals("0") || cols[1].equals("25"))) {
                    hero = Integer.parseInt(cols[1]);
                    break;
                }
            }
            heroes.addElement(new Integer(hero));
        }
        kindTable = new int[kinds.size()];
        heroTable = new int[kinds.size()];
        for (int i = 0; i < kindTable.length; i++) {
            kindTable[i] = ((Integer) kinds.elementAt(i)).intValue();
            heroTable[i] = ((Integer) heroes.elementAt(i)).intValue();
        }
    }

    /**
     * Builds level {@code index}: the map, then an actor from a copy of each record. From a
     * checkpoint the consumed records stay out, and the hero and the saved actors take their
     * saved places.
     */
    static void loadLevel(int index, boolean fromCheckpoint) {
        if (index < 0 || index >= kindTable.length) {
            // An index past the last level, such as currentIndex + 1 on the last one, loads level
            // 0.
            index = 0;
        }
        String[] lines = readLines(GameEngine.class.getResourceAsStream("/level" + index + ".txt"));
        Actor.resetAll();
        // a portal chosen before this load is its entry point
        int portal = savedPortal;
        // the aim arrows and the dots of the aim line, hook rope and tethers
        sprites[12] = sprites[15] = loadDrawable(33);
        companion = focus = lockedZone = targetActor = marker = noticeActor = extraItem = null;
        // the kind-3 rival's entry (companionMode 2) and its path nodes start anew
        Enemy.companionMode = 0;
        clampLeft = clampRight = clampTop = clampBottom = 0;
        pendingFlag = 0;
        savedPortal = savedExit = -1;
        holdTimer = effectTimer = 0;
        activeEffect = null;
        actorCount = removalCount = 0;
        popupText = -1;
        currentIndex = index;

        String[] head = split(lines[0]);
        mapWidth = Integer.parseInt(head[0]);
        mapHeight = Integer.parseInt(head[1]);
        map = new short[mapWidth * mapHeight];
        Vector recs = new Vector();
        String[] settings = new String[0];
        int row = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] cols = split(lines[i]);
            if (cols.length == 0) {
                continue;
            }
            if (cols[0].equals("@")) {
                short[] rec = new short[16];
                // Columns past the 16th are dropped and missing ones stay 0. rec[1] is what
                // indexOf matches against an actor's id.
                for (int k = 1; k < cols.length && k <= 16; k++) {
                    rec[k - 1] = Short.parseShort(cols[k]);
                }
                recs.addElement(rec);
            } else if (cols[0].indexOf('=') > 0) {
                // Only the last settings line counts; it replaces any earlier one whole.
                settings = cols;
            } else if (row < mapHeight) {
                for (int c = 0; c < mapWidth && c < cols.length; c++) {
                    map[row * mapWidth + c] = Short.parseShort(cols[c]);
                }
                row++;
            }
        }
        records = new short[recs.size()][];
        recs.copyInto(records);
        recordCount = records.length;
        recordMarks = new int[recordCount];
        // Each record has 14 cells, and only the first is read, where -99 marks a consumed record.
        // The array only grows here.
        if (savedRecordMarks.length < recordCount * 14) {
            savedRecordMarks = new short[recordCount * 14];
        }

        // The hero's constructor reads the player slot, so it holds a blank actor until then.
        player = new Enemy();
        player.bounds = new int[4];
        for (int i = 0; i < records.length; i++) {
            if (fromCheckpoint && savedRecordMarks[i * 14] == -99) {
                recordMarks[i] = -99;
                continue;
            }
            short[] rec = new short[16];
            // A copy, so the constructor may change it while records keeps the level's data for
            // indexOf and updateFromData.
            System.arraycopy(records[i], 0, rec, 0, 16);
            // a behaviour-25 hero's constructor turns rec[0] into 24 for its companion
            boolean hero = rec[0] == 0 || rec[0] == 25;
            if (hero) {
                player = new Enemy(rec);
                altPlayer = cam = player;
            }
            // With more than one hero record, the last one is the player.
            addActor(hero ? player : new Enemy(rec));
        }

        settingMeter = 0;
        spawnTable = new int[] {0, 0, -1, -1};
        for (int i = 0; i < settings.length; i++) {
            // Each setting is key=value with an int value. Unknown keys are ignored.
            int eq = settings[i].indexOf('=');
            String key = settings[i].substring(0, eq);
            int value = Integer.parseInt(settings[i].substring(eq + 1));
            if (key.equals("notice")) {
                // Every actor exists by now, so ids resolve; an unknown id gives null.
                noticeActor = findActor(value);
            } else if (key.equals("item")) {
                extraItem = findActor(value);
            } else if (key.equals("marker")) {
                marker = findActor(value);
            } else if (key.equals("meter")) {
                settingMeter = value;
            } else if (key.equals("items")) {
                Enemy.addItems(value);
            } else if (key.equals("abilities")) {
                Enemy.addAbilities(value);
            } else if (key.equals("sign")) {
                spawnTable[2] = value;
            } else if (key.equals("stock")) {
                stock = value;
            } else if (key.equals("scroll")) {
                baseY = value;
            } else if (key.equals("top")) {
                topLimit = value;
            } else if (key.equals("bottom")) {
                bottomLimit = value;
            }
        }
        // Without a meter setting the meter starts at 0, and tickReady stays false.
        Actor.hazardMeter = settingMeter;
        if (noticeActor == null) {
            noticeActor = player;
        }
        if (kindTable[currentIndex] != 3) {
            // Only a kind-3 level scrolls by baseY.
            baseY = 0;
        }

        if (fromCheckpoint) {
            restoreCheckpoint();
        } else if (portal >= 0 && findActor(portal) != null) {
            // Only x moves to the portal; the hero keeps his height.
            player.posX = findActor(portal).posX;
        }
        // Re-stamps the tiles of blocks and barricades; a lift waits for its trigger.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].behavior != 27) {
                actors[i].updateFromData(records[indexOf(actors[i])]);
            }
        }
        // The camera starts on the hero before moveCamera clamps it, so the first frame does not
        // slide in. cameraFixedY keeps 8 fraction bits.
        cameraX = player.posX - cameraPointX;
        cameraY = player.posY - cameraPointY;
        cameraFixedY = cameraY << 8;
        moveCamera();
        // Mode 8 lets paint draw and lets a resumed run skip newGame.
        mode = 8;
    }

    // the record an actor was built from, or -1
    private static int indexOf(Enemy e) {
        for (int i = 0; i < records.length; i++) {
            if (records[i][1] == e.id) {
                return i;
            }
        }
        return -1;
    }

    static void restoreCheckpoint() {
        // Looked up before the saved actors are moved.
        Enemy cp = findActor(saveData[15]);
        // The checkpoint values sit in every other cell from 16 to 38.
        player.posX = saveData[16];
        player.posY = saveData[18];
        player.facingLeft = saveData[20] != 0;
        Actor.abilityMask = saveData[22];
        Actor.selectedItem = saveData[24];
        Actor.ammo = savedAmmo = saveData[26];
        Actor.throwCount = savedThrowCount = saveData[28];
        // A stored health of 0 keeps the level's starting value.
        if (saveData[30] > 0) {
            Actor.scores[1] = savedHealth = saveData[30];
        }
        stats[0] = saveData[32];
        stats[3] = saveData[34];
        // The cell holds seconds and stats[2] milliseconds: 95 becomes 95000.
        stats[2] = saveData[36] * 1000;
        stats[4] = saveData[38];
        // the flying hero of a kind-3 level stays at the checkpoint's height
        if (kindTable[currentIndex] != 3) {
            player.fallToFloor();
        }
        player.updateBounds();
        for (int i = 0; i < savedActors.size(); i++) {
            short[] s = (short[]) savedActors.elementAt(i);
            Enemy e = findActor(s[0]);
            if (e != null && e != player) {
                e.posX = s[1];
                e.posY = s[2];
                e.setState(s[3]);
                e.updateBounds();
            }
        }
        // The checkpoint that was touched is spent.
        if (cp != null) {
            // Deferred, so it leaves at the next applyRemovals, which also marks its record
            // consumed.
            removeActor(cp);
        }
    }

    /**
     * The hero's death or a reset: back to the last checkpoint of this level, or to its start.
     */
    public static void resetLevel() {
        // Acted on at the end of the tick, after the update pass.
        pendingRestart = true;
    }

    public static void changeScene(int scene, int entry) {
        savedPortal = entry;
        pendingLevel = scene;
    }

    public static void activateTrigger(int id) {
        activate(lookupEntry(id));
    }

    /**
     * An exit's entry id names the level it leads to; a negative id is the next level.
     */
    public static int lookupEntry(int id) {
        // For example, -1 from level 3 leads to level 4.
        return id < 0 ? currentIndex + 1 : id;
    }

    public static void activate(int entry) {
        // A pending exit overrides the given entry.
        pendingLevel = savedExit >= 0 ? savedExit : entry;
    }

    public static void applySlot(int slot) {
        pendingLevel = slot;
    }

    public static void notifyDeath(Enemy e) {
        if (companion == e) {
            companion = null;
        }
    }

    public static void assignTarget(Enemy zone) {
        lockedZone = zone;
    }

    public static void clearTarget() {
        lockedZone = null;
    }

    // ---------------------------------------------------------------- tiles and actors

    /**
     * Off the map, the sides and the bottom are solid and the top is open.
     */
    public static int tileAt(int col, int row) {
        // Columns are checked first, so a point above the map but beside it is also solid.
        if (col < 0 || col >= mapWidth || row >= mapHeight) {
            return 20;
        }
        if (row < 0) {
            return 0;
        }
        return map[row * mapWidth + col];
    }

    public static void setTile(int col, int row, int v) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            map[row * mapWidth + col] = (short) v;
        }
    }

    public static Enemy findActor(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    public static void addActor(Enemy e) {
        if (actorCount == actors.length) {
            // Doubles the list and keeps the actors' order.
            Enemy[] grown = new Enemy[actorCount * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        actors[actorCount++] = e;
    }

    /**
     * Deferred: the actor stays in the list for the rest of the pass. Removing it twice is
     * harmless.
     */
    public static void removeActor(Enemy e) {
        for (int i = 0; i < removalCount; i++) {
            if (removals[i] == e) {
                return;
            }
        }
        if (removalCount == removals.length) {
            Enemy[] grown = new Enemy[removalCount * 2];
            System.arraycopy(removals, 0, grown, 0, removalCount);
            removals = grown;
        }
        removals[removalCount++] = e;
    }

    private static void applyRemovals() {
        for (int r = 0; r < removalCount; r++) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] == removals[r]) {
                    // A record's actor that leaves is consumed; the next checkpoint keeps it gone.
                    int k = indexOf(actors[i]);
                    // Only actors with an id above 0 are marked consumed.
                    if (k >= 0 && actors[i].id > 0) {
                        recordMarks[k] = -99;
                    }
                    // Shifting rather than swapping keeps the update and draw order.
                    System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
                    actors[--actorCount] = null;
                    break;
                }
            }
            removals[r] = null;
        }
        removalCount = 0;
    }

    private static boolean listed(Enemy e) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == e) {
                return true;
            }
        }
        return false;
    }

    public static Drawable loadDrawable(int asset) {
        if (asset >= drawables.length) {
            Drawable[] grown = new Drawable[asset + 1];
            System.arraycopy(drawables, 0, grown, 0, drawables.length);
            drawables = grown;
        }
        // One Drawable per asset, shared by every caller.
        if (drawables[asset] == null) {
            drawables[asset] = new Drawable(asset);
        }
        return drawables[asset];
    }

    // ---------------------------------------------------------------- the tick

    /**
     * One step of the game: input, every actor and its children, removals, timers, camera, then
     * the level flow.
     */
    static void tick() {
        synchronized (GameEngine.class) {
            // Taken and cleared under the lock the key handlers use, so a key event between ticks
            // is neither lost nor read twice.
            keysPressed = pressedLatch;
            keysReleased = releasedLatch;
            pressedLatch = releasedLatch = 0;
        }
        // UP or digit 2 asks for command 1, and digit 1 or 3 for command 7.
        if ((keysPressed & (KEY_UP | 1 << 2)) != 0) {
            pendingCommand = 1;
            commandReady = true;
        } else if ((keysPressed & (1 << 1 | 1 << 3)) != 0) {
            pendingCommand = 7;
            commandReady = true;
        } else {
            pendingCommand = -1;
            commandReady = false;
        }
        // * picks the next item the hero owns (1, 2, 4, 8), then none
        if ((keysPressed & 1 << 10) != 0 && player.behavior == 0 && Actor.isStandingState(player.state)) {
            int item = Actor.selectedItem;
            do {
                // Cycles 0, 1, 2, 4, 8, then 16 masked to 0, skipping items useItem refuses. From
                // 2 with only 8 owned, 4 is refused and 8 taken.
                item = item == 0 ? 1 : item << 1 & 15;
            } while (item != 0 && !player.useItem(item));
            if (item == 0) {
                // Nothing owned after the current item: select none.
                player.useItem(0);
            }
        }
        frameCount++;
        clock++;
        hintTimer++;
        // Play time in milliseconds.
        stats[2] += TICK_MS;
        if (Actor.scores != null) {
            savedHealth = Actor.scores[1];
        }
        savedAmmo = Actor.ammo;
        savedThrowCount = Actor.throwCount;

        // While a new-move banner shows, UP (2) picks the UP,UP combo and DOWN (8) the DOWN,DOWN one.
        boolean banner = false;
        for (int i = 0; i < actorCount; i++) {
            banner |= actors[i].behavior == 39;
        }
        if (!banner) {
            // With a banner up but no key pressed, the last choice stays.
            direction = 0;
        } else if ((keysPressed & (KEY_UP | 1 << 2)) != 0) {
            direction = 2;
        } else if ((keysPressed & (KEY_DOWN | 1 << 8)) != 0) {
            direction = 8;
        }

        for (int i = 0; i < actorCount; i++) {
            Enemy e = actors[i];
            // A lift starts once a trigger zone, a switch or the lift before it clears its lock 0x20.
            if (e.behavior == 27 && (e.flags & 0x60) == 0 && e.velY == 0) {
                e.updateFromData(records[indexOf(e)]);
            }
            e.updatePhysics();
            // An attached actor outside the list moves with its holder; one that is in the list is
            // not run twice.
            if (e.attached != null && !listed(e.attached)) {
                e.attached.updatePhysics();
            }
            for (Enemy child = e.nextEntity; child != null; child = child.nextEntity) {
                child.updatePhysics();
            }
        }
        // Applied after the pass, so the loop's indices stay valid and removed actors finish the
        // tick.
        applyRemovals();

        if (holdTimer > 0) {
            holdTimer--;
        }
        if (effectTimer > 0) {
            effectTimer--;
        }
        if (grabCooldown > 0) {
            grabCooldown--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // When a popup's 60 ticks (3.6 s) end, its second text opens for another 60. After that
        // popupNext is -1, and it closes.
        if (popupTimer > 0 && --popupTimer == 0) {
            popupText = popupNext;
            popupNext = -1;
            popupTimer = popupText >= 0 ? 60 : 0;
        }
        moveCamera();
        // At most one save per tick, after all the changes.
        if (saveDirty) {
            persist();
        }
        // A press counts for one tick only.
        keysPressed = keysReleased = 0;

        // The hero's death animation has ended.
        if (player.behavior == 0 && player.state == 58 && player.atFrameEnd()
                || player.behavior == 25 && player.state == 2 && player.atFrameEnd()) {
            pendingRestart = true;
        }
        if (pendingLevel >= 0) {
            int next = pendingLevel;
            pendingLevel = -1;
            // A level change overrides a restart asked for in the same tick.
            pendingRestart = false;
            loadLevel(next, false);
        } else if (pendingRestart) {
            pendingRestart = false;
            // The checkpoint is used only when it lies in this level.
            loadLevel(currentIndex, saveData[15] != 0 && checkpointLevel == currentIndex);
        }
    }

    /**
     * Keeps the followed actor at the camera point, within the clamps and the map; a kind-3
     * level scrolls by baseY instead.
     */
    static void moveCamera() {
        // A hero leaving a hiding spot names himself grabTarget, and the view follows him again.
        if (grabTarget != null) {
            focus = grabTarget;
            grabTarget = null;
        }
        Enemy f = focus != null ? focus : player;
        if (!cameraHeld) {
            cameraX = f.posX - cameraPointX;
            if (kindTable[currentIndex] == 3) {
                // Fixed point with 8 fraction bits: a baseY of 128 scrolls half a pixel each tick.
                cameraFixedY += baseY;
                cameraY = cameraFixedY >> 8;
            } else {
                cameraY = f.posY - cameraPointY;
            }
        }
        // Tiles are 24 px, so 100 columns allow 0 to 1760. A map narrower than the screen pins the
        // view at 0.
        cameraX = Math.max(0, Math.min(cameraX, mapWidth * 24 - WIDTH));
        // A hold lasts the frame it is asked for; a hero passing a door asks every frame.
        cameraHeld = false;
        if (kindTable[currentIndex] != 3) {
            cameraY = Math.max(0, Math.min(cameraY, mapHeight * 24 - HEIGHT));
        }
        // An arena lock holds the view, and the hero in it, inside the zone until its enemy is beaten.
        if (lockedZone != null) {
            // Keeps 16 px between the hero and either edge of the view.
            cameraX = Math.max(lockedZone.bounds[0], Math.min(cameraX, lockedZone.bounds[2] - WIDTH));
            player.posX = Math.max(cameraX + 16, Math.min(player.posX, cameraX + WIDTH - 16));
        }
        // A clamp of 0 is off.
        if (clampLeft != 0 && cameraX < clampLeft) {
            cameraX = clampLeft;
        }
        if (clampRight != 0 && cameraX + WIDTH > clampRight) {
            cameraX = clampRight - WIDTH;
        }
        if (clampTop != 0 && cameraY < clampTop) {
            cameraY = clampTop;
        }
        if (clampBottom != 0 && cameraY + HEIGHT > clampBottom) {
            cameraY = clampBottom - HEIGHT;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 648;
        viewBounds[3] = cameraY + HEIGHT;
        scrollLimit = cameraX + 324;
        playerY = player.posY - cameraY;
    }

    public static void setCamera(int sx, int sy) {
        cameraPointX = sx;
        cameraPointY = sy;
    }

    public static void setAnchor(int a) {
        cameraHeld = a == anchorA;
    }

    // ---------------------------------------------------------------- input

    protected void keyPressed(int keyCode) {
        latchKeys(keyBits(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        latchKeys(keyBits(keyCode), false);
    }

    /**
     * Records keys going down or up until the next tick reads them.
     */
    static void latchKeys(int bits, boolean down) {
        if (!down) {
            // Key events come on the UI thread while tick reads on the loop thread, so both sides
            // share this lock.
            synchronized (GameEngine.class) {
                keysDown &= ~bits;
                // Letting go ends a double tap.
                doubleTapped &= ~bits;
                releasedLatch |= bits;
            }
            return;
        }
        synchronized (GameEngine.class) {
            for (int b = 0; b < 17; b++) {
                if ((bits & 1 << b) != 0) {
                    // Counted in ticks, so a second press 8 ticks (480 ms) after the last still
                    // counts.
                    if (frameCount - lastPress[b] <= 8) {
                        doubleTapped |= 1 << b;
                    }
                    lastPress[b] = frameCount;
                }
            }
            keysDown |= bits;
            // A fresh press lifts the ignore that consumeInput set.
            keysIgnored &= ~bits;
            pressedLatch |= bits;
        }
    }

    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit 0 is bit 0, up to digit 9 at bit 9.
            bits = 1 << keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            bits = 1 << 10;
        } else if (keyCode == KEY_POUND) {
            bits = 1 << 11;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key, and the
            // action stays 0. One key can set both a digit bit and an action bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == LEFT) {
            bits |= KEY_LEFT;
        } else if (action == RIGHT) {
            bits |= KEY_RIGHT;
        } else if (action == UP) {
            bits |= KEY_UP;
        } else if (action == DOWN) {
            bits |= KEY_DOWN;
        } else if (action == FIRE) {
            bits |= KEY_FIRE;
        }
        return bits;
    }


    public static boolean isKeyHeld(int mask) {
        // Keys ignored by consumeInput count as not held.
        return (keysDown & ~keysIgnored & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * True while a key is held that was pressed again within 8 ticks of its last press.
     */
    public static boolean isKeyDoubleTapped(int mask) {
        return (doubleTapped & ~keysIgnored & mask) != 0;
    }

    public static boolean actionPressed() {
        // 0x10020 is KEY_FIRE together with digit 5 (1 << 5).
        return isKeyPressed(0x10020);
    }

    /**
     * Clears this tick's presses and ignores the held keys until they are pressed again.
     */
    public static void consumeInput() {
        keysPressed = 0;
        keysIgnored = keysDown;
    }

    // ---------------------------------------------------------------- sound, events, popups

    private static void tone(int note, int ms) {
        try {
            // The note is a MIDI number, 60 being middle C, at volume 60. A note out of range
            // throws, and the catch drops it.
            Manager.playTone(note, ms, 60);
        } catch (Exception e) {
            // no tone generator on this device
        }
    }

    /**
     * A cue already playing is not restarted.
     */
    public static void cueSound(int id) {
        long now = System.currentTimeMillis();
        // The same cue within its 300 ms is skipped; a different cue plays at once.
        if (cuePlaying == id && now < cueEnds) {
            return;
        }
        cuePlaying = id;
        cueEnds = now + 300;
        tone(60 + id, 300);
    }

    public static void playSfx(int id) {
        if (id == 0) {
            stats[0]++;
        } else if (id == 3) {
            stats[3]++;
        } else if (id == 8) {
            stats[4]++;
        }
        // Keeps the note within 72 to 95 for non-negative ids.
        tone(72 + id % 24, 80);
    }

    public static boolean isEventPending(int bit) {
        return (pendingEvents & bit) != 0;
    }

    public static void completeEvent(int bit) {
        pendingEvents &= ~bit;
        saveDirty = true;
    }

    /**
     * Opens popup textA (then textB) unless one is open or it was seen in this scope; scope 1
     * (a sign post) always shows again.
     */
    public static boolean tryEvent(int style, int scope, int textA, int textB) {
        // The key pairs scope with the first text, so the same text in another scope shows again.
        String key = scope + ":" + textA;
        if (popupText >= 0 || scope != 1 && seenPopups.contains(key)) {
            return false;
        }
        if (scope != 1) {
            seenPopups.addElement(key);
            saveDirty = true;
        }
        popupText = textA;
        popupNext = textB;
        popupTimer = 60;
        return true;
    }

    public static void triggerEvent(int id) {
        flashTimer = 4;
    }

    public static Object createEffect(int group, int id) {
        return group + ":" + id;
    }

    public static void refreshHud() {
        if (instance != null) {
            instance.repaint();
        }
    }

    /**
     * The loop repaints the whole screen every tick. The banner asks from inside paint, where a
     * repaint would paint again at once and run every animation ahead.
     */
    public static void markRegion(int x, int y, int w, int h) {
    }

    // ---------------------------------------------------------------- math

    private static final short[] SIN = new short[91];

    static {
        // 256 * sin(d) for 0..90 degrees, rounded
        for (int d = 0; d <= 90; d++) {
            double r = d * Math.PI / 180;
            // Rounded to the nearest: SIN[30] is 128 and SIN[90] is 256.
            SIN[d] = (short) Math.floor(256 * Math.sin(r) + 0.5);
        }
    }

    public static int sinOf(int deg) {
        // Java's % keeps the sign, hence the +360: -30 becomes 330 and gives -128.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SIN[deg];
        }
        if (deg <= 180) {
            return SIN[180 - deg];
        }
        if (deg <= 270) {
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    public static int cosOf(int deg) {
        // A quarter turn ahead: cosOf(0) is SIN[90], 256.
        return sinOf(deg + 90);
    }

    public static int distance(int dx, int dy) {
        // In long, so the squares of large ints cannot overflow.
        long sq = (long) dx * dx + (long) dy * dy;
        long r = (long) Math.sqrt(sq);
        // The double root may land one off, and these loops settle it to the floor: distance(3, 4)
        // is 5 and distance(1, 1) is 1.
        while (r * r > sq) {
            r--;
        }
        while ((r + 1) * (r + 1) <= sq) {
            r++;
        }
        return (int) r;
    }

    public static int randomBetween(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // Clearing the sign bit keeps the draw non-negative, so the result runs from lo to hi - 1.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
    }

    /**
     * Degrees from straight up (0) through horizontal (90) to straight down (180); the side is
     * ignored.
     */
    public static int angleTo(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dx == 0) {
            return dy > 0 ? 180 : 0;
        }
        // (dx cos d + dy sin d) falls through zero where d reaches the angle
        int deg = 0;
        // (10, 10) gives 135, where cosOf = -181 and sinOf = 181 sum to 0; (10, 0) gives 90. At
        // most 180 steps.
        while (deg < 180 && (long) dx * cosOf(deg) + (long) dy * sinOf(deg) > 0) {
            deg++;
        }
        return deg;
    }

    /**
     * The direction frame: the angle from straight up in 22-degree steps.
     */
    public static int angleOf(int dx, int dy) {
        // Rounded to the nearest step: 0 to 10 degrees give 0, 90 gives 4 and 180 gives 8.
        return (angleTo(dx, dy) + 11) / 22;
    }

    // ---------------------------------------------------------------- save

    public static int readSave(short[] data, int cell) {
        return data[cell];
    }

    public static void writeSave(short[] data, int cell, int value) {
        data[cell] = (short) value;
        saveDirty = true;
        if (cell == 15) {
            // a new checkpoint: its carried actors and consumed records follow; until then the
            // last checkpoint's stay, whatever level is played
            checkpointLevel = currentIndex;
            savedActors.removeAllElements();
            savedRecordMarks = new short[recordCount * 14];
        }
    }

    public static void saveActor(Enemy e, int tag) {
        // Five shorts: id, x, y, state and tag. Positions beyond the short range wrap.
        savedActors.addElement(new short[] {(short) e.id, (short) e.posX, (short) e.posY, (short) e.state, (short) tag});
        saveDirty = true;
    }

    /**
     * Writes the save cells, the consumed records, the saved actors, the one-shot bits and the
     * seen popups to the record store.
     */
    static void persist() {
        // Cleared first, so a failed write is not retried until something changes again.
        saveDirty = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // load reads back in exactly this order, so both must change together.
            for (int i = 0; i < saveData.length; i++) {
                out.writeShort(saveData[i]);
            }
            out.writeInt(savedRecordMarks.length);
            for (int i = 0; i < savedRecordMarks.length; i++) {
                out.writeShort(savedRecordMarks[i]);
            }
            out.writeInt(savedActors.size());
            for (int i = 0; i < savedActors.size(); i++) {
                short[] s = (short[]) savedActors.elementAt(i);
                for (int k = 0; k < 5; k++) {
                    out.writeShort(s[k]);
                }
            }
            out.writeInt(pendingEvents);
            out.writeInt(checkpointLevel);
            out.writeInt(seenPopups.size());
            for (int i = 0; i < seenPopups.size(); i++) {
                out.writeUTF((String) seenPopups.elementAt(i));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // The store holds one record, and the first one added gets id 1.
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save failed: " + e);
        }
    }

    /**
     * Reads what persist wrote; with no save the game starts anew.
     */
    static void load() {
        // Defaults first: with no save the game starts anew, and a read that fails midway keeps
        // only the part read before it.
        saveData = new short[40];
        savedRecordMarks = new short[0];
        savedActors.removeAllElements();
        seenPopups.removeAllElements();
        pendingEvents = 1 | 2 | 4 | 16;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = in.readShort();
                }
                savedRecordMarks = new short[in.readInt()];
                for (int i = 0; i < savedRecordMarks.length; i++) {
                    savedRecordMarks[i] = in.readShort();
                }
                for (int n = in.readInt(); n > 0; n--) {
                    short[] s = new short[5];
                    for (int k = 0; k < 5; k++) {
                        s[k] = in.readShort();
                    }
                    savedActors.addElement(s);
                }
                pendingEvents = in.readInt();
                checkpointLevel = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    seenPopups.addElement(in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("load failed: " + e);
        }
    }

    // ---------------------------------------------------------------- paint

    protected void paint(Graphics g) {
        // nothing to draw before the first level is built
        if (mode == 8) {
            render(g);
        }
    }

    /**
     * Tiles as plain cells, every actor through updateAndRender (the player first), then the HUD.
     * A null Graphics still advances the animations.
     */
    static void render(Graphics g) {
        Actor.graphics = g;
        if (g != null) {
            g.setColor(0x102030);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            // Inclusive bounds, so the partly shown tile at each edge is drawn. Cells off the map
            // come from tileAt.
            for (int row = cameraY / 24; row <= (cameraY + HEIGHT) / 24; row++) {
                for (int col = cameraX / 24; col <= (cameraX + WIDTH) / 24; col++) {
                    int t = tileAt(col, row);
                    if (t != 0) {
                        // A value with no colour uses entry 0.
                        g.setColor(TILE_COLORS[t < 0 || t >= TILE_COLORS.length ? 0 : t]);
                        g.fillRect(col * 24 - cameraX, row * 24 - cameraY, 24, 24);
                    }
                }
            }
        }
        player.updateAndRender();
        for (int i = 0; i < actorCount; i++) {
            // The player already ran above.
            if (actors[i] != player) {
                actors[i].updateAndRender();
            }
            if (actors[i].attached != null && !listed(actors[i].attached)) {
                actors[i].attached.updateAndRender();
            }
            for (Enemy child = actors[i].nextEntity; child != null; child = child.nextEntity) {
                child.updateAndRender();
            }
        }
        if (g == null) {
            return;
        }
        g.setColor(0xffffff);
        g.drawString("HP " + (Actor.scores != null ? Actor.scores[1] : 0) + "  AMMO " + Actor.ammo
                + "  THROWS " + Actor.throwCount, 8, 4, Graphics.TOP | Graphics.LEFT);
        if (tickReady()) {
            g.drawRect(8, 24, 101, 8);
            // 150 of 300 fills 50 px; the max avoids a division by zero.
            g.fillRect(9, 25, Actor.hazardMeter * 100 / Math.max(1, hazardMeterMax), 7);
        }
        if (popupText >= 0 || activeEffect != null) {
            g.setColor(0x000000);
            g.fillRect(120, 280, 400, 60);
            g.setColor(0xffffff);
            g.drawRect(120, 280, 400, 60);
            g.drawString(popupText >= 0 ? "text " + popupText : "message " + activeEffect, 320, 300,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (flashTimer > 0) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
        }
    }

    // placeholder tile colours by value
    private static final int[] TILE_COLORS = {
        0x000000, 0x000000, 0xc02020, 0x8080ff, 0x000000, 0x2060c0, 0xe08020, 0xa07030, 0x000000, 0x806040,
        0x907050, 0x000000, 0x707070, 0x707070, 0x606060, 0x606060, 0x606060, 0x606060, 0x505050, 0x60a060,
        0x808080, 0x80a060, 0x000000, 0x909090, 0x505050, 0x505050, 0x505050, 0x505050
    };

    /**
     * The behaviour-14 prompt icon: a box with the icon number.
     */
    public static void drawSprite(int x, int y, int w, int h, int off, int icon) {
        if (Actor.graphics != null) {
            Actor.graphics.setColor(0xffff00);
            Actor.graphics.drawRect(x, y, w, h);
            Actor.graphics.drawString("" + icon % 100, x + w / 2, y + off, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The hazard meter runs where the level gives it a start value.
     */
    public static boolean tickReady() {
        return settingMeter > 0;
    }

    // ---------------------------------------------------------------- resources

    static String[] readLines(InputStream in) {
        Vector lines = new Vector();
        try {
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    // trim also strips the '\r' of lines ending in CR LF.
                    lines.addElement(line.toString().trim());
                    line.setLength(0);
                } else {
                    // Each byte becomes one char, so only single-byte text reads as written.
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString().trim());
            in.close();
        } catch (java.io.IOException e) {
            System.out.println("read failed: " + e);
        }
        // comments start with #
        Vector kept = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            // Blank lines are dropped too, so lines[0] is the first real line.
            if (s.length() > 0 && s.charAt(0) != '#') {
                kept.addElement(s);
            }
        }
        String[] out = new String[kept.size()];
        kept.copyInto(out);
        return out;
    }

    static String[] split(String line) {
        Vector cols = new Vector();
        int start = -1;
        // i runs up to the length so the last column is flushed. Runs of spaces, tabs or commas
        // count as one separator: "3, 4" gives "3" and "4".
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t' || line.charAt(i) == ',';
            if (space && start >= 0) {
                cols.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] out = new String[cols.size()];
        cols.copyInto(out);
        return out;
    }
}
