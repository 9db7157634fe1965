import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs: ledges, walls and chimneys; ladders, climb grips, ropes and water, on the shipped level 0.
 */
public class ClimbTest {

    static final int LEFT = GameEngine.KEY_LEFT;
    static final int RIGHT = GameEngine.KEY_RIGHT;
    static final int UP = GameEngine.KEY_UP;
    static final int DOWN = GameEngine.KEY_DOWN;
    Enemy hero;

    /**
     * Each call restarts the level, places the hero, lets 3 ticks settle him, and releases every
     * key, since -1 covers all bits.
     */
    void placeAt(int x, int y) {
        hero = GameEngineTest.startLevel();
        hero.posX = x;
        hero.posY = y;
        GameEngineTest.run(3);
        GameEngine.latchKeys(-1, false);
    }

    void press(int keys) {
        // Clearing first means only the given keys are held afterwards.
        GameEngine.latchKeys(-1, false);
        GameEngine.latchKeys(keys, true);
    }

    void until(int state, int limit) {
        // This fails, naming the state, if the hero does not reach it within limit ticks.
        assertTrue("state " + state, MoveTest.runUntil(hero, state, limit) >= 0);
    }

    @Test
    public void ledgeWallAndChimneyAreClimbed() {
        // a jump at the tile-19 block takes its ledge, UP pulls up onto it
        placeAt(2240, 311);
        press(UP);
        until(70, 8);
        press(UP);
        until(0, 10);
        // Tiles are 24 high: 9 * 24 - 1 = 215 is the last pixel of row 8, just as the floor at 311
        // is 13 * 24 - 1.
        assertEquals(9 * 24 - 1, hero.posY);

        // running into the tall wall runs up it, slides down and UP jumps off it
        placeAt(2560, 311);
        press(RIGHT);
        until(41, 15);
        until(42, 10);
        press(UP);
        until(44, 15);
        assertTrue(hero.facingLeft);

        // off the ledge at the ladder's top into the chimney: braced slide, hold, DOWN drops
        placeAt(2930, 119);
        press(RIGHT);
        until(37, 15);
        // Releasing RIGHT lets the braced slide, state 37, turn into the hold, state 36.
        GameEngine.latchKeys(-1, false);
        until(36, 15);
        press(DOWN);
        GameEngineTest.run(10);
        assertEquals(311, hero.posY);
    }

    @Test
    public void ladderGripRopeAndWaterAreUsed() {
        // 117 * 24 + 12 = 2820, the centre of column 117.
        placeAt(117 * 24 + 12, 311);
        press(UP);
        until(80, 12);
        GameEngineTest.run(6);
        press(DOWN);
        until(0, 20);
        assertEquals(311, hero.posY);

        // a jump off it two rows below its top, back to the block, ends outside the block: the
        // ladder stands a column clear of it, so he takes the block's ledge and pulls up
        press(UP);
        until(54, 40);
        press(DOWN);
        GameEngineTest.run(6);
        GameEngine.latchKeys(-1, false);
        until(54, 10);
        press(1 << 3);
        until(0, 30);
        // 5 * 24 - 1 = 119 is the top of the block, the same height placeAt uses at x 2930.
        assertEquals(5 * 24 - 1, hero.posY);

        // the grip is updated before the hero and links it on UP; DOWN at the floor stands him on it,
        // UP at the top lets him off onto the block over the column
        placeAt(3156, 311);
        press(UP);
        until(59, 3);
        GameEngineTest.run(4);
        assertSame(GameEngine.findActor(3), hero.carrier);
        assertTrue(hero.posY < 311);
        press(DOWN);
        until(0, 20);
        assertEquals(311, hero.posY);
        press(UP);
        until(59, 3);
        until(0, 40);
        assertEquals(5 * 24 - 1, hero.posY);

        placeAt(3300, 311);
        press(UP | RIGHT);
        until(96, 10);
        press(1 << 1);
        until(51, 2);

        // the trapeze lets go at the top of its arc, and he leaps to the side it swung to, even when
        // it swings against the way he faced as he caught it
        placeAt(3444, 311);
        // The first catch and 48 ticks leave the trapeze swinging; resetting the hero to the floor
        // makes the second catch meet it in motion.
        GameEngineTest.press(UP | RIGHT, 12);
        GameEngineTest.run(48);
        hero.posX = 3444;
        hero.posY = 311;
        GameEngineTest.run(3);
        press(UP | RIGHT);
        until(96, 10);
        assertTrue(!hero.facingLeft);
        until(26, 30);
        assertTrue(GameEngine.findActor(5).swingAngle < 0);
        assertTrue(hero.facingLeft && hero.velX < 0);

        placeAt(3600, 311);
        press(RIGHT);
        until(46, 15);
        until(45, 3);
        press(GameEngine.KEY_FIRE);
        until(47, 3);
    }

    @Test
    public void nearReachPullsUpAtOnceFarReachHangsOnATimer() {
        placeAt(2280, 311);
        press(UP);
        until(69, 8);
        until(71, 1);

        placeAt(2240, 311);
        press(UP);
        until(70, 8);
        GameEngine.latchKeys(-1, false);
        // After 39 idle ticks he still hangs in state 70; the next tick is the time-out to state
        // 51.
        GameEngineTest.run(39);
        assertEquals(70, hero.state);
        until(51, 1);
        // the time-out drops him to the floor beside the block, not back onto its ledge
        until(0, 20);
        assertEquals(311, hero.posY);

        // RIGHT on the hang's last tick does not pull him up from where the time-out dropped him
        placeAt(2240, 311);
        press(UP);
        until(70, 8);
        GameEngine.latchKeys(-1, false);
        GameEngineTest.run(39);
        // RIGHT arrives on the hang's last tick.
        press(RIGHT);
        GameEngineTest.run(1);
        GameEngine.latchKeys(-1, false);
        until(0, 20);
        assertEquals(311, hero.posY);

        placeAt(2240, 311);
        press(UP);
        until(70, 8);
        press(DOWN);
        until(51, 1);
    }

    @Test
    public void ropePumpKicksFromRestAndOnlyPushesWithTheSwing() {
        placeAt(3300, 311);
        press(UP | RIGHT);
        until(96, 10);
        GameEngine.latchKeys(-1, false);
        Enemy rope = GameEngine.findActor(4);
        // Starting the rope from exact rest makes the kick values exact.
        rope.swingAngle = rope.swingVel = 0;

        // the first press turns the hero; held, it kicks the still rope to 5 degrees
        press(LEFT);
        GameEngineTest.run(2);
        // 1280 for 5 degrees means 256 units per degree.
        assertEquals(1280, rope.swingAngle);
        assertEquals(-240, rope.swingVel);

        // right of centre and going right, a push to the right adds nothing: it pushes only from the
        // back side of the arc
        hero.facingLeft = true;
        press(RIGHT);
        GameEngineTest.run(1);
        // The same start, 2560 (10 degrees) at velocity 100, is run with and without RIGHT held;
        // equal results show the push added nothing.
        rope.swingAngle = 2560;
        rope.swingVel = 100;
        GameEngineTest.run(1);
        int pushedAngle = rope.swingAngle;
        int pushedVel = rope.swingVel;
        GameEngine.latchKeys(-1, false);
        rope.swingAngle = 2560;
        rope.swingVel = 100;
        GameEngineTest.run(1);
        assertEquals(rope.swingAngle, pushedAngle);
        assertEquals(rope.swingVel, pushedVel);
    }
}
