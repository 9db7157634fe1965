import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.UIFactory;

/**
 * The start job and the engine rules the jobs rest on, run without a screen.
 */
public class GameEngineTest {

    /**
     * One tick and one render per step; render gets null graphics so the draw pass still runs
     * without a screen. Every tick count in these tests is in these steps.
     */
    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameEngine.tick();
            GameEngine.render(null);
        }
    }

    // holds the keys down for the ticks, then lets them go
    static void press(int keys, int ticks) {
        GameEngine.latchKeys(keys, true);
        run(ticks);
        GameEngine.latchKeys(keys, false);
    }

    static Enemy startLevel() {
        return startLevel(0);
    }

    /**
     * Loads shipped level {@code index} through the game's own loader, with no key down.
     */
    static Enemy startLevel(int index) {
        // the same draws every run, whichever tests ran before
        GameEngine.random = new java.util.Random(0);
        // The level list is scanned before loadLevel, which picks the level by its index in that
        // list.
        GameEngine.scanLevels();
        // A mask of -1 has every bit set, so this lets go of every key an earlier test left down
        // before the level loads.
        GameEngine.latchKeys(-1, false);
        GameEngine.loadLevel(index, false);
        return GameEngine.player;
    }

    @Before
    public void start() {
        startLevel();
        run(1);
    }

    @Test
    public void levelLoadsAndHeroStandsOnTheFloorAndWalks() {
        // the idle pose comes every 100 ticks of the clock, which runs on from earlier tests: wait
        // from just past one (forward, so no key press seems recent)
        GameEngine.frameCount += 101 - GameEngine.frameCount % 100;
        run(20);
        Enemy hero = GameEngine.player;
        assertEquals(0, hero.behavior);
        // 311 is the standing height on the shipped floors; the other tests place and check the
        // hero at it.
        assertEquals(311, hero.posY);
        assertEquals(0, hero.state);
        // the notice actor beside the start is drawn clear of the hero
        assertFalse(Actor.intersects(GameEngine.noticeActor.updateBounds(), hero.updateBounds()));
        int x = hero.posX;
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        run(10);
        // Ten ticks of RIGHT must carry the hero over 40, so more than 4 a tick.
        assertTrue(hero.posX > x + 40);
        assertEquals(311, hero.posY);
        assertFalse(hero.facingLeft);
    }

    @Test
    public void offMapCellsAreSolidBesideAndBelowAndOpenAbove() {
        assertEquals(20, GameEngine.tileAt(-1, 5));
        assertEquals(20, GameEngine.tileAt(GameEngine.mapWidth, 5));
        assertEquals(20, GameEngine.tileAt(3, GameEngine.mapHeight + 4));
        assertEquals(0, GameEngine.tileAt(3, -7));
        // A write off the map must be dropped without error; only the in-map write reads back.
        GameEngine.setTile(-1, -1, 5);
        GameEngine.setTile(2, 2, 7);
        assertEquals(7, GameEngine.tileAt(2, 2));
    }

    @Test
    public void removalWaitsForTheEndOfThePassAndIsRepeatSafe() {
        Enemy e = new Enemy(new short[] {15, 9, 200, 311, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        GameEngine.addActor(e);
        int count = GameEngine.actorCount;
        GameEngine.removeActor(e);
        // The second call on the same actor must neither throw nor remove a second actor: the
        // count below drops by one only.
        GameEngine.removeActor(e);
        // Removal is deferred to the end of the pass, so the actor is still found until the next
        // tick.
        assertSame(e, GameEngine.findActor(9));
        run(1);
        assertNull(GameEngine.findActor(9));
        assertEquals(count - 1, GameEngine.actorCount);
        assertSame(GameEngine.player, GameEngine.findActor(1));
    }

    @Test
    public void doubleTapNeedsASecondPressWithinTheWindowAndHoldsWhileDown() {
        // Bit 11 is the key named pound here; any key with a double-tap check would do.
        int pound = 1 << 11;
        GameEngine.latchKeys(pound, true);
        run(1);
        assertFalse(GameEngine.isKeyDoubleTapped(pound));
        GameEngine.latchKeys(pound, false);
        // Let go and pressed again within a few ticks counts as the second tap.
        run(2);
        GameEngine.latchKeys(pound, true);
        run(3);
        assertTrue(GameEngine.isKeyDoubleTapped(pound));
        GameEngine.latchKeys(pound, false);
        // Letting go ends the double tap at once, with no tick between.
        assertFalse(GameEngine.isKeyDoubleTapped(pound));
        // Twenty ticks up is past the window, so the next press is a first tap again.
        run(20);
        GameEngine.latchKeys(pound, true);
        assertFalse(GameEngine.isKeyDoubleTapped(pound));
    }

    @Test
    public void consumedKeysStayIgnoredUntilPressedAgain() {
        GameEngine.latchKeys(1 << 16, true);
        GameEngine.tick();
        // 65568 is 1 << 16 | 1 << 5, and bit 16 alone answers it, so held means any bit of the
        // mask is down.
        assertTrue(GameEngine.isKeyHeld(65568));
        GameEngine.consumeInput();
        assertFalse(GameEngine.isKeyHeld(65568));
        assertFalse(GameEngine.isKeyPressed(65568));
        // A fresh press is seen again at once, without a tick.
        GameEngine.latchKeys(1 << 16, true);
        assertTrue(GameEngine.isKeyHeld(65568));
    }

    // a device whose UI factory answers null, enough to build the canvas off screen (the
    // factory's own class setup calls it before its methods are known, so m may be null)
    static Object stub(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return m != null && m.getReturnType() == UIFactory.class ? stub(UIFactory.class) : null;
            }
        });
    }

    @Test
    public void pauseLetsGoOfTheHeldKeys() {
        // pause() below runs on a new engine, which builds its canvas; the stub device lets that
        // run off screen.
        DeviceFactory.setDevice((Device) stub(Device.class));
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        run(1);
        new GameEngine().pause();
        // The held key is let go on the tick after the pause.
        run(1);
        assertFalse(GameEngine.isKeyHeld(GameEngine.KEY_RIGHT));
    }

    @Test
    public void mathTakesAnyAngleAndLargeDistances() {
        // sinOf and cosOf scale 1.0 to 256, and take angles past 360 and below 0.
        assertEquals(256, GameEngine.sinOf(90));
        assertEquals(-256, GameEngine.sinOf(-90));
        assertEquals(GameEngine.sinOf(30), GameEngine.sinOf(30 + 720));
        assertEquals(-256, GameEngine.cosOf(540));
        // A 150000, 200000 right triangle has hypotenuse 250000; 150000 squared is already
        // 2.25e10, past int range, and the answer must still be exact.
        assertEquals(250000, GameEngine.distance(150000, 200000));
        assertEquals(5, GameEngine.randomBetween(5, 5));
        // The angle convention: (-40, 0) is 90 and (0, 10) is 180.
        assertEquals(90, GameEngine.angleTo(-40, 0));
        assertEquals(180, GameEngine.angleTo(0, 10));
    }
}
