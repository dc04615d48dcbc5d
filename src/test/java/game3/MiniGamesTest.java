package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The eight mini-games, each entered where the home room starts it (a door, or the pet itself
 * for the cuddle game), played to its result with keys, then back to the room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {

    static Driver d;

    @BeforeClass
    public static void start() throws Exception {
        d = new Driver();
        d.choose(12);
        d.choose(1000);
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 15000));
        HomeTest.d = d;
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    /** Walks the pet into the door at column col of the first room, plays until the result. */
    static void play(int col, int room) throws Exception {
        Sprite pet = MainCanvas.gameScreen.backdrop;
        HomeTest.cursorTo(col * 20 + 10, 240);
        d.key(-5);
        boolean near = Emulator.await(() -> Math.abs(pet.posX - col * 20 - 10) < 8 && Math.abs(pet.posY - 240) < 8, 8000);
        assertTrue(pet.posX + "," + pet.posY + " base " + MainCanvas.gameScreen.base.posX + "," + MainCanvas.gameScreen.base.posY, near);
        HomeTest.cursorTo(col * 20 + 10, 290);
        d.key(-5);
        assertTrue(HomeTest.enters(room));
        assertEquals(room, GameScene.phase);
        finish(room);
    }

    /** Presses keys until the result shows, then one more to go back to the room. */
    static void finish(int room) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        for (int i = 0; System.currentTimeMillis() < end && GameScene.state < 4; i++) {
            d.emulator.key(i % 2 == 0 ? -5 : 49 + i % 9, 150, 100);
        }
        assertEquals(4, GameScene.state);
        assertTrue(MainCanvas.gameScreen.labels.length > 0);
        for (int i = 0; i < 20 && MainCanvas.pendingCount == room; i++) {
            d.emulator.key(-5, 150, 250);
        }
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 10000));
    }

    @Test
    public void a_run() throws Exception {
        play(5, 6);
    }

    @Test
    public void b_fetch() throws Exception {
        play(6, 7);
    }

    @Test
    public void c_charge() throws Exception {
        play(7, 8);
    }

    @Test
    public void d_clean() throws Exception {
        play(8, 9);
    }

    @Test
    public void e_kitchen() throws Exception {
        play(9, 10);
    }

    @Test
    public void f_tug() throws Exception {
        play(10, 12);
    }

    @Test
    public void g_ball() throws Exception {
        play(11, 13);
    }

    @Test
    public void h_cuddle() throws Exception {
        Sprite owner = MainCanvas.gameScreen.hero;
        for (int i = 0; i < 3 && MainCanvas.pendingCount != 11; i++) {
            HomeTest.cursorTo(owner.posX, owner.posY - 12);
            d.key(-5);
            Emulator.await(() -> MainCanvas.pendingCount == 11, 3000);
        }
        assertTrue(Emulator.await(() -> HomeTest.playing(11), 10000));
        finish(11);
    }
}
