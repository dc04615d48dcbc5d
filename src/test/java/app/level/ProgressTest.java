/*
 * Uses the cheat JAD so that PAUSE then NEXT skips stages. First it turns the options toggle off,
 * so the career runs without tutorial stages. It jumps to stage 3 of type 20, plants a score, and
 * ends the stage with PAUSE, UP, PAUSE to reach results page 11. There the score must land in
 * highScores[6], and a message page follows. The test then zeroes the in-memory progress and
 * expects the title screen to restore it, and finally checks the score tabs and the continue page.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/**
 * A career without tutorial stages: a high score and an unlock message on the results page, progress
 * and scores kept in the RecordStore and restored by the title screen, continue, and the score tabs.
 */
public class ProgressTest {

    @Test
    public void resultsUnlockAndScoresAreSavedRestoredAndShown() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        Play.choose(emulator, 12);
        // As in the options test, the second row is the toggle. FIRE flips it and BACK returns to
        // the main menu.
        Play.keys(emulator, Play.DOWN, Play.FIRE, Play.BACK);
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.phase == 3, 8000));
        Play.skipTo(emulator, 20, 3);
        // The score and hopCounter are set just before the stage ends. The total is read back
        // afterwards, not predicted, and only has to be at least 700000.
        LevelController.score = 750000;
        LevelController.player.hopCounter = 1;
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        int total = LevelController.score;
        assertTrue(total >= 700000);
        assertEquals(total, LevelController.highScores[6]);
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(13) && MenuScreen.itemLabels[78] == 51, 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.stageIndex == 4 && LevelController.phase == 3, 8000));
        // Clearing stage 3 has raised maxIndex to 10.
        assertEquals(10, LevelController.maxIndex);
        Play.keys(emulator, Play.BACK);
        Play.choose(emulator, 22);
        // the title screen reads the saved progress back
        LevelController.highScores[6] = 0;
        LevelController.maxIndex = 0;
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.onPage(1), 3000));
        assertEquals(total, LevelController.highScores[6]);
        assertEquals(10, LevelController.maxIndex);
        // Item 11 opens score page 10. Each RIGHT changes the tab held in itemIds[10], from 58 to
        // 59 to 61; after a third RIGHT and BACK it reads 58 again.
        Play.choose(emulator, 11);
        assertTrue(Emulator.await(() -> Play.onPage(10), 3000));
        Play.keys(emulator, Play.RIGHT);
        assertEquals(59, MenuScreen.itemIds[10]);
        Play.keys(emulator, Play.RIGHT);
        assertEquals(61, MenuScreen.itemIds[10]);
        Play.keys(emulator, Play.RIGHT, Play.BACK);
        assertEquals(58, MenuScreen.itemIds[10]);
        // With saved progress, item 7 stops at continue page 4, and FIRE resumes at stage index 4.
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.onPage(4), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.stageIndex == 4, 3000));
        emulator.stop();
    }
}
