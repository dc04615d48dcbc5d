/*
 * Starts a career, jumps beatCounter to 15 and wins that level, then presses through the outro to
 * the ending and the credits. Once credits page 2 shows, creditsPage is forced to 17 to skip the
 * remaining pages. The test expects the main menu, the career cleared and the career's days at the
 * top of the high scores.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** After the last level's outro: the ending picture, the credits, and back to the main menu with the career cleared. */
public class EndingTest {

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
    public void endingAndCreditsReturnToTheMenu() throws Exception {
        emu.key(-5, 300);
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12293, 6));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        GameCanvas.beatCounter = 15;
        // beatStep is 1 while this career runs, and its return to 0 later is what marks the career
        // as cleared.
        assertEquals(1, GameCanvas.beatStep);
        GameCanvas.bannerTimer = GameCanvas.damage;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12307, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12310, 12));
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.creditsPage == 2, 15000));
        GameCanvas.creditsPage = 17;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 8000));
        assertTrue("career cleared", Emulator.await(() -> GameCanvas.beatStep == 0, 3000));
        assertEquals("the career's days lead the high scores", 1, GameCanvas.hitThresholds[0]);
    }
}
