/*
 * Checks jumping, falling and landing on shipped level 0. Each test teleports the hero with
 * placeAt, latches keys for a tick or more, then runs the engine and checks where it lands, its
 * state and Actor.scores[1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: jump, fall and land, on the shipped level 0.
 */
public class JumpTest {

    Enemy hero;

    @Before
    public void start() {
        hero = GameEngineTest.startLevel();
    }

    /**
     * Keys held on entry act during the 3 settling ticks; they are released after those ticks.
     */
    void placeAt(int x, int y) {
        hero.posX = x;
        hero.posY = y;
        GameEngineTest.run(3);
        GameEngine.latchKeys(-1, false);
    }

    @Test
    public void upForwardJumpsTheGap() {
        placeAt(1200, 311);
        // The key at bit 3 together with RIGHT for one tick starts the jump; the landing must lie
        // past 55 * 24 = 1320.
        GameEngine.latchKeys(1 << 3 | GameEngine.KEY_RIGHT, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(-1, false);
        assertTrue(MoveTest.runUntil(hero, 25, 10) >= 0);
        GameEngineTest.run(30);
        assertEquals(311, hero.posY);
        assertTrue(hero.posX > 55 * 24);
    }

    @Test
    public void fallOfTenRowsRollsAndCostsTheRowsPastEight() {
        // From y 71 down to 311 is 240 pixels; state 38 must come within 30 ticks, and health
        // drops by 2.
        placeAt(1510, 71);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        assertTrue(MoveTest.runUntil(hero, 38, 30) >= 0);
        assertEquals(311, hero.posY);
        assertEquals(100 - 2, Actor.scores[1]);
    }

    @Test
    public void fallOfThreeRowsLandsPlainAndFree() {
        // From 239 to 311 is 72 pixels; state 38 never appears over the 20 ticks and health stays
        // 100.
        placeAt(540, 239);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        for (int i = 0; i < 20; i++) {
            GameEngineTest.run(1);
            assertTrue(hero.state != 38);
        }
        assertEquals(311, hero.posY);
        assertEquals(100, Actor.scores[1]);
    }

    @Test
    public void oneWayRowIsPassedFromBelowAndStoodOnFromAbove() {
        // a jump in from the side, and one from straight under the row
        for (int x : new int[] {1600, 1713}) {
            placeAt(x, 311);
            GameEngine.latchKeys(GameEngine.KEY_UP, true);
            GameEngineTest.run(1);
            GameEngine.latchKeys(-1, false);
            GameEngineTest.run(40);
            // Both jumps end standing on the row at 9 * 24 - 1 = 215.
            assertEquals(9 * 24 - 1, hero.posY);
        }
    }
}
