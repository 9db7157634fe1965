/*
 * Fights the bosses of level 6 and checks the move rewards, using fight() to play as a player
 * would and banner() to detect the reward prompt. Each test places the hero directly and runs
 * ticks, then checks boss states, the locked zone, holdTimer and the camera. The reward is a bit
 * in Actor.abilityMask that is set only after a key is pressed while the banner shows. Nothing is
 * set if the banner is left to expire. Because abilityMask is static, start() clears it after
 * loading the level so no reward carries over from another test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: boss fights and move rewards, on the shipped level 6.
 */
public class BossTest {

    static final int FIRE = GameEngine.KEY_FIRE;
    Enemy hero;

    @Before
    public void start() {
        hero = GameEngineTest.startLevel(6);
        Actor.abilityMask = 0;
    }

    /**
     * This scans the first actorCount actors and reports whether any has behavior 39.
     */
    static boolean banner() {
        for (int i = 0; i < GameEngine.actorCount; i++) {
            if (GameEngine.actors[i].behavior == 39) {
                return true;
            }
        }
        return false;
    }

    // Fights as a player would: close in while the boss stands, strike, mash FIRE when held.
    static void fight(Enemy hero, Enemy boss, int ticks) {
        // The fight ends early once the boss reaches state 17, so ticks is only a cap.
        for (int i = 0; i < ticks && boss.state != 17; i++) {
            int dx = boss.posX - hero.posX;
            int keys = 0;
            // Because && binds tighter than ||, state 152 taps FIRE at any distance. Otherwise
            // FIRE is tapped only when the boss is in state 1, 3 or 14 within 45. For example, dx
            // = -30 in state 3 gives FIRE on even ticks, while dx = 100 gives RIGHT.
            if (hero.state == 152 || (boss.state == 1 || boss.state == 3 || boss.state == 14) && Math.abs(dx) <= 45) {
                keys = i % 2 == 0 ? FIRE : 0;
            } else if (boss.state == 1 || boss.state == 3 || boss.state == 14) {
                keys = dx < 0 ? GameEngine.KEY_LEFT : GameEngine.KEY_RIGHT;
            }
            GameEngine.latchKeys(keys, true);
            GameEngineTest.run(1);
            // All three keys are released after every tick, so the next tick latches only its own
            // choice.
            GameEngine.latchKeys(GameEngine.KEY_LEFT | GameEngine.KEY_RIGHT | FIRE, false);
            // Until the boss is beaten, every tick must keep zone 60 locked and cameraX between
            // 480 and 560 with the hero not left of it.
            if (boss.state != 17) {
                assertEquals(60, GameEngine.lockedZone.id);
                assertTrue(hero.posX >= GameEngine.cameraX && GameEngine.cameraX >= 480 && GameEngine.cameraX <= 560);
            }
        }
    }

    @Test
    public void arenaBossIsFinishedByMashingInItsLockedArenaAndUpPicksTheUpCombo() {
        Enemy boss = GameEngine.findActor(71);
        // One tick at x 925 is enough to lock zone 60.
        hero.posX = 925;
        GameEngineTest.run(1);
        assertEquals(60, GameEngine.lockedZone.id);
        fight(hero, boss, 3000);
        assertEquals(17, boss.state);
        assertTrue(banner());
        GameEngineTest.press(GameEngine.KEY_UP, 1);
        GameEngineTest.run(120);
        // UP on the banner sets 0x10, and the lock is gone once the banner closes.
        assertEquals(0x10, Actor.abilityMask);
        assertTrue(!banner());
        assertNull(GameEngine.lockedZone);
    }

    @Test
    public void beastIsMountedFromAboveFinishedFromItsBackAndDownPicksTheDownCombo() {
        Enemy beast = GameEngine.findActor(78);
        hero.posX = 4330;
        GameEngineTest.run(3);
        assertEquals(64, GameEngine.lockedZone.id);
        GameEngineTest.press(1 << 3, 1);
        GameEngineTest.run(20);
        assertEquals(110, hero.state);
        assertEquals(24, beast.state);
        GameEngineTest.press(FIRE, 1);
        GameEngineTest.run(15);
        assertEquals(23, beast.state);
        assertNull(GameEngine.lockedZone);
        assertTrue(banner());
        // The bit 1 << 8 is 256, and it selects the 0x20 reward.
        GameEngineTest.press(1 << 8, 1);
        GameEngineTest.run(120);
        assertEquals(0x20, Actor.abilityMask);
    }

