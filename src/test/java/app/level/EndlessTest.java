package app.level;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Endless mode: the board drops new rows while the player plays. */
public class EndlessTest {

    @Test
    public void endlessModeAddsRows() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        LevelController.lastSavedStage = 127;
        Play.choose(emulator, 10);
        assertTrue(Emulator.await(() -> Play.playing(18) && LevelController.phase == 3, 8000));
        int units = LevelController.activeCount;
        assertTrue(Emulator.await(() -> LevelController.activeCount > units, 15000));
        emulator.stop();
    }
}
