/*
 * Checks the riding objects on level 4: a springboard, a zipline, two linked lifts, perches, a
 * vehicle, a vertical platform, a seesaw and a sled. Each test starts from a freshly loaded level,
 * moves the hero, drives input through held keys and one-frame presses, and advances the static
 * engine frame by frame. It then asserts exact positions, velocities, states, flags and tiles of
 * the hero and of actors looked up by id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: ride and be carried, on the shipped level 4.
 */
public class RideTest {

    /**
     * Short names for the engine's key codes, so the latch and press calls stay readable.
     */
    static final int RIGHT = GameEngine.KEY_RIGHT;
    static final int UP = GameEngine.KEY_UP;
    /**
     * Set again before every test from the actor that startLevel returns; every helper here reads
     * and moves this one object.
     */
    Enemy hero;

    @Before
    public void start() {
        // Runs before each test, so no test inherits state left by another. Three frames then pass
        // before any test code acts.
        hero = GameEngineTest.startLevel(4);
        GameEngineTest.run(3);
    }

    /**
     * Writes the position directly instead of walking the hero there, then runs three frames so
     * the engine has processed the move before the caller's input begins.
     */
    void placeAt(int x, int y) {
        hero.posX = x;
        hero.posY = y;
        GameEngineTest.run(3);
    }