    @Test
    public void bannerLeftUnchosenGrantsNoMove() {
        Enemy beast = GameEngine.findActor(78);
        hero.posX = 4400;
        GameEngineTest.run(3);
        GameEngineTest.press(FIRE, 1);
        GameEngineTest.run(20);
        assertEquals(23, beast.state);
        assertTrue(banner());
        // With nothing pressed, the banner closes within 120 ticks, leaving abilityMask and
        // direction at 0.
        GameEngineTest.run(120);
        assertTrue(!banner());
        assertEquals(0, Actor.abilityMask);
        assertEquals(0, GameEngine.direction);
    }

    @Test
    public void patrolBossFallsThroughTheTrapdoorAShotWinchOpens() {
        Enemy boss = GameEngine.findActor(74);
        hero.posX = 1460;
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        GameEngineTest.run(6);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, false);
        assertEquals(1, Actor.selectedItem);
        assertEquals(61, GameEngine.lockedZone.id);
        // the boss walks the walkway toward the trapdoor at 1600; the hero faces the winch at 1560
        boss.posX = 1720;
        boss.facingLeft = true;
        hero.posX = 1620;
        hero.facingLeft = true;
        GameEngineTest.run(8);
        GameEngineTest.press(FIRE, 1);
        GameEngineTest.run(1);
        GameEngineTest.press(FIRE, 1);
        GameEngineTest.run(2);
        // The two FIRE taps one tick apart must put actor 76 in state 71 and the boss in state 37.
        // After 20 more ticks the boss rests at y 311.
        assertEquals(71, GameEngine.findActor(76).state);
        assertEquals(37, boss.state);
        GameEngineTest.run(20);
        assertEquals(311, boss.posY);
    }

    @Test
    public void platformBossWaitsOutOfViewAndEngagesInIt() {
        Enemy boss = GameEngine.findActor(75);
        GameEngineTest.run(20);
        assertEquals(1, boss.state);
        // While the hero is far off, holdTimer stays 0. Moving him to 3700 starts it and takes the
        // boss out of state 1.
        assertEquals(0, GameEngine.holdTimer);
        hero.posX = 3700;
        GameEngineTest.run(20);
        assertTrue(boss.state != 1);
        assertTrue(GameEngine.holdTimer > 0);
    }

    @Test
    public void platformBossRetreatWaitsOutOfViewAndEndsAtItsMark() {
        Enemy boss = GameEngine.findActor(75);
        hero.posX = 3850;
        boss.posX = 3940;
        GameEngineTest.run(30);
        // more than 220 lost since its mark: it runs for the prop at 3480, out past the view
        boss.speedLimit = boss.param2 - 221;
        boss.setState(10);
        GameEngineTest.run(80);
        assertEquals(3, boss.state);
        assertTrue(!boss.isOnScreen() && boss.posX > 3480);
        // back in view, it ends the retreat at its mark
        GameEngine.latchKeys(GameEngine.KEY_LEFT, true);
        // runUntil gives a negative result when state 13 is not reached within 20 ticks.
        assertTrue(MoveTest.runUntil(boss, 13, 20) >= 0);
        GameEngine.latchKeys(GameEngine.KEY_LEFT, false);
        assertTrue(boss.posX < 3480 && boss.posX > 3440);
    }

    @Test
    public void beatenPlatformBossLetsTheHeroWalkOn() {
        Enemy boss = GameEngine.findActor(75);
        hero.posX = 3760;
        GameEngineTest.run(20);
        assertTrue(GameEngine.holdTimer > 0);
        // The boss is forced into its beaten state directly. After 30 ticks, 20 ticks of RIGHT
        // must carry the hero past 3900.
        boss.setState(17);
        GameEngineTest.run(30);
        GameEngineTest.press(GameEngine.KEY_RIGHT, 20);
        assertTrue(hero.posX > 3900);
    }

    @Test
    public void bruteGrabIsAnsweredByDownThenFire() {
        Enemy brute = GameEngine.findActor(73);
        assertEquals(32, brute.behavior);
        brute.speedLimit = 80;
        hero.posX = 2700;
        // This waits up to 300 ticks for state 52 with something attached.
        for (int i = 0; i < 300 && !(brute.state == 52 && brute.attached != null); i++) {
            GameEngineTest.run(1);
        }
        assertEquals(52, brute.state);
        GameEngineTest.press(GameEngine.KEY_DOWN, 1);
        assertEquals(132, hero.state);
        assertEquals(54, brute.state);
        GameEngineTest.press(FIRE, 1);
        assertEquals(43, brute.state);
        // After the counter the brute is still found under 73, so it has not been removed.
        assertSame(brute, GameEngine.findActor(73));
    }
}
