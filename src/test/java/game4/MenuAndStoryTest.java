/*
 * Drives one game4 session through ordered tests that share a single emulator, so each test starts
 * in the state the previous one leaves. The path is the main menu, a level-1 run to its results,
 * level 2 with pause and game over, the level list, and then help, about, a text page, sound,
 * language and exit. Menu steps go through Menus, which selects items by text id and waits until a
 * node is open and still; play is followed through GameLoop.gameState.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The main menu, the story from "play" (level 1, its results and record, pause and game over in
 * level 2, the level list), then the menu pages, sound, language and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuAndStoryTest {

    /**
     * Started once by the class setup and never replaced; the name order of the tests fixes the
     * sequence of screens.
     */
    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Menus.toMainMenu();
    }

    @Test
    public void a_lightningInTheMenuStartsAtTheTopEdge() throws Exception {
        int[] y = new int[1];
        // The y of each scanned particle is stored first, so when a kind-13 particle ends the
        // wait, its y stays in y[0].
        assertTrue(Emulator.await(() -> {
            for (int i = 0; i < Particles.count; i++) {
                y[0] = Particles.ys[i];
                if (Particles.kinds[i] == 13 && Particles.ys[i] == y[0])
                    return true;
            }
            return false;
        }, 60000));
        // The camera must map that y to screen row 0, the top edge.
        assertEquals(0, Camera.toScreenY(y[0]));
    }

    @Test
    public void a_mainMenuIsDrawnAndTheCursorMoves() throws Exception {
        // More than three distinct colours on screen shows that the menu was drawn, not just
        // cleared.
        assertTrue(emulator.colours() > 3);
        int first = MenuController.currentItem;
        emulator.key(-2, 300);
        assertNotEquals(first, MenuController.currentItem);
    }

    @Test
    public void a_wordWiderThanALineIsWrappedWhole() {
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (String text : new String[] { word, "Go " + word }) {
            // At width 40 the 52-letter word needs more than two lines; joining them without
            // spaces must give back every letter, so the word is cut across lines and only spaces
            // are lost.
            String[] lines = GMIDlet.wrapText(text, 40, 0);
            assertTrue(lines.length > 2);
            assertEquals(text.replace(" ", ""), String.join("", lines));
        }
    }

    @Test
    public void b_aFoeWalkedUpToHurtsThePlayer() throws Exception {
        Menus.play(emulator, 7);
        // up to 128 px from the first foe (x 330), which faces the start
        for (int i = 0; i < 40 && GameLevel.player.posX < 210 << 8; i++)
            emulator.key(-4, 100, 0);
        // The player's variant dropping below 100 is taken as the sign of a hit.
        assertTrue(Emulator.await(() -> GameLevel.player.variant < 100, 30000));
        Menus.quitToMenu(emulator);
    }

    @Test
    public void b_levelOneIsPlayedToItsResultsAwardsAndRecord() throws Exception {
        Menus.choose(emulator, 7);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14, 30000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 15000));
        int startY = GameLevel.player.posY;
        // Holding -1 must lift the player at once and then bring it back down to the same y.
        emulator.key(-1, 300, 100);
        assertTrue(GameLevel.player.posY < startY);
        assertTrue(Emulator.await(() -> GameLevel.player.posY == startY, 10000));
        emulator.key(-5, 300);
        for (int i = 0; i < 40 && GameLoop.gameState == 2; i++)
            emulator.key(-4, 400, 0);
        assertTrue(GameLevel.scoreValue > 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 15000));
        assertEquals(2, GameUtil.unlockCount);
        assertTrue(GameUtil.completedA[0] && GameUtil.completedB[0]);
        // every coin of level 1 taken: 100% and the coin award
        assertEquals(RoundState.total, RoundState.cleared);
        assertEquals(100, RoundState.percent);
        assertTrue(GameUtil.completedD[0]);
        int best = GameUtil.bestScores[0];
        assertTrue(best > 0);
        // Zeroing the best score and then reading the save back proves that the record was stored.
        GameUtil.bestScores[0] = 0;
        GameUtil.deserialize(GameUtil.loadSave());
        assertEquals(best, GameUtil.bestScores[0]);
    }

    @Test
    public void c_resultsLeadToTheNextLevelsTitleCard() throws Exception {
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 2, 30000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 15000));
    }

    @Test
    public void d_pauseMenuResumesAndSwitchesSound() throws Exception {
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.exitNode, 5));
        boolean sound = GameUtil.active;
        // Which item is chosen depends on the current setting; either way, choosing it must flip
        // GameUtil.active.
        Menus.choose(emulator, sound ? 6 : 5);
        assertNotEquals(sound, GameUtil.active);
        // Item 121 leaves the pause menu, which runs as game state 5, and the level resumes in
        // state 2.
        Menus.choose(emulator, 121);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 15000));
    }

    @Test
    public void e_fallingIntoThePitIsGameOverWithRetry() throws Exception {
        // Holding -3 long enough walks into the pit: state 3 is game over, -5 retries, and -7
        // leaves for the level list.
        emulator.key(-3, 1500, 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 3, 15000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 15000));
        emulator.key(-3, 1500, 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 3, 15000));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.listNode));
    }

    @Test
    public void f_levelListAfterGameOverOffersTheUnlockedLevels() throws Exception {
        // The list's entries at offsets 1 and 2 must have kinds 0 and 1, read through nodeStart
        // and itemOrder as Menus.shown does.
        assertEquals(0, MenuController.itemKind[MenuController.itemOrder[MenuController.nodeStart[MenuController.listNode] + 1]]);
        assertEquals(1, MenuController.itemKind[MenuController.itemOrder[MenuController.nodeStart[MenuController.listNode] + 2]]);
        Menus.choose(emulator, 42);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 2, 30000));
        Menus.quitToMenu(emulator);
    }

    @Test
    public void g_helpShowsTheChosenTopic() throws Exception {
        Menus.choose(emulator, 12);
        assertTrue(Menus.await(MenuController.detailNode));
        Menus.choose(emulator, 70);
        assertTrue(Menus.await(MenuController.actionSlot1));
        assertEquals(78, MenuController.messageId);
        // The topic's wrapped lines, joined by single spaces, must rebuild text 78 exactly.
        assertEquals(SpriteCache.texts[78], String.join(" ", ScrollList.lines));
        // Each -7 steps back one node: from the topic to the help list, then to the main menu.
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.detailNode));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void h_aboutShowsTheVersion() throws Exception {
        Menus.choose(emulator, 15);
        assertTrue(Menus.await(MenuController.hintNode));
        assertTrue(String.join(" ", ScrollList.lines).endsWith("1.0.0"));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void i_textPageShowsText63() throws Exception {
        Menus.choose(emulator, 14);
        assertTrue(Menus.await(MenuController.resumeNode));
        assertEquals(SpriteCache.texts[63], String.join(" ", ScrollList.lines));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void j_soundIsSwitchedOnAndOff() throws Exception {
        boolean sound = GameUtil.active;
        Menus.choose(emulator, sound ? 6 : 5);
        assertEquals(!sound, GameUtil.active);
        // Choosing both items restores the setting, so later tests see the sound as it was.
        Menus.choose(emulator, sound ? 5 : 6);
        assertEquals(sound, GameUtil.active);
    }

    @Test
    public void k_languageIsSwitched() throws Exception {
        Menus.choose(emulator, 309);
        assertTrue(Menus.await(MenuController.startNode));
        // Item -2 in the language node selects language index 1, whose text 7 ends with " de".
        Menus.choose(emulator, -2);
        assertTrue(Menus.await(MenuController.mainNode));
        assertEquals(1, SpriteCache.languageIndex);
        assertTrue(SpriteCache.texts[7].endsWith(" de"));
    }

    @Test
    public void l_exitAsksForConfirmation() throws Exception {
        Menus.choose(emulator, 16);
        assertTrue(Menus.await(MenuController.backNode));
        // Item 18 declines and leaves the game running; item 19 confirms and sets
        // GameLoop.finished.
        Menus.choose(emulator, 18);
        assertTrue(Menus.await(MenuController.mainNode));
        assertFalse(GameLoop.finished);
        Menus.choose(emulator, 16);
        assertTrue(Menus.await(MenuController.backNode));
        Menus.choose(emulator, 19);
        assertTrue(Emulator.await(() -> GameLoop.finished, 10000));
    }
}
