import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Job: checkpoints, death and restart, exits, hints and camera clamps, on the shipped level 1.
 */
public class ProgressTest {

    Enemy hero;
    // each popup text the walks saw open, in order
    String popups = "";

    @Before
    public void start() {
        // an empty record store, as the emulator gives a first start
        final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // A stub emulator that answers only the record store request; every other call gets null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        return m.getName().equals("getRecordStoreManager") ? store : null;
                    }
                }));
        // The save is loaded from the empty store before the level, as on a first start.
        GameEngine.load();
        hero = GameEngineTest.startLevel(1);
    }

    @After
    public void stop() {
        // Emulator and save data are static; the other tests get none and a blank save of 40
        // cells.
        MIDletBridge.setMicroEmulator(null);
        GameEngine.saveData = new short[40];
    }

    // holds RIGHT until the hero passes x or the level is built again
    void walkTo(int x) {
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        // Stops when the hero passes x, after 200 ticks, or once player is a new object, meaning
        // the level was built again.
        for (int i = 0; i < 200 && hero == GameEngine.player && hero.posX < x; i++) {
            GameEngineTest.run(1);
            // A popup is recorded once while it stays open; a negative value means none is open.
            if (GameEngine.popupText >= 0 && !popups.endsWith(" " + GameEngine.popupText)) {
                popups += " " + GameEngine.popupText;
            }
        }
        GameEngine.latchKeys(-1, false);
    }

    @Test
    public void checkpointIsSavedAndTheHeroRestartsThereAfterDeathAndAfterAClosedGame() {
        // a later level's checkpoint first: cell 14 keeps that level, the next checkpoint is lower
        GameEngineTest.startLevel(7);
        GameEngine.findActor(90).posY = GameEngine.player.posY;
        GameEngineTest.run(1);
        assertEquals(7, GameEngine.saveData[14]);
        hero = GameEngineTest.startLevel(1);
        Actor.scores[1] = 60;
        walkTo(700);
        // Cell 15 holds the checkpoint actor's id, 90.
        assertEquals(90, GameEngine.saveData[15]);
        assertNull(GameEngine.findActor(97));
        walkTo(2000);
        // the pit's zone restarts the level at the checkpoint, the zones before it stay used
        hero = GameEngine.player;
        // The restart puts the hero back at the checkpoint, x 600, with the health saved there.
        assertEquals(600, hero.posX);
        assertEquals(60, Actor.scores[1]);
        assertNull(GameEngine.findActor(97));
        assertNotNull(GameEngine.findActor(92));
        // on to level 2, where the game is closed
        hero.posX = 1400;
        walkTo(2000);
        assertEquals(2, GameEngine.currentIndex);
        GameEngine.persist();

        // The save in memory is cleared, so the values below can only come from the persisted
        // store.
        GameEngine.saveData = new short[40];
        GameEngine.newGame();
        GameEngineTest.run(1);
        assertEquals(1, GameEngine.currentIndex);
        assertEquals(600, GameEngine.player.posX);
        assertEquals(311, GameEngine.player.posY);
        assertEquals(60, Actor.scores[1]);
        // The used checkpoint and zone are not built again after the reload.
        assertNull(GameEngine.findActor(90));
        assertNull(GameEngine.findActor(97));
    }

    @Test
    public void portalZoneIsTheEntryOfTheNextLoad() {
        walkTo(340);
        assertEquals(98, GameEngine.savedPortal);
        // State 58, the one the killing hazards leave the hero in, makes the level load again; the
        // loop waits for the new player.
        hero.setState(58);
        for (int i = 0; i < 100 && hero == GameEngine.player; i++) {
            GameEngineTest.run(1);
        }
        assertEquals(312, GameEngine.player.posX);
        // the entry's marker is drawn clear of the hero standing at it
        assertFalse(Actor.intersects(GameEngine.findActor(98).updateBounds(), GameEngine.player.updateBounds()));
        // The saved portal is used by one load only.
        assertEquals(-1, GameEngine.savedPortal);
    }

    @Test
    public void everyPopupShowsOnAStraightWalk() {
        // past the double-tap window of an earlier test's press, so RIGHT walks and does not dash
        GameEngineTest.run(9);
        walkTo(1190);
        // up and forward over the pit, landed before walking on
        GameEngineTest.press(1 << 3 | GameEngine.KEY_RIGHT, 1);
        GameEngineTest.run(20);
        walkTo(2000);
        // Three popups in order: 12, 13, then 5.
        assertEquals(" 12 13 5", popups);
        assertEquals(2, GameEngine.currentIndex);
    }

    @Test
    public void hintZoneShowsOncePerSaveAndTheSignPostEveryTime() {
        hero.posX = 930;
        GameEngineTest.run(1);
        assertEquals(13, GameEngine.popupText);
        // The hint closes after 61 ticks.
        GameEngineTest.run(61);
        assertEquals(-1, GameEngine.popupText);
        GameEngine.load();
        // The save is read again and the level reset; the hint zone already counts as seen.
        GameEngine.resetLevel();
        GameEngineTest.run(1);
        GameEngine.player.posX = 930;
        GameEngineTest.run(2);
        assertEquals(-1, GameEngine.popupText);
        GameEngine.player.posX = 1580;
        GameEngineTest.run(1);
        assertEquals(5, GameEngine.popupText);
        GameEngineTest.run(61);
        // The sign post's popup stays up while the hero stands at it.
        assertEquals(5, GameEngine.popupText);
    }

    @Test
    public void clampHoldsTheCameraUntilItsZoneReleasesIt() {
        hero.posX = 900;
        walkTo(1050);
        // The clamp holds the camera's right edge at 1164.
        assertEquals(1164 - GameEngine.WIDTH, GameEngine.cameraX);
        walkTo(1100);
        GameEngineTest.run(1);
        assertTrue(GameEngine.cameraX > 1164 - GameEngine.WIDTH);
    }

    @Test
    public void exitLoadsTheNextLevelAndTheSecretExitItsOwn() {
        hero.posX = 1400;
        walkTo(2000);
        assertEquals(2, GameEngine.currentIndex);
        hero = GameEngineTest.startLevel(1);
        hero.posX = 960;
        GameEngineTest.run(2);
        // a double tap dashes through the secret exit's zone
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        GameEngineTest.run(1);
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, false);
        GameEngineTest.run(1);
        walkTo(1060);
        // The dash through the zone stores level 3 as the exit.
        assertEquals(3, GameEngine.savedExit);
        hero.posX = 1400;
        walkTo(2000);
        assertEquals(3, GameEngine.currentIndex);
    }
}
