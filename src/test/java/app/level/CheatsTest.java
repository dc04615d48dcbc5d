/*
 * Starts a career in the cheats build and checks LevelController.paused after each cheat key. One
 * PAUSE sets the flag, and key code 42 must be sent twice before it clears. NEXT while paused
 * moves the stage index forward, and PREVIOUS moves it back. The run then ends the last stage and
 * presses FIRE until page 13 shows label 44 in phase 8.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The cheat keys (pause, unpause in two presses, previous and next stage, time out) and the end page after the last career stage. */
public class CheatsTest {

    @Test
    public void cheatsSkipToTheLastStageWhoseEndShowsTheFinalPage() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        Play.choose(emulator, 12);
        Play.keys(emulator, Play.DOWN, Play.FIRE, Play.BACK);
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.phase == 3, 8000));
        Play.keys(emulator, Play.PAUSE);
        assertTrue(LevelController.paused);
        Play.keys(emulator, 42);
        // After a single press of 42 the game must still be paused; the flag clears only on the
        // second press.
        assertTrue(LevelController.paused);
        Play.keys(emulator, 42);
        assertFalse(LevelController.paused);
        // Each PAUSE then NEXT pair advances one stage, and together they must reach stage index
        // 2.
        Play.keys(emulator, Play.PAUSE, Play.NEXT, Play.PAUSE, Play.NEXT);
        assertTrue(Emulator.await(() -> LevelController.stageIndex == 2, 3000));
        Play.keys(emulator, Play.PAUSE, Play.PREVIOUS);
        // No PAUSE follows PREVIOUS, so the wait also requires that stepping back has left the
        // game unpaused.
        assertTrue(Emulator.await(() -> LevelController.stageIndex == 1 && !LevelController.paused, 3000));
        Play.skipTo(emulator, 20, 39);
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        Play.pressUntil(emulator, Play.FIRE, () -> Play.onPage(13) && MenuScreen.itemLabels[78] == 44 && LevelController.phase == 8, 6);
        emulator.stop();
    }
}
