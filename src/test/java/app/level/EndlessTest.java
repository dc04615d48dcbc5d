/*
 * Jumps a career to stage index 33 with skipTo(emulator, 20, 33) and runs the goal meter out. Two
 * FIREs then step through page 13 showing label 54 and then label 53, and lastSavedStage must be
 * 127 at that point. Play must go on to stage index 34 before the run quits to page 1 through item
 * 22 and YES. Item 10 must then start play in mode 18, where activeCount grows with no key
 * pressed.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Endless mode: unlocked by stage 34 of a career played once, the board drops new rows while the player plays. */
public class EndlessTest {

    @Test
    public void endlessModeAddsRows() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        Play.choose(emulator, 12);
        Play.keys(emulator, Play.DOWN, Play.FIRE, Play.BACK);
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.phase == 3, 8000));
        Play.skipTo(emulator, 20, 33);
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        // the puzzle message, then the endless one
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(13) && MenuScreen.itemLabels[78] == 54, 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(13) && MenuScreen.itemLabels[78] == 53, 3000));
        // The saved stage is checked while the second message is still showing, before FIRE moves
        // play on.
        assertEquals(127, LevelController.lastSavedStage);
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.stageIndex == 34 && LevelController.phase == 3, 8000));
        Play.keys(emulator, Play.BACK);
        // Item 22 asks first, as in MechanicsTest; YES confirms and must return to page 1.
        Play.choose(emulator, 22);
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.onPage(1), 3000));
        Play.choose(emulator, 10);
        assertTrue(Emulator.await(() -> Play.playing(18) && LevelController.phase == 3, 8000));
        // activeCount is read once play is running, and the wait passes only when it rises above
        // that value.
        int units = LevelController.activeCount;
        assertTrue(Emulator.await(() -> LevelController.activeCount > units, 15000));
        emulator.stop();
    }
}
