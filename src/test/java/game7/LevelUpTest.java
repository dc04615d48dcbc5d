/*
 * Puts a career on its third level with the experience bar full, by setting noteIndex to capacity,
 * and wins a round. A goal round must be offered through canAward before any rank change. Winning
 * that goal round must raise musicTempo to 2 and clear canAward. After the summary, the spent
 * experience must leave noteIndex below 40.
 */
package game7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** A full experience bar on the third level: the goal round first, then the rank goes up. */
public class LevelUpTest {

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
     * Shared by both rounds: waits for play to start, ends the round at once by setting
     * bannerTimer to damage, then confirms the result screen and waits for state 12304.
     */
    static void winRound() throws Exception {
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        GameCanvas.bannerTimer = GameCanvas.damage;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12307, 3000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12304, 3000));
    }

    @Test
    public void goalRoundThenRankUp() throws Exception {
        emu.key(-5, 300);
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12293, 6));
        GameCanvas.beatCounter = 3;
        GameCanvas.noteIndex = GameCanvas.capacity;
        winRound();
        assertTrue("goal round offered", Emulator.await(() -> GameCanvas.canAward, 5000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12293 && GameCanvas.canAward, 3000));
        winRound();
        assertTrue("rank up", Emulator.await(() -> GameCanvas.musicTempo == 2, 5000));
        assertFalse(GameCanvas.canAward);
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12306, 3000));
        // A full bar was set to capacity, so a value under 40 shows that the rank up used up the
        // experience.
        assertTrue("the rank's experience is spent", GameCanvas.noteIndex < 40);
    }
}
