/*
 * Opens each paged screen from the main menu by down presses and fire, turns pages with key -4,
 * checks the page statics and goes back with -7. open counts downs from the current cursor, not
 * from the top, so each call depends on where the previous screen left it. The about screen's
 * third line must be the version, and key -6 there leads on to state 8194.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The paged screens: instructions, how to play, notice, about with its version, info, high scores. */
public class PagesTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Start.toMenu();
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    /**
     * downs is counted from the cursor's current entry, so 0 reopens the entry already under it.
     */
    static void open(int downs, int state) throws Exception {
        for (int i = 0; i < downs; i++) {
            emu.key(-2, 200);
        }
        emu.key(-5, 300);
        assertTrue("screen " + state, Emulator.await(() -> GameCanvas.screenState == state, 3000));
    }

    @Test
    public void pagesTurnAndAboutShowsTheVersion() throws Exception {
        open(4, 4101);
        open(1, 4104);
        assertTrue(GameCanvas.hintIndex > 1);
        emu.key(-4, 300);
        assertEquals(1, GameCanvas.gravity);
        assertEquals(7, GameCanvas.highlightStart);
        emu.key(-7, 300);
        open(1, 4105);
        emu.key(-4, 300);
        emu.key(-4, 300);
        assertEquals(2, GameCanvas.hudY);
        emu.key(-7, 300);
        open(1, 4117);
        // Two back presses are sent before the main menu is expected again.
        emu.key(-7, 300);
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 3000));

        // Two ups from the last entry opened bring the cursor to about.
        emu.key(-1, 200);
        emu.key(-1, 200);
        open(0, 8193);
        assertEquals("v1.0.0", ShapeRenderer.lines.elementAt(2));
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 8194, 3000));
        emu.key(-7, 300);
        emu.key(-7, 300);
        emu.key(-1, 200);
        open(0, 4113);
        emu.key(-4, 300);
        assertEquals(1, GameCanvas.hudWidth);
    }
}
