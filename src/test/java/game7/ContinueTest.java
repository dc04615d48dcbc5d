/*
 * Checks that the continue entry is skipped while no progress is saved and that it resumes a saved
 * career. A career is started, moved to level 4, played, paused and quit to the main menu.
 * beatCounter and hasBonus are then overwritten, so the 1 and the 4 asserted afterwards must come
 * from the cursor move and from the saved career, not from values left over.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** "Continue" is offered once a career has been played, and resumes it at its level. */
public class ContinueTest {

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
    public void continueResumesTheCareer() throws Exception {
        emu.key(-2, 200);
        assertEquals("no saved progress: continue is skipped", 2, GameCanvas.hasBonus);
        emu.key(-1, 200);
        emu.key(-5, 300);
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12305, 6));
        GameCanvas.beatCounter = 4;
        emu.key(-6, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        emu.key(-7, 300);
        emu.key(-1, 200);
        emu.key(-5, 300);
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 3000));
        GameCanvas.beatCounter = 1;
        GameCanvas.hasBonus = 0;
        emu.key(-2, 200);
        assertEquals(1, GameCanvas.hasBonus);
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12305, 3000));
        assertEquals(4, GameCanvas.beatCounter);
    }
}
