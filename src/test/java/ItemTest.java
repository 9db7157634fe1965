/*
 * Checks items and mechanisms on shipped level 3: picking up and using the gun, bomb and grapple,
 * and working doors, a crank, a pressure plate, a winch and a heavy block. Each test clears the
 * static item fields, loads the level, moves the hero by teleporting with placeAt or walking with
 * walkRightTo, and then latches keys tick by tick. Assertions read the static Actor fields
 * (selectedItem, ammo, throwCount, aimAngle) and the states of actors found by id through
 * GameEngine.findActor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs: use items and operate mechanisms, on the shipped level 3.
 */
public class ItemTest {

    Enemy hero;

    @Before
    public void start() {
        // Items are cleared before the level loads as well as after each test, so items left by a
        // test class that ran earlier cannot leak in.
        dropItems();
        hero = GameEngineTest.startLevel(3);
    }

    // Items outlive a level; the other tests start without them.
    @After
    public void dropItems() {
        // The chained assignment sets all four static fields to 0 in one statement.
        Actor.abilityMask = Actor.selectedItem = Actor.ammo = Actor.throwCount = 0;
    }

    /**
     * Any keys still held act during the first 3 ticks; the 2 ticks after the release let the hero
     * come to rest at the new spot.
     */
    void placeAt(int x, int y) {
        hero.posX = x;
        hero.posY = y;
        GameEngineTest.run(3);
        GameEngine.latchKeys(-1, false);
        GameEngineTest.run(2);
    }

    void walkRightTo(int x) {
        GameEngine.latchKeys(GameEngine.KEY_RIGHT, true);
        // Stops after 80 ticks even if x was never reached, so a blocked hero cannot hang the
        // test; the caller checks the outcome itself.
        for (int i = 0; i < 80 && hero.posX < x; i++) {
            GameEngineTest.run(1);
        }
        GameEngine.latchKeys(-1, false);
        // The 15 ticks after the release let the walk wind down before the next step.
        GameEngineTest.run(15);
    }

    @Test
    public void gunIsPickedUpAimedAndShotAtTheGuard() {
        Enemy guard = GameEngine.findActor(10);
        // The guard's speedLimit is read before the shot and compared after it.
        int hp = guard.speedLimit;
        walkRightTo(190);
        assertEquals(1, Actor.selectedItem);
        assertEquals(10, Actor.ammo);
        // The first FIRE only enters the aiming state 108 at angle 90; the second FIRE, after one
        // tick of DOWN, shoots and takes ammo from 10 to 9.
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        assertEquals(108, hero.state);
        assertEquals(90, Actor.aimAngle);
        GameEngineTest.press(GameEngine.KEY_DOWN, 1);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        assertEquals(9, Actor.ammo);
        GameEngineTest.run(25);
        // hurt, or knocked out when the shot comes from behind
        assertTrue(guard.state == 6 || guard.state == 21);
        assertTrue(guard.speedLimit < hp);
    }

    @Test
    public void aimTurnsInFiveDegreeStepsWithinItsRangeAndSnapsOnTheDiagonals() {
        walkRightTo(190);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        // Each tick of UP turns the aim 5 degrees: 90 - 3 * 5 = 75. The next 20 ticks would reach
        // 75 - 100 = -25, but the aim stops at 30.
        GameEngineTest.press(GameEngine.KEY_UP, 3);
        assertEquals(75, Actor.aimAngle);
        GameEngineTest.press(GameEngine.KEY_UP, 20);
        assertEquals(30, Actor.aimAngle);
        // The key at bit 9 snaps the aim to 130; 20 ticks of DOWN would give 230, but the aim
        // stops at 150, and the key at bit 3 snaps it to 50.
        GameEngineTest.press(1 << 9, 1);
        assertEquals(130, Actor.aimAngle);
        GameEngineTest.press(GameEngine.KEY_DOWN, 20);
        assertEquals(150, Actor.aimAngle);
        GameEngineTest.press(1 << 3, 1);
        assertEquals(50, Actor.aimAngle);
        GameEngineTest.press(GameEngine.KEY_LEFT, 1);
        assertTrue(hero.state != 108);
    }

