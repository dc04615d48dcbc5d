/*
 * Calls LevelController and MenuScreen directly, without the emulator. Before each call the test
 * sets the static fields that method reads, then checks the fields it writes. The tests cover
 * score insertion by mode, unlock steps, and the per-page item groups in itemList.
 */
package app.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: the score tables, the unlock order and the menu's item groups. */
public class RulesTest {

    @Test
    public void highScoresEnterOnlyWhenStrictlyBetterInTheirModesBlock() {
        LevelController.initHighScores();
        LevelController.score = 185000;
        // Mode 17 owns entries 8 to 15 in descending order. 185000 goes in after 190000, the lower
        // entries move down one place, and the last one drops out.
        assertTrue(LevelController.insertHighScore(17));
        assertArrayEquals(new int[] {240000, 220000, 200000, 190000, 185000, 180000, 170000, 160000},
                java.util.Arrays.copyOfRange(LevelController.highScores, 8, 16));
        LevelController.score = 160000;
        // 160000 only ties the new last entry, so it is refused: a score has to be strictly
        // better.
        assertFalse(LevelController.insertHighScore(17));
        LevelController.score = 9000000;
        // Mode 16 takes no entry even for 9000000, while mode 18 puts it at index 16. Entry 0
        // keeps its 1300000 default.
        assertFalse(LevelController.insertHighScore(16));
        assertTrue(LevelController.insertHighScore(18));
        assertEquals(9000000, LevelController.highScores[16]);
        assertEquals(1300000, LevelController.highScores[0]);
    }

    @Test
    public void unlocksComeOneAtATimeInTheirOrder() {
        LevelController.modeId = 20;
        LevelController.stageType = 20;
        LevelController.stageIndex = 33;
        LevelController.maxIndex = 40;
        LevelController.lastSavedStage = 0;
        // Stage 33 of a type-20 career: the first call raises maxIndex from 40 to 60 and leaves
        // lastSavedStage alone. Only the second call sets it to 127 and queues message 53.
        MenuScreen.updateUnlocks();
        assertEquals(60, LevelController.maxIndex);
        assertEquals(0, LevelController.lastSavedStage);
        MenuScreen.updateUnlocks();
        assertEquals(127, LevelController.lastSavedStage);
        assertEquals(53, MenuScreen.pendingMessage);
    }

    @Test
    public void rebuildingOnePagesItemsLeavesTheOtherPagesIntact() {
        GameCore.levelCount = 2;
        // Builds every page's items for two levels. Page 7's list is saved so the rebuilds below
        // can be shown to leave it unchanged.
        MenuScreen.loadMenuTable();
        int[] tutorials = items(7);
        LevelController.modeId = 127;
        LevelController.stageType = 16;
        MenuScreen.currentPage = 6;
        // Only the current page, 6, is rebuilt. Its middle item follows modeId: 32 for 127, 24 for
        // 20.
        MenuScreen.refreshItemList();
        assertArrayEquals(new int[] {30, 32, 22}, items(6));
        assertArrayEquals(tutorials, items(7));
        LevelController.modeId = 20;
        MenuScreen.refreshItemList();
        assertArrayEquals(new int[] {30, 24, 22}, items(6));
        assertArrayEquals(tutorials, items(7));
        assertArrayEquals(new int[] {16, 18, 17, 19}, items(2));
    }

    static int[] items(int page) {
        // Slices one page out of itemList between its groupStart and the next page's. Page 13 is
        // the last group, so it ends at 100 instead.
        int end = page == 13 ? 100 : MenuScreen.groupStart[page + 1];
        int[] result = new int[end - MenuScreen.groupStart[page]];
        for (int i = 0; i < result.length; ++i) {
            result[i] = MenuScreen.itemList[MenuScreen.groupStart[page] + i];
        }
        return result;
    }
}
