/*
 * Checks the hazards, health, hazard meter and pickups of shipped level 5 by driving the engine's
 * static state tick by tick, with no screen. Each test first loads the level with a fixed random
 * seed through GameEngineTest.startLevel, then moves the hero by setting posX directly and
 * latching keys, and reads Actor.scores[1], Actor.hazardMeter and actor states. Difficulty, keys
 * and scores are static, so the teardown puts difficulty back to 1 and releases every key before
 * the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs: survive hazards, and health and pickups, on the shipped level 5.
 */
public class HazardTest {

    Enemy hero;

    @Before
    public void start() {
        // Loading also re-seeds GameEngine.random, so the draws are the same in every run; the one
        // tick lets the freshly built actors settle before a test starts.
        hero = GameEngineTest.startLevel(5);
        GameEngineTest.run(1);
    }

    @After
    public void end() {
        // Difficulty is static and would otherwise carry the 2 set by the meter test into every
        // later test.
        GameEngine.difficulty = 1;
        GameEngine.latchKeys(-1, false);
    }

    /**
     * Teleports the hero and gives it 2 ticks to settle before RIGHT goes down; RIGHT stays held
     * on return, and the caller or the teardown releases it.
     */
    void walkFrom(int x, int ticks) {
        hero.posX = x;
        GameEngineTest.run(2);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        GameEngineTest.run(ticks);
    }

    // walks right from x until the hero is in the state
    void walkInto(int x, int state) {
        // The first 15 ticks let an earlier hit or knock-down play out, so the state that follows
        // belongs to this walk.
        GameEngineTest.run(15);
        hero.posX = x;
        GameEngineTest.run(2);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, state, 40) >= 0);
        GameEngine.latchKeys(-1, false);
    }

    @Test
    public void tileSixHurtsAndKnocksDownThenTileTwoKillsAndTheLevelRestarts() {
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        // The first state 51 comes within 20 ticks, at a cost of 8: 100 - 8 = 92.
        assertTrue(MoveTest.runUntil(hero, 51, 20) >= 0);
        assertEquals(100 - 8, Actor.scores[1]);
        assertTrue(MoveTest.runUntil(hero, 58, 40) >= 0);
        GameEngine.latchKeys(-1, false);
        // After these 20 ticks the level has been built again, so GameEngine.player is read rather
        // than the stale hero field; position 96 and a full 100 show the restart.
        GameEngineTest.run(20);
        assertEquals(96, GameEngine.player.posX);
        assertEquals(100, Actor.scores[1]);
    }

    @Test
    public void flamesBarricadeAndFallingObjectHurtThePressKills() {
        // Each of the first three hazards costs 8 health: 100, then 92, 84 and 76.
        walkInto(380, 11);
        assertEquals(92, Actor.scores[1]);
        walkInto(530, 11);
        assertEquals(84, Actor.scores[1]);
        walkInto(740, 11);
        assertTrue(hero.posX > 900);
        assertEquals(76, Actor.scores[1]);
        walkInto(960, 58);
        assertTrue(hero.posX < 1040);
    }

    @Test
    public void killerWallChasesAndCrushes() {
        Enemy wall = GameEngine.findActor(66);
        // Putting the wall 300 to the hero's left makes it reach the hero within the 60-tick
        // limit.
        wall.posX = hero.posX - 300;
        assertTrue(MoveTest.runUntil(hero, 58, 60) >= 0);
        assertTrue(wall.posX > hero.posX - 40);
    }

    @Test
    public void shockwaveHurts() {
        GameEngine.addActor(new Enemy(new short[] {8, 77, 110, 311, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        GameEngineTest.run(1);
        assertEquals(92, Actor.scores[1]);
    }

    @Test
    public void meterDrainsByDifficultyHurtsWhenEmptyAndItsItemStopsIt() {
        // The meter drains 5 in 10 ticks at difficulty 1 and 10 in 10 ticks at difficulty 2, so 5
        // + 10 = 15 in all.
        assertTrue(GameEngine.tickReady());
        int m = Actor.hazardMeter;
        GameEngineTest.run(10);
        assertEquals(m - 5, Actor.hazardMeter);
        GameEngine.difficulty = 2;
        GameEngineTest.run(10);
        assertEquals(m - 15, Actor.hazardMeter);
        Actor.hazardMeter = 1;
        GameEngineTest.run(8);
        assertEquals(0, Actor.hazardMeter);
        // With the meter held at 0 for the rest of the 8 ticks, the hero has lost at least 2 * 10
        // = 20 health.
        assertTrue(Actor.scores[1] <= 100 - 2 * 10);
        walkFrom(1750, 6);
        assertEquals(19, GameEngine.extraItem.state);
        Actor.hazardMeter = 50;
        GameEngineTest.run(10);
        assertEquals(50, Actor.hazardMeter);
    }

    @Test
    public void refillAddsSixEachTickUpToTheCap() {
        Actor.hazardMeter = 100;
        hero.posX = 1200;
        GameEngineTest.run(2);
        assertTrue(Actor.hazardMeter > 100 + 6);
        // Starting 2 below the cap, one refill of 6 would overshoot, so the meter stops at
        // hazardMeterMax.
        Actor.hazardMeter = GameEngine.hazardMeterMax - 2;
        GameEngineTest.run(1);
        assertEquals(GameEngine.hazardMeterMax, Actor.hazardMeter);
    }

    @Test
    public void healthPickupHealsByDifficultyShowsItsHintAndRefillsFill() {
        Actor.scores[1] = 50;
        walkFrom(1080, 5);
        // At difficulty 1 the pickup heals 30, so 50 becomes 80.
        assertEquals(80, Actor.scores[1]);
        assertEquals(61, GameEngine.popupText);
        // RIGHT is still held from walkFrom and is released before walkInto moves the hero again.
        GameEngine.latchKeys(-1, false);
        walkInto(2010, 112);
        assertEquals(10, Actor.ammo);
        assertEquals(10, Actor.throwCount);
        walkInto(2410, 112);
        GameEngineTest.run(40);
        assertEquals(21, GameEngine.marker.state);
    }

    @Test
    public void carriedHealthDropsWhenItsGuardFallsHomesInAndStopsAtTheCap() {
        hero.posX = 2170;
        GameEngineTest.run(2);
        Actor.scores[1] = 90;
        // Putting actor 10 into state 0 is what lets it drop the carried health, and 30 ticks give
        // the pickup time to reach the hero from 90 health.
        GameEngine.findActor(10).setState(0);
        GameEngineTest.run(30);
        assertEquals(GameEngine.healthCap, Actor.scores[1]);
        assertNull(GameEngine.findActor(82));
    }
}
