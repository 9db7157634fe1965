import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs: fight guards in melee, and stealth takedowns, on the shipped level 2.
 */
public class FightTest {

    static final int FIRE = GameEngine.KEY_FIRE;
    static final int UP = GameEngine.KEY_UP;

    /**
     * The key is held for exactly one tick and then released for ticks more, so 0 gives only the
     * press tick.
     */
    static void press(int key, int ticks) {
        GameEngine.latchKeys(key, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(key, false);
        GameEngineTest.run(ticks);
    }

    static Enemy heroAt(int x) {
        // Each call restarts level 2 so no earlier scenario's actors carry over; one tick applies
        // the new x.
        Enemy hero = GameEngineTest.startLevel(2);
        hero.posX = x;
        GameEngineTest.run(1);
        return hero;
    }

    int clock;

    @Before
    public void start() {
        clock = GameEngine.frameCount;
    }

    // the difficulty and the idle fidget's frame count are shared with the other tests
    @After
    public void end() {
        // This restores the shared difficulty to 1 after the loops that set it to 0, 1 and 2.
        GameEngine.difficulty = 1;
        GameEngine.frameCount = clock;
    }

    @Test
    public void guardEngagesStrikesAndTakesTheComboAndTheCountedCharge() {
        Enemy hero = heroAt(400);
        Enemy guard = GameEngine.findActor(10);
        GameEngineTest.run(13);
        assertEquals(3, hero.state);
        assertEquals(1, guard.mode);
        // the first close attack is the charge: its prompt opens the tackle, then FIRE knocks out
        assertTrue(MoveTest.runUntil(guard, 9, 20) >= 0);
        GameEngineTest.run(13);
        press(1 << 5, 0);
        assertEquals(131, hero.state);
        press(FIRE, 0);
        assertEquals(130, hero.state);
        assertEquals(20, guard.state);
        GameEngineTest.run(12);
        assertEquals(0, guard.state);

        // FIRE, UP, UP chains to the finisher with the move bits of the level
        hero = heroAt(400);
        press(FIRE, 3);
        press(UP, 8);
        assertEquals(163, hero.state);
        press(UP, 10);
        assertEquals(164, hero.state);
        // the strike that follows costs the hero health and knocks him back
        assertTrue(MoveTest.runUntil(hero, 11, 60) >= 0);
        // 92 is 100 - 8, the hero's cost for one hit at the default difficulty 1.
        assertEquals(92, Actor.scores[1]);
    }

    @Test
    public void hitsCostTheEnemyByDifficultyAndFinishersMore() {
        // Indexed by difficulty 0, 1, 2: each hit on the enemy costs less as difficulty rises.
        int[] plain = {50, 40, 30};
        int[] finisher = {80, 60, 40};
        for (int d = 0; d < 3; d++) {
            GameEngine.difficulty = d;
            Enemy hero = heroAt(1070);
            Enemy gunner = GameEngine.findActor(11);
            int full = gunner.speedLimit;
            assertEquals(Enemy.guardHealth[d], full);
            // one strike, one hit, however long the gunner stays in reach
            press(FIRE, 12);
            assertEquals(full - plain[d], gunner.speedLimit);
            // it steps back and dashes off, and the one-row wall at column 50 ends the dash
            assertTrue(MoveTest.runUntil(gunner, 58, 40) >= 0);
            // posX / 24 = 49, the column just left of the wall at column 50.
            assertEquals(49, gunner.posX / 24);

            hero = heroAt(1070);
            gunner = GameEngine.findActor(11);
            hero.setState(79);
            // Bounds are recomputed after forcing state 79, before the tick in which the finisher
            // lands.
            hero.updateBounds();
            GameEngineTest.run(1);
            assertEquals(full - finisher[d], gunner.speedLimit);
            // The finisher leaves the hero at 1055, 45 short of 1100.
            assertEquals(1100 - 45, hero.posX);
        }
    }

    @Test
    public void enemyHitsCostTheHeroByDifficultyWithShortImmunity() {
        int[] cost = {5, 8, 10};
        for (int d = 0; d < 3; d++) {
            GameEngine.difficulty = d;
            Enemy hero = heroAt(300);
            Enemy guard = GameEngine.findActor(10);
            hero.handleEvent(4, 0, 0, guard);
            assertEquals(100 - cost[d], Actor.scores[1]);
            assertEquals(11, hero.state);
            // Hits in the same tick and 2 ticks later cost nothing; the hit 3 ticks after the
            // first costs again, so at difficulty 1 health goes 100, 92, 92, 84.
            hero.handleEvent(4, 0, 0, guard);
            GameEngineTest.run(2);
            hero.handleEvent(4, 0, 0, guard);
            assertEquals(100 - cost[d], Actor.scores[1]);
            GameEngineTest.run(1);
            hero.handleEvent(4, 0, 0, guard);
            assertEquals(100 - 2 * cost[d], Actor.scores[1]);
        }
    }

    @Test
    public void takedownFromBehindHeadStandVaultHideAndPacifiedGuard() {
        // FIRE behind the guard that faces away knocks it out
        Enemy hero = heroAt(2070);
        Enemy guard = GameEngine.findActor(14);
        press(FIRE, 1);
        assertEquals(57, hero.state);
        assertEquals(21, guard.state);

        // a jump onto the same guard stands on its head; FIRE finishes it
        hero = heroAt(2008);
        guard = GameEngine.findActor(14);
        press(UP, 0);
        assertTrue(MoveTest.runUntil(hero, 110, 20) >= 0);
        assertEquals(24, guard.state);
        press(FIRE, 1);
        assertEquals(111, hero.state);
        assertEquals(0, guard.speedLimit);

        // UP on the hiding spot hides the hero from the heavy guard's patrol, which passes in
        // sight of him; LEFT leaves unharmed
        hero = heroAt(2380);
        press(UP, 200);
        assertEquals(4, hero.state);
        // After 200 ticks hidden, the heavy guard is still in mode 0 and the hero's health is
        // untouched.
        assertEquals(0, GameEngine.findActor(13).mode);
        press(GameEngine.KEY_LEFT, 1);
        assertEquals(0, hero.state);
        assertEquals(100, Actor.scores[1]);
        // and the view, held on the spot while he hid, follows him again
        press(GameEngine.KEY_RIGHT, 1);
        // One tick of RIGHT puts the view back at hero.posX - 320.
        assertEquals(hero.posX - 320, GameEngine.cameraX);

        // the guard inside the state-23 zone walks up to the hero and never engages
        hero = heroAt(3700);
        GameEngineTest.run(150);
        assertEquals(0, GameEngine.findActor(15).mode);
        assertEquals(100, Actor.scores[1]);
    }

    @Test
    public void onlyAnUnawareGuardIsTakenDown() {
        Enemy hero = heroAt(470);
        Enemy guard = GameEngine.findActor(10);
        // engaged and facing the hero: FIRE is a plain attack
        guard.posX = 500;
        guard.facingLeft = true;
        // Same state, mode and distance in both cases, so only the guard's facing decides between
        // a plain attack and a takedown.
        guard.setState(5);
        guard.mode = 1;
        press(FIRE, 1);
        assertEquals(77, hero.state);
        assertTrue(guard.state == 6 || guard.state == 17);

        // the same guard facing away is taken down
        hero = heroAt(470);
        guard = GameEngine.findActor(10);
        guard.posX = 500;
        guard.facingLeft = false;
        guard.setState(5);
        guard.mode = 1;
        press(FIRE, 1);
        assertEquals(57, hero.state);
        assertEquals(21, guard.state);

        // a heavy guard facing away shrugs it off
        hero = heroAt(2570);
        guard = GameEngine.findActor(13);
        guard.posX = 2600;
        guard.facingLeft = false;
        press(FIRE, 1);
        assertEquals(77, hero.state);
        // The heavy guard reacts with a state of 38 or above instead of 21.
        assertTrue(guard.state >= 38);
    }
}
