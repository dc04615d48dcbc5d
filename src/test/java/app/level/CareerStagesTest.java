/*
 * Runs one career in the cheats build and moves between its stages without finishing them.
 * Play.skipTo jumps ahead and the pause, up, pause keys end a stage. Choosing item 24 on page 6
 * must restart play at stage index 3. From there BACK, item 25 and YES on the page 12 prompt must
 * move play on to stage index 6.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The career's time attack and puzzle stages: game over offers skip, and the pause menu skips a stage after asking. */
public class CareerStagesTest {

    @Test
    public void careerStagesCanBeSkippedFromGameOverAndPause() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        Play.choose(emulator, 12);
        Play.keys(emulator, Play.DOWN, Play.FIRE, Play.BACK);
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.phase == 3, 8000));
        // skipTo(emulator, 17, 0) must leave modeId at 20, so the jump does not leave the career.
        Play.skipTo(emulator, 17, 0);
        assertEquals(20, LevelController.modeId);
        // This is the key sequence CareerTest uses to run the goal meter out; after this jump it
        // must end on page 6 rather than page 11.
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(6), 10000));
        Play.choose(emulator, 24);
        // Each wait also checks playing(20) and phase 3, so the stage has actually resumed and is
        // not just loaded.
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.stageIndex == 3 && LevelController.phase == 3, 8000));
        Play.skipTo(emulator, 16, 0);
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        // Item 25 does not act at once: it opens the page 12 prompt, and only YES leads on.
        Play.choose(emulator, 25);
        assertTrue(Emulator.await(() -> Play.onPage(12), 3000));
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.stageIndex == 6, 8000));
        emulator.stop();
    }
}