    @Test
    public void lastShotFallsBackToNoItemAndTheRefillRestoresAmmoByDifficulty() {
        walkRightTo(190);
        Actor.ammo = 1;
        // The first press aims and the second fires the last shot; 40 ticks let the shot finish
        // before the fallback to item 0 is checked.
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.run(40);
        assertEquals(0, Actor.ammo);
        assertEquals(0, Actor.selectedItem);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        assertTrue(hero.state != 108);
        // Difficulty is put back right after the refill because this class has no teardown that
        // resets it; at difficulty 2 the refill gives 5 ammo.
        GameEngine.difficulty = 2;
        placeAt(1290, 311);
        GameEngine.difficulty = 1;
        assertEquals(5, Actor.ammo);
    }

    @Test
    public void starPicksTheNextOwnedItemThenNone() {
        walkRightTo(190);
        // The star key at bit 10 steps through the owned items in order 1, 4, none, and then back
        // to 1, which also re-enters aiming.
        Enemy.addAbilities(4);
        Actor.throwCount = 3;
        GameEngineTest.press(1 << 10, 1);
        assertEquals(4, Actor.selectedItem);
        GameEngineTest.press(1 << 10, 1);
        assertEquals(0, Actor.selectedItem);
        GameEngineTest.press(1 << 10, 1);
        assertEquals(1, Actor.selectedItem);
        assertEquals(108, hero.state);
    }

    @Test
    public void bombPutsOutTheFlamesAndBreaksTheBarricadeAndTheWall() {
        // The first placeAt and the walk pick up item 4; the second placeAt brings the hero back
        // to 1240 so both bombs are thrown from known spots.
        placeAt(1200, 311);
        walkRightTo(1240);
        assertEquals(4, Actor.selectedItem);
        placeAt(1240, 311);
        assertEquals(20, GameEngine.tileAt(62, 12));
        // the first bomb may go off on the flames; the second, from nearer, reaches the wall
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.run(60);
        placeAt(1320, 311);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.run(60);
        // Two throws take throwCount from 10 to 8; the solid cell (62, 12) is open afterwards and
        // actors 38, 39 and 40 are gone.
        assertEquals(8, Actor.throwCount);
        assertEquals(0, GameEngine.tileAt(62, 12));
        assertNull(GameEngine.findActor(38));
        assertNull(GameEngine.findActor(39));
        assertNull(GameEngine.findActor(40));
    }

    @Test
    public void grappleHooksThePointAndTheHeroSwingsAcrossTheGap() {
        placeAt(720, 311);
        walkRightTo(750);
        assertEquals(2, Actor.selectedItem);
        placeAt(980, 311);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        // Once the hook holds (state 117), each tick of UP shortens the rope by 1 and each tick of
        // DOWN lengthens it by 1, so 4 of each returns it to the start length.
        assertTrue(MoveTest.runUntil(hero, 117, 20) >= 0);
        GameEngineTest.run(5);
        int rope = hero.ropeLength;
        GameEngineTest.press(GameEngine.KEY_UP, 4);
        assertEquals(rope - 4, hero.ropeLength);
        GameEngineTest.press(GameEngine.KEY_DOWN, 4);
        assertEquals(rope, hero.ropeLength);
        GameEngineTest.run(17);
        GameEngineTest.press(1 << 3, 1);
        GameEngineTest.run(40);
        assertEquals(311, hero.posY);
        // Landing on the floor at 311 past 48 * 24 = 1152 shows the hero crossed the gap.
        assertTrue(hero.posX > 48 * 24);
    }

    @Test
    public void hookedGuardIsPulledByMashingFire() {
        placeAt(720, 311);
        walkRightTo(750);
        assertSame(GameEngine.findActor(11), Actor.target);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        // FIRE goes down on even ticks and up on odd ones, so each pair of ticks gives a fresh
        // press; the loop stops at state 122 or after 40 ticks.
        for (int i = 0; i < 40 && hero.state != 122; i++) {
            GameEngine.latchKeys(GameEngine.KEY_FIRE, i % 2 == 0);
            GameEngineTest.run(1);
        }
        assertEquals(122, hero.state);
        assertEquals(26, GameEngine.findActor(11).state);
        assertTrue(!GameEngine.isEventPending(16));
    }

