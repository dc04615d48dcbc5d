/*
 * Runs an endless game. A wave is won by forcing bannerTimer, and the next wave must begin with
 * ammoReserve one higher. A crash is then set up by hand: cars are rows of fifteen ints in cells,
 * and two rows are copied in while the game is paused so that they meet when play resumes. After
 * the crash banner is cut short the run ends, and a forced ammoReserve of 60 must appear as the
 * top high score under the player's name.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Endless mode: a wave cleared leads to the next, cars meeting in the crossing crash, the run ends in the high scores. */
public class EndlessTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Start.toMenu();
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void wavesCrashesGameOverAndHighScore() throws Exception {
        emu.key(-5, 300);
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12290, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12294, 5));
        assertEquals(1, GameCanvas.ammoReserve);

        GameCanvas.bannerTimer = GameCanvas.damage;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12295, 3000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12294, 3000));
        assertEquals(2, GameCanvas.ammoReserve);

        // Paused, a southbound and an eastbound car are put on the same spot in the crossing.
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12296, 3000));
        // Index 4 holds x and index 7 holds y, as LayoutsTest reads them. The two cars differ in
        // their first value and sit at 60, 100 and 62, 102, two units apart on both axes.
        int[][] cars = { { 1, 0, 1, 3, 60, -500, 4, 100, 0, -1, 5, 0, 0, 0, 0 }, { 4, 0, 1, 3, 62, -500, 4, 102, 0, -1, 5, 0, 0, 0, 0 } };
        System.arraycopy(cars[0], 0, GameCanvas.cells[0], 0, 15);
        System.arraycopy(cars[1], 0, GameCanvas.cells[1], 0, 15);
        emu.key(-5, 300);
        assertTrue("crash", Emulator.await(() -> GameCanvas.screenState == 4120, 3000));
        GameCanvas.bannerTimer = 1;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12297, 10000));
        // The ammoReserve set here becomes the run's result, so the first high score entry,
        // hitDamage[0], must read 60.
        GameCanvas.ammoReserve = 60;
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4113, 3000));
        assertEquals(60, GameCanvas.hitDamage[0]);
        // The new top entry takes the id characterNames.length, one past the named characters, and
        // text 31 must read You.
        assertEquals(GameCanvas.characterNames.length, GameCanvas.cupIds[0]);
        assertEquals("You", GameCanvas.textOf(31));
    }
}
