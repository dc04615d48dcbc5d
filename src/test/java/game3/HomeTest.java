/*
 * Plays game3 on one shared driver with an in-memory store, with tests ordered by name so each
 * starts in the room and state the previous one left. Room changes are followed through
 * MainCanvas.pendingCount and GameScene.frame: enters waits for a room's load to begin and playing
 * for its play to run. cursorTo steers the cursor sprite (base) with arrow keys, and key -5 then
 * sends the pet (backdrop) to the cursor or, on a door or object, loads another room. Checks read
 * GameScene's static stats and cellFlags, and d writes a stat so the pet's save block can be seen
 * to restore it.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** Playing: pet choice, the home room, rooms, pause and the pet's save block, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

    /**
     * ContinueTest assigns its own file-store driver here before it uses the helpers below.
     */
    static Driver d;

    @BeforeClass
    public static void start() throws Exception {
        d = new Driver();
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    static GameScene game() {
        return MainCanvas.gameScreen;
    }

    static boolean playing(int room) {
        // Play counts as running only with the scene active, the pending room matching, state 2,
        // canvas mode 1 and more than three frames past, so a room that is still loading fails.
        return game() != null && game().active && MainCanvas.pendingCount == room && GameScene.state == 2
                && MainCanvas.instance.mode == 1 && GameScene.frame > 3;
    }

    /** Waits for the room's load to begin, then for its play to start. */
    static boolean enters(int room) throws InterruptedException {
        // The first wait catches the new room's first frames, so the old room still passing
        // playing cannot end the wait early; if that load is not seen within 10 seconds, the
        // second wait is skipped and false is returned.
        return Emulator.await(() -> MainCanvas.pendingCount == room && GameScene.frame < 3, 10000)
                && Emulator.await(() -> playing(room), 10000);
    }

    /** Moves the cursor with the arrow keys until it stands on x, y. */
    static void cursorTo(int x, int y) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Sprite base = game().base;
            // Distances are recomputed from the live sprite on each pass, so an overshoot is
            // corrected; after 60 passes the method returns without failing.
            int dx = x - base.posX, dy = y - base.posY;
            if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                return;
            }
            // The horizontal distance is closed first; vertical keys are used only once x is
            // within 8.
            int key = Math.abs(dx) >= 8 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            // The hold time grows with distance: for a distance of 50, 50/6 - 1 is 7, capped at 6,
            // giving 420 ms; for 10, the result 0 is raised to 1, giving 70 ms.
            int steps = Math.max(1, Math.min(Math.abs(Math.abs(dx) >= 8 ? dx : dy) / 6 - 1, 6));
            d.emulator.key(key, steps * 70, 100);
        }
    }

    @Test
    public void a_petChoiceKeepsLockedPetsAndStartsTheHomeRoom() throws Exception {
        d.choose(12);
        // Flag 0x1000000 still holds after choosing 1002, so the locked pet keeps the list open
        // and starts no game.
        assertTrue((Driver.menu().flags & 0x1000000) != 0);
        d.choose(1002);
        assertTrue((Driver.menu().flags & 0x1000000) != 0);
        assertEquals(null, game());
        d.choose(1000);
        assertTrue(Emulator.await(() -> playing(0), 15000));
        assertEquals(0, PetScreen.currentItem);
        // A new pet starts with stat 0 at 25.
        assertEquals(25, GameScene.stats[0]);
        assertTrue(d.emulator.colours() > 8);
    }

    @Test
    public void b_cursorMovesAndThePetFollowsInTheFirstRoom() throws Exception {
        int x = game().base.posX;
        d.emulator.key(-4, 500, 200);
        // Holding right for 500 ms must move the cursor more than 20 pixels.
        assertTrue(game().base.posX > x + 20);
        cursorTo(160, 230);
        Sprite pet = game().backdrop;
        d.key(-5);
        assertTrue(Emulator.await(() -> Math.abs(pet.posX - 160) < 8 && Math.abs(pet.posY - 230) < 8, 5000));
    }

    @Test
    public void c_aDoorLeadsToTheNextRoomAndBack() throws Exception {
        // The door at 70, 290 leads from room 0 to room 1, and the same spot in room 1 leads back.
        cursorTo(70, 290);
        d.key(-5);
        assertTrue(enters(1));
        cursorTo(70, 290);
        d.key(-5);
        assertTrue(enters(0));
    }

    @Test
    public void d_pauseReturnsAndQuitSavesThePet() throws Exception {
        cursorTo(160, 230);
        d.key(-5);
        Sprite pet = game().backdrop;
        assertTrue(Emulator.await(() -> Math.abs(pet.posX - 160) < 8 && Math.abs(pet.posY - 230) < 8, 5000));
        cursorTo(70, 290);
        d.key(-5);
        assertTrue(enters(1));
        d.key(-6);
        // Key -6 opens the settings menu as the pause menu and sets canvas mode 2; choosing 16
        // returns to mode 1.
        assertSame(Driver.canvas().settingsMenu, Driver.menu());
        assertEquals(2, MainCanvas.instance.mode);
        d.choose(16);
        assertTrue(Emulator.await(() -> MainCanvas.instance.mode == 1, 2000));
        // Stat 3 is set to 77 directly, so reading it back after quit and reload shows the save
        // block carried it.
        GameScene.stats[3] = 77;
        d.key(-6);
        d.choose(5);
        d.key(-5);
        assertTrue(Emulator.await(() -> Driver.menu() == Driver.canvas().rootMenu && game() == null, 5000));
        // The selected profile's saved block must be longer than 20 bytes.
        byte[] block = MainCanvas.instance.profileData[MainCanvas.instance.selectedProfile];
        assertTrue(block.length > 20);
        d.choose(12);
        d.choose(1000);
        // The pet comes back in room 1, where it was quit, not in room 0.
        assertTrue(Emulator.await(() -> playing(1), 15000));
        assertEquals(77, GameScene.stats[3]);
        assertNotNull(game().hero);
    }

    @Test
    public void e_cheatCodesSetTheStats() throws Exception {
        // Two cheat sequences, each opened by code 35 and closed by 42, must set stats 0 and 3 to
        // 70 and stat 4 to 99.
        for (int key : new int[] { 35, 48, 55, 42, 35, 57, 57, 42 }) {
            d.emulator.key(key, 100, 100);
        }
        assertEquals(70, GameScene.stats[0]);
        assertEquals(70, GameScene.stats[3]);
        assertEquals(99, GameScene.stats[4]);
    }

    @Test
    public void f_aTiredPetMarksTheBedAndTheOwnerGoesThereAndRests() throws Exception {
        cursorTo(70, 290);
        d.key(-5);
        assertTrue(enters(0));
        for (int key : new int[] { 35, 48, 48, 42 }) {
            d.emulator.key(key, 100, 100);
        }
        // After this cheat the pet is tired: focusRow becomes 1 and cellFlags[1] gains a bit
        // within 0x3FF800.
        assertTrue(Emulator.await(() -> game().focusRow == 1, 3000));
        assertTrue((GameScene.cellFlags[1] & 0x3FF800) != 0);
        cursorTo(140, 108); // the bed of /d/l0 stands at 140, 120
        d.key(-5);
        // Selecting the marked bed makes lastHit equal cellFlags[1]; the owner then walks to about
        // x 140, stat 0 rises and the room stays 0.
        assertEquals(GameScene.cellFlags[1], game().lastHit);
        assertTrue(Emulator.await(() -> Math.abs(game().hero.posX - 140) < 10, 8000));
        int energy = GameScene.stats[0];
        assertTrue(Emulator.await(() -> GameScene.stats[0] > energy, 5000));
        assertEquals(0, MainCanvas.pendingCount);
    }

    @Test
    public void g_theBowlLeadsToTheKitchenAndTheCursorMovesAfter() throws Exception {
        assertTrue(Emulator.await(() -> game().hero.flags != 9, 10000)); // the rest on the bed ends
        cursorTo(300, 118); // the bowl of /d/l0 stands at 300, 120
        d.key(-5);
        assertTrue(enters(10));
        // FIRE is pressed until pendingCount leaves 10, at most 40 times, to finish the kitchen
        // and return to room 0.
        for (int i = 0; i < 40 && MainCanvas.pendingCount == 10; i++) {
            d.emulator.key(-5, 150, 500);
        }
        assertTrue(Emulator.await(() -> playing(0), 10000));
        int x = game().base.posX;
        d.emulator.key(-3, 500, 200);
        assertTrue(game().base.posX < x - 20);
        Sprite pet = game().backdrop;
        int y = pet.posY;
        // A target 60 pixels above the pet shows it still walks after the kitchen; pendingCount 0
        // confirms it stayed in the room.
        cursorTo(pet.posX, y - 60);
        d.key(-5);
        assertTrue(Emulator.await(() -> pet.posY < y - 30, 5000));
        assertEquals(0, MainCanvas.pendingCount);
    }
}
