/*
 * Checks ground movement on shipped level 0: walking up steps, dash and super jump, crouch, crawl
 * and roll, slopes, and calling the notice actor. Each test starts from the level's start with 3
 * ticks run, latches keys and uses runUntil to wait for a given hero state. runUntil is also
 * shared by HazardTest, ItemTest and JumpTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: move on the ground, on the shipped level 0.
 */
public class MoveTest {

    static final int RIGHT = GameEngine.KEY_RIGHT;
    static final int DOWN = GameEngine.KEY_DOWN;
    Enemy hero;

    @Before
    public void start() {
        hero = GameEngineTest.startLevel();
        GameEngineTest.run(3);
    }

    /**
     * Runs one tick at a time and returns the 0-based index of the first tick after which e is in
     * state, or -1 once limit ticks pass without it; a state already held before the call counts
     * only if it still holds after the first tick.
     */
    static int runUntil(Enemy e, int state, int limit) {
        for (int i = 0; i < limit; i++) {
            GameEngineTest.run(1);
            if (e.state == state) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void walkClimbsTheStepsAndDashCrouchRollAndCallWork() {
        GameEngine.latchKeys(RIGHT, true);
        // Each runUntil continues from where the previous one stopped, so the states must come in
        // this order while RIGHT stays held.
        assertTrue(runUntil(hero, 159, 20) >= 0);
        assertTrue(runUntil(hero, 161, 40) >= 0);
        GameEngineTest.run(12);
        assertEquals(239, hero.posY);
        // over the tunnel's roof to the two-row step
        assertTrue(runUntil(hero, 160, 80) >= 0);
        GameEngineTest.run(12);
        assertEquals(263, hero.posY);
        GameEngine.latchKeys(RIGHT, false);

        // key 0 calls the level's notice actor
        GameEngine.latchKeys(1, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(1, false);
        assertEquals(2, GameEngine.noticeActor.state);
    }

    @Test
    public void doubleTapDashesAndUpSuperJumps() {
        // Press, release for one tick, press again gives the dash state 15; UP during the dash
        // gives 17.
        GameEngine.latchKeys(RIGHT, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(RIGHT, false);
        GameEngineTest.run(1);
        GameEngine.latchKeys(RIGHT, true);
        GameEngineTest.run(2);
        assertEquals(15, hero.state);
        GameEngine.latchKeys(GameEngine.KEY_UP, true);
        GameEngineTest.run(1);
        assertEquals(17, hero.state);
    }

    @Test
    public void crouchCrawlsAndADoubleTapRolls() {
        GameEngine.latchKeys(DOWN, true);
        assertTrue(runUntil(hero, 89, 10) >= 0);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(runUntil(hero, 40, 5) >= 0);
        GameEngine.latchKeys(RIGHT, false);
        GameEngineTest.run(1);
        GameEngine.latchKeys(RIGHT, true);
        assertTrue(runUntil(hero, 38, 15) >= 0);
    }

    @Test
    public void slopeTile14SlidesOnlyWithDownAndTile12Always() {
        // 42 * 24 + 4 = 1012 sits on the slope where the hero stands still (state 0) until DOWN is
        // held; at 48 * 24 + 4 = 1156 state 33 comes with no key down.
        hero.posX = 42 * 24 + 4;
        hero.posY = 287;
        GameEngineTest.run(4);
        assertEquals(0, hero.state);
        GameEngine.latchKeys(DOWN, true);
        assertTrue(runUntil(hero, 33, 3) >= 0);
        GameEngine.latchKeys(DOWN, false);
        hero.posX = 48 * 24 + 4;
        hero.posY = 287;
        assertTrue(runUntil(hero, 33, 3) >= 0);
    }
}