    @Test
    public void upAtADoorComesOutAtItsLinkedDoor() {
        placeAt(1620, 311);
        GameEngineTest.press(GameEngine.KEY_UP, 1);
        GameEngineTest.run(20);
        assertEquals(1788, hero.posX);
        assertEquals(311, hero.posY);
        // the camera held during the passage follows again
        GameEngineTest.run(20);
        // Once it follows again, the camera sits 320 to the left of the hero: 1788 - 320 = 1468.
        assertEquals(1788 - 320, GameEngine.cameraX);
    }

    @Test
    public void closedDoorSwallowsUp() {
        placeAt(1960, 311);
        GameEngineTest.press(GameEngine.KEY_UP, 1);
        GameEngineTest.run(2);
        assertEquals(311, hero.posY);
        assertTrue(hero.state != 24);
    }

    @Test
    public void mashedCrankOpensItsDoorForItsTime() {
        Enemy door = GameEngine.findActor(53);
        placeAt(1880, 311);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        // Fifteen presses over 30 ticks, then 40 ticks for the door to reach state 3; 250 more
        // ticks later it has gone to state 2.
        for (int i = 0; i < 30; i++) {
            GameEngine.latchKeys(GameEngine.KEY_FIRE, i % 2 == 0);
            GameEngineTest.run(1);
        }
        GameEngineTest.run(40);
        assertEquals(3, door.state);
        assertTrue(!GameEngine.isEventPending(1));
        // the way to the door does not cross the plate
        walkRightTo(1955);
        assertEquals(3, door.state);
        GameEngineTest.run(250);
        assertEquals(2, door.state);
    }

    @Test
    public void crateOnThePlateOpensItsDoorForTheHeroAndLeavingItClosesIt() {
        Enemy door = GameEngine.findActor(53);
        placeAt(2000, 311);
        walkRightTo(2110);
        assertEquals(25, GameEngine.findActor(55).state);
        assertTrue(door.state == 4 || door.state == 3);
        assertTrue(!GameEngine.isEventPending(2));
        // the door stands before the crate's way, so nothing lies between the hero and it
        placeAt(1960, 311);
        GameEngineTest.press(GameEngine.KEY_UP, 1);
        GameEngineTest.run(20);
        assertEquals(2220, hero.posX);
        assertEquals(3, door.state);

        // grabbed by FIRE and pulled back off the plate, the crate lets the door close
        placeAt(2060, 311);
        walkRightTo(2110);
        // FIRE is held for 2 ticks to grab the crate before LEFT is added, and both stay down
        // together for the 10-tick pull.
        GameEngine.latchKeys(GameEngine.KEY_FIRE, true);
        GameEngineTest.run(2);
        GameEngine.latchKeys(GameEngine.KEY_LEFT, true);
        GameEngineTest.run(10);
        GameEngine.latchKeys(-1, false);
        assertEquals(24, GameEngine.findActor(55).state);
        assertEquals(42, door.state);
    }

    @Test
    public void shotWinchRaisesItsPressAndTheHeroPassesUnder() {
        walkRightTo(190);
        placeAt(2200, 311);
        // The first FIRE aims and the second shoots the winch; 30 ticks later the press is in
        // state 82, and after 100 more ticks it is back in state 80.
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.press(GameEngine.KEY_FIRE, 1);
        GameEngineTest.run(30);
        assertEquals(82, GameEngine.findActor(59).state);
        walkRightTo(2440);
        assertTrue(hero.posX >= 2440);
        assertTrue(hero.state != 58);
        GameEngineTest.run(100);
        assertEquals(80, GameEngine.findActor(59).state);
    }

    @Test
    public void heldFireShovesTheHeavyBlockToTheWall() {
        Enemy block = GameEngine.findActor(61);
        placeAt(3000, 311);
        // Five ticks of LEFT turn the hero toward the block before FIRE is held; FIRE is still
        // down when the test ends, and the next startLevel releases it.
        GameEngineTest.press(GameEngine.KEY_LEFT, 5);
        GameEngine.latchKeys(GameEngine.KEY_FIRE, true);
        GameEngineTest.run(40);
        assertEquals(40, block.state);
        assertEquals(2725, block.posX);
    }
}