    @Test
    public void springboardLaunchesByItsRecordAndZiplineCarriesAndKicks() {
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 25, 30) >= 0);
        // Velocities are compared as shifted values: 6 << 8 is 1536 and -36 << 8 is -9216.
        assertEquals(6 << 8, hero.velX);
        assertEquals(-36 << 8, hero.velY);
        GameEngine.latchKeys(RIGHT, false);
        // This loop has no frame limit, so if state 25 never ends the test hangs instead of
        // failing.
        while (hero.state == 25) {
            GameEngineTest.run(1);
        }
        assertEquals(215, hero.posY);
        assertTrue(MoveTest.runUntil(hero, 0, 40) >= 0);

        // Resets the position so the zipline half does not depend on where the springboard left
        // the hero.
        placeAt(470, 311);
        GameEngine.latchKeys(RIGHT, true);
        GameEngineTest.run(2);
        GameEngineTest.press(UP, 1);
        assertTrue(MoveTest.runUntil(hero, 103, 10) >= 0);
        assertEquals(230, hero.posY);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        assertEquals(104, hero.state);
        assertTrue(MoveTest.runUntil(hero, 7, 40) >= 0);
        // 31 * 24 is 744.
        assertTrue(hero.posX > 31 * 24);
        assertEquals(311, hero.posY);
    }

    @Test
    public void liftWaitsForItsZoneCarriesTheHeroUpStopsAndStartsTheLinkedLift() {
        Enemy a = GameEngine.findActor(42);
        Enemy b = GameEngine.findActor(43);
        placeAt(940, 311);
        // Thirty frames with the hero at x 940 leave the lift unmoved and with zero speed.
        GameEngineTest.run(30);
        assertEquals(311, a.posY);
        assertEquals(0, a.velY);

        GameEngine.latchKeys(RIGHT, true);
        // Advances one frame at a time until actor 44 can no longer be found. There is no cap on
        // this loop.
        while (GameEngine.findActor(44) != null) {
            GameEngineTest.run(1);
        }
        GameEngine.latchKeys(-1, false);
        GameEngineTest.run(1);
        // -7 << 8 is -1792. The second lift b is still at 311 when this is checked.
        assertEquals(-7 << 8, a.velY);
        assertEquals(311, b.posY);
        GameEngineTest.run(8);
        assertEquals(263, a.posY);
        assertEquals(0x40, a.flags & 0x40);
        assertEquals(20, GameEngine.tileAt(42, 12));
        // Allows one pixel of difference between the hero and the lift's resting height of 263.
        assertTrue(Math.abs(hero.posY - 263) <= 1);
        assertTrue(b.velY < 0);
        GameEngineTest.run(20);
        assertEquals(215, b.posY);
        assertEquals(0, b.velY);
        assertEquals(20, GameEngine.tileAt(45, 9));
    }

    @Test
    public void movingLiftSquashesAHeroJumpingAtItsEdge() {
        Enemy a = GameEngine.findActor(42);
        placeAt(1047, 311);
        GameEngineTest.press(UP, 1);
        // Changes the lift's flags directly instead of through play, so the check after it runs
        // with bit 0x20 cleared.
        a.flags &= ~0x20;
        assertTrue(MoveTest.runUntil(hero, 51, 3) >= 0);
        assertEquals(323, hero.posY);
        assertTrue(a.velY < 0);
    }

    @Test
    public void perchCatchesChargesAndLeapsAndTheCrumblingOneFalls() {
        placeAt(1440, 311);
        GameEngine.latchKeys(RIGHT, true);
        GameEngineTest.run(1);
        GameEngineTest.press(UP, 1);
        GameEngine.latchKeys(RIGHT, false);
        assertTrue(MoveTest.runUntil(hero, 65, 8) >= 0);
        assertEquals(1476, hero.posX);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 74, 30) >= 0);
        // Right stays held for 19 more frames after state 74, and is then released for one frame.
        // The expected speed is 13 << 8, which is 3328.
        GameEngineTest.run(19);
        GameEngine.latchKeys(-1, false);
        GameEngineTest.run(1);
        assertEquals(21, hero.state);
        assertEquals(13 << 8, hero.velX);
        assertTrue(MoveTest.runUntil(hero, 65, 10) >= 0);
        assertEquals(1580, hero.posX);
        // Watches actor 46 for up to 70 frames. The hero then ends in state 51, the same state the
        // lift test above expects.
        assertTrue(MoveTest.runUntil(GameEngine.findActor(46), 2, 70) >= 0);
        assertEquals(51, hero.state);
    }

    @Test
    public void vehicleIsMountedByTouchAndTheZonesStopItAndThrowTheHeroOff() {
        Enemy car = GameEngine.findActor(47);
        placeAt(1820, 311);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 28, 10) >= 0);
        assertSame(car, hero.carrier);
        GameEngine.latchKeys(-1, false);
        assertTrue(MoveTest.runUntil(hero, 29, 5) >= 0);
        GameEngineTest.press(UP, 1);
        GameEngineTest.run(1);
        assertEquals(129, hero.state);
        // 18 << 8 is 4608.
        assertEquals(18 << 8, car.velX);
        assertTrue(MoveTest.runUntil(hero, 25, 40) >= 0);
        assertNull(hero.carrier);
        GameEngineTest.run(1);
        // One frame after the hero leaves the carrier, actor 48 is gone and the car has stopped.
        assertNull(GameEngine.findActor(48));
        assertEquals(0, car.velX);
        assertEquals(0, GameEngine.tileAt(95, 12));
        assertTrue(MoveTest.runUntil(hero, 7, 30) >= 0);
        assertTrue(hero.posX > 2304);
    }

    @Test
    public void verticalPlatformCarriesTheHeroItCatches() {
        Enemy platform = GameEngine.findActor(55);
        placeAt(2450, 311);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 7, 12) >= 0);
        assertSame(platform, Actor.grabbed);
        GameEngine.latchKeys(RIGHT, false);
        GameEngineTest.run(10);
        assertEquals(platform.bounds[1] + 1, hero.posY);
        assertTrue(hero.posY < 250);
    }

    @Test
    public void seesawFlingsTheHeroBackAndTheSledCarriesHimToTheWall() {
        placeAt(3060, 311);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 94, 10) >= 0);
        GameEngine.latchKeys(-1, false);
        assertTrue(MoveTest.runUntil(hero, 95, 30) >= 0);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        Enemy seesaw = GameEngine.findActor(52);
        // Waits until the seesaw's state and frame match together. This loop also has no frame
        // limit.
        while (seesaw.state != 3 || seesaw.frame != 5) {
            GameEngineTest.run(1);
        }
        GameEngineTest.press(UP, 1);
        assertTrue(MoveTest.runUntil(hero, 44, 20) >= 0);
        assertTrue(hero.velX < 0);
        assertTrue(MoveTest.runUntil(hero, 0, 40) >= 0);
        assertEquals(215, hero.posY);

        placeAt(3300, 215);
        GameEngine.latchKeys(RIGHT, true);
        // Gives the hero at most 30 frames to land on the sled. The assertSame below reports the
        // failure if he never does.
        for (int i = 0; i < 30 && hero.carrier == null; i++) {
            GameEngineTest.run(1);
        }
        GameEngine.latchKeys(UP, true);
        assertSame(GameEngine.findActor(53), hero.carrier);
        assertTrue(MoveTest.runUntil(hero, 124, 40) >= 0);
        assertNull(hero.carrier);
        // Records the highest point reached, which is the smallest posY, until the hero reaches
        // state 7 or 30 frames pass. That top must be above 11 * 24, which is 264.
        int top = hero.posY;
        for (int i = 0; i < 30 && hero.state != 7; i++) {
            GameEngineTest.run(1);
            top = Math.min(top, hero.posY);
        }
        assertTrue(top < 11 * 24);
        assertEquals(7, hero.state);
        assertTrue(hero.posX > 167 * 24);
    }
}
