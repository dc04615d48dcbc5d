package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import harness.Emulator;

/**
 * A pet left with Quit right after a mini-game, continued after a restart of the app: the record
 * store is kept in files so that it outlives the restart.
 */
public class ContinueTest {

    static Driver d;

    @AfterClass
    public static void stop() {
        d.stop();
    }

    /** Ends the app and starts it anew in this JVM, as a new start on the same phone would. */
    static void restart() throws Exception {
        Thread loop = MainCanvas.loopThread;
        d.stop();
        loop.join(5000);
        GMIDlet.instance = null;
        MainCanvas.instance = null;
        d.emulator = new Emulator("jad/game3.jad", "--rms", "file", "--resizableDevice", "240", "320");
        // the saved language skips the language list: the sound question comes first
        assertTrue(Emulator.await(() -> Driver.menu() != null && Driver.menu().cursor != null
                && Driver.menu().cursor.action == 21, 15000));
        d.key(-5);
        assertTrue(Emulator.await(() -> Driver.menu() == Driver.canvas().rootMenu, 10000));
    }

    @Test
    public void aPetContinuedAfterAMiniGameStandsWhereItWasAndWalksAwayFromTheDoor() throws Exception {
        Emulator.deleteSavedFiles();
        d = new Driver("file");
        HomeTest.d = d;
        d.choose(12);
        d.choose(1000);
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 15000));
        // the pet walks down onto the top of the stop-go door (column 7, row 14): its last step
        // takes it into the door
        Sprite pet = HomeTest.game().backdrop;
        HomeTest.cursorTo(150, 240);
        d.key(-5);
        assertTrue(Emulator.await(() -> Math.abs(pet.posY - 240) < 8, 15000));
        Sprite cursor = HomeTest.game().base;
        for (int i = 0; i < 30 && (cursor.posY < 280 || cursor.posY > 283); i++) {
            d.emulator.key(cursor.posY < 280 ? -2 : -1, 80, 250);
        }
        assertTrue("cursor at " + cursor.posY, cursor.posY >= 280 && cursor.posY <= 283);
        d.key(-5);
        assertTrue(HomeTest.enters(8));
        for (int i = 0; i < 40 && MainCanvas.pendingCount == 8; i++) {
            d.emulator.key(-5, 150, 500);
        }
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 20000));
        Thread.sleep(500);
        Sprite owner = HomeTest.game().hero;
        int[] stood = { pet.posX, pet.posY, owner.posX, owner.posY };
        d.key(-6);
        d.choose(5);
        d.key(-5);
        assertTrue(Emulator.await(() -> Driver.menu() == Driver.canvas().rootMenu && HomeTest.game() == null, 15000));

        restart();
        d.choose(12);
        d.choose(1000);
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 15000));
        Sprite restored = HomeTest.game().backdrop;
        assertEquals(stood[0], restored.posX);
        assertEquals(stood[1], restored.posY);
        assertEquals(stood[2], HomeTest.game().hero.posX);
        assertEquals(stood[3], HomeTest.game().hero.posY);
        // a walk up and to the left stays in the room
        HomeTest.cursorTo(restored.posX - 40, restored.posY - 40);
        d.key(-5);
        assertTrue(Emulator.await(() -> restored.posY < stood[1] - 30, 15000));
        assertEquals(0, MainCanvas.pendingCount);
        // the door still starts its game
        HomeTest.cursorTo(150, 290);
        d.key(-5);
        assertTrue(HomeTest.enters(8));
    }
}
