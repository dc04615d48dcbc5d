/*
 * Starts game7 from its descriptor in the emulator and steps through the start-up states to main
 * menu state 4099. It then checks the menu texts, opens each entry reached by down and fire, and
 * checks that two quick presses both count. The tests share the emulator and rely on each test
 * leaving state 4099 with the cursor back where it started.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Starts game7 through the wrapper and drives its menus by keys. */
public class MenuTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new Emulator("jad/game7.jad");
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4129, 10000));
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4098, 5000));
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 15000));
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void reachesTheMainMenuWithItsTexts() throws Exception {
        assertEquals(1, GameCanvas.bonusTimer2);
        assertEquals("Play", GameCanvas.textOf(GameCanvas.menuItemId(0)));
        assertTrue(emu.colours() > 4);
    }

    @Test
    public void keysOpenOptionsHelpAboutAndHighScores() throws Exception {
        // Down skips "continue" without saved progress: high scores, about, options, help.
        int[] screens = { 4113, 8193, 4112, 4101 };
        // Each pass moves one entry further down, since backing out with -7 leaves the cursor on
        // the entry just opened; the states must come in the order of the array.
        for (int i = 0; i < screens.length; i++) {
            emu.key(-2, 200);
            emu.key(-5, 300);
            final int expected = screens[i];
            assertTrue("screen " + expected, Emulator.await(() -> GameCanvas.screenState == expected, 3000));
            emu.key(-7, 300);
            assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 3000));
        }
    }

    @Test
    public void twoQuickPressesBothMoveTheCursor() throws Exception {
        // start and twoDown are taken with slow presses. The two presses with no delays must then
        // reach the same index, and the cursor must not move on during the next 300 ms.
        final int start = GameCanvas.getSelectedIndex(4099);
        emu.key(-2, 200);
        emu.key(-2, 200);
        final int twoDown = GameCanvas.getSelectedIndex(4099);
        emu.key(-1, 200);
        emu.key(-1, 200);
        // Both presses land before the game thread's next frame.
        emu.key(-2, 0, 0);
        emu.key(-2, 0, 0);
        assertTrue(Emulator.await(() -> GameCanvas.getSelectedIndex(4099) == twoDown, 2000));
        Thread.sleep(300);
        assertEquals(twoDown, GameCanvas.getSelectedIndex(4099));
        // Two ups restore the starting index, so later tests find the cursor where it began.
        emu.key(-1, 200);
        emu.key(-1, 200);
        assertEquals(start, GameCanvas.getSelectedIndex(4099));
    }
}
