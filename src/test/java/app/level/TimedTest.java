/*
 * Uses the cheat JAD and sets lastStage to 20 before choosing item 9, which starts stage type 17
 * at index 0 with timeLeft counting down. One skip moves to index 1, which lastIndexB records.
 * Ending that stage reaches game-over page 6, where FIRE retries index 1 with a new player. After
 * quitting to the title, item 9 opens continue page 5, and FIRE resumes at the saved index 1.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Time attack: a new run, its clock, game over with retry, and continue from the saved level. */
public class TimedTest {

    @Test
    public void timedModeRunsOutOfTimeRetriesAndContinues() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        LevelController.lastStage = 20;
        Play.choose(emulator, 9);
        assertTrue(Emulator.await(() -> Play.playing(17) && LevelController.phase == 3, 8000));
        assertEquals(0, LevelController.stageIndex);
        int time = LevelController.timeLeft;
        // The wait is for timeLeft to fall below its first reading, not for any set value, so the
        // tick rate does not matter.
        assertTrue(Emulator.await(() -> LevelController.timeLeft < time, 3000));
        Play.keys(emulator, Play.PAUSE, Play.NEXT);
        assertTrue(Emulator.await(() -> Play.playing(17) && LevelController.phase == 3, 8000));
        assertEquals(1, LevelController.lastIndexB);
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(6), 10000));
        // The old player is kept so the retry can be told apart by a new player object, since
        // stage type and index stay the same.
        Player2 before = LevelController.player;
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(17) && LevelController.player != before && LevelController.phase == 3, 8000));
        assertEquals(1, LevelController.stageIndex);
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        Play.choose(emulator, 22);
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.onPage(1), 3000));
        Play.choose(emulator, 9);
        assertTrue(Emulator.await(() -> Play.onPage(5), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(17), 3000));
        assertEquals(1, LevelController.stageIndex);
        emulator.stop();
    }
}
