/*
 * Drives the engine tick by tick on level 7 by latching keys, running frames and checking the
 * hero, camera and save data through GameEngine's static fields. Each test follows the same
 * pattern: latch a key, run some ticks, release it, then assert. Because that state is static and
 * shared, start() gives each test a fresh 40-entry save array and a zeroed grab counter before
 * loading the level. The tests cover the view's limits in the shaft, the divers and lungers, and
 * the checkpoint save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: the vertical ascent, on the shipped kind-3 level 7.
 */
public class AscentTest {

    static final int UP = GameEngine.KEY_UP;
    static final int DOWN = GameEngine.KEY_DOWN;
    static final int LEFT = GameEngine.KEY_LEFT;
    static final int FIRE = GameEngine.KEY_FIRE;
    Enemy hero;

    @Before
    public void start() {
        // A fresh zeroed array means saveData[15] can only become 90 through this test's own
        // checkpoint save.
        GameEngine.saveData = new short[40];
        // The grab counter is static, so it would carry over from an earlier test unless it is
        // cleared here.
        Enemy.grabPressCount = 0;
        hero = GameEngineTest.startLevel(7);
    }

    @Test
    public void theViewClimbsTheShaftAndHoldsTheHeroWithinItsLimits() {
        assertEquals(25, hero.behavior);
        assertEquals(90, Actor.scores[1]);
        GameEngine.latchKeys(LEFT, true);
        GameEngineTest.run(40);
        // After 40 ticks of LEFT the hero ends between 24 and 48 while cameraX stays at 0, so the
        // view does not scroll past the left edge.
        assertTrue(hero.posX > 24 && hero.posX < 48);
        assertEquals(0, GameEngine.cameraX);
        GameEngine.latchKeys(LEFT, false);
        int top = GameEngine.cameraY;
        GameEngineTest.run(50);
        // With no keys held, the view climbs 100 in 50 ticks, which is 2 per tick.
        assertEquals(top - 100, GameEngine.cameraY);

        GameEngine.latchKeys(UP, true);
        GameEngineTest.run(40);
        int y = GameEngine.playerY;
        // Held UP stops playerY no more than 23 below topLimit, and the 20 further ticks below
        // must leave it unchanged.
        assertTrue(y <= GameEngine.topLimit && y > GameEngine.topLimit - 24);
        GameEngineTest.run(20);
        assertEquals(y, GameEngine.playerY);
        GameEngine.latchKeys(UP, false);
        GameEngine.latchKeys(DOWN, true);
        GameEngineTest.run(60);
        y = GameEngine.playerY;
        // This is the same check at the bottom: DOWN stops the hero no more than 23 past
        // bottomLimit.
        assertTrue(y >= GameEngine.bottomLimit && y < GameEngine.bottomLimit + 24);
        GameEngine.latchKeys(DOWN, false);

        // the exit across the top leads past the last level, back to level 0
        GameEngine.latchKeys(UP, true);
        // The 2000-tick cap makes a stalled climb fail on the assertion instead of looping
        // forever.
        for (int i = 0; i < 2000 && GameEngine.currentIndex == 7; i++) {
            GameEngineTest.run(1);
        }
        GameEngine.latchKeys(UP, false);
        assertEquals(0, GameEngine.currentIndex);
    }

    @Test
    public void fireAttacksTheNearestDiverOnlyOnceTheCatchPointIsPassed() {
        GameEngineTest.run(2);
        GameEngine.latchKeys(FIRE, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(FIRE, false);
        // FIRE with no diver nearby must not enter state 5.
        assertNotEquals(5, hero.state);

        GameEngineTest.run(40);
        // The diver is placed 30 to the right of the hero at his height.
        Enemy diver = new Enemy(new short[] {26, 40, (short) (hero.posX + 30), (short) hero.posY, -2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        GameEngine.addActor(diver);
        GameEngineTest.run(1);
        GameEngine.latchKeys(FIRE, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(FIRE, false);
        assertEquals(5, hero.state);
        assertTrue(hero.facingLeft);
        GameEngineTest.run(2);
        assertEquals(2, diver.state);
    }

    @Test
    public void aLungerGrabIsEscapedByMashingFire() {
        GameEngineTest.run(40);
        Enemy lunger = new Enemy(new short[] {26, 41, (short) (hero.posX + 40), (short) hero.posY, -2, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        GameEngine.addActor(lunger);
        // The loop waits up to 20 ticks for the grab, which shows up as lunger state 12 and hero
        // state 9.
        for (int i = 0; i < 20 && lunger.state != 12; i++) {
            GameEngineTest.run(1);
        }
        assertEquals(9, hero.state);
        for (int i = 0; i < 20 && lunger.state == 12; i++) {
            // FIRE is set on even ticks and cleared on odd ones, so each pair of ticks is a
            // separate press and release.
            GameEngine.latchKeys(FIRE, i % 2 == 0);
            GameEngineTest.run(1);
        }
        assertEquals(11, lunger.state);
        assertEquals(10, hero.state);
    }

    @Test
    public void theCheckpointSavesAtTheHerosHeightUnlessTheCompanionLags() {
        GameEngineTest.run(10);
        Enemy checkpoint = GameEngine.findActor(90);
        checkpoint.posY = hero.posY + 10;
        // While pendingFlag is 1 the checkpoint does not save, and the save happens only on the
        // tick after it is cleared.
        GameEngine.pendingFlag = 1;
        GameEngineTest.run(2);
        assertEquals(0, GameEngine.saveData[15]);
        GameEngine.pendingFlag = 0;
        GameEngineTest.run(1);
        assertEquals(90, GameEngine.saveData[15]);

        // the flier comes back at the checkpoint's height, not at the foot of the shaft
        Actor.scores[1] = 0;
        // With scores[1] zeroed, the hero is replaced within 60 ticks, and the new player must be
        // a behavior-25 flier near the checkpoint's y.
        for (int i = 0; i < 60 && GameEngine.player == hero; i++) {
            GameEngineTest.run(1);
        }
        assertEquals(25, GameEngine.player.behavior);
        assertTrue(Math.abs(GameEngine.player.posY - checkpoint.posY) < 24);
    }
}
