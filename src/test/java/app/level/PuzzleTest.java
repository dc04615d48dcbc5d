/*
 * Sets maxIndex to 20 so the level select on page 9 has a second page of numbers. It starts level
 * 2 of stage type 16, skips it with the cheat keys, and then ends the next level to reach
 * game-over page 6. That page's second row goes back to the level select, with the cursor already
 * on level 3, the level being played.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Puzzle levels: the level select pages, a level skipped by cheat and marked cleared, game over and its level select. */
public class PuzzleTest {

    @Test
    public void levelSelectStartsLevelsAndGameOverLeadsBackToIt() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        LevelController.maxIndex = 20;
        Play.choose(emulator, 8);
        assertTrue(Emulator.await(() -> Play.onPage(9), 3000));
        Play.keys(emulator, Play.RIGHT);
        // RIGHT pages forward by ten, so numberBase goes from 0 to 10. LEFT brings it back before
        // the two DOWNs pick index 2, which lastIndexA then records.
        assertEquals(10, MenuScreen.numberBase);
        Play.keys(emulator, Play.LEFT, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(16) && LevelController.phase == 3, 8000));
        assertEquals(2, LevelController.lastIndexA);
        Play.keys(emulator, Play.PAUSE, Play.NEXT);
        assertTrue(Emulator.await(() -> Play.playing(16) && LevelController.stageIndex == 3, 3000));
        // A level skipped by the cheat is still marked cleared in levelCleared.
        assertTrue(LevelController.levelCleared[2]);
        assertTrue(Emulator.await(() -> LevelController.phase == 3, 8000));
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(6), 10000));
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(9), 3000));
        assertEquals(3, MenuScreen.currentCursor);
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(16) && LevelController.stageIndex == 3, 3000));
        emulator.stop();
    }
}
