/*
 * Covers game4's story flow with one emulator, shared by the tests in name order. a_ turns cheat
 * mode on and unlocks all 21 levels. The later tests rely on that and play list entries through
 * playToTheCutsceneAfter, which ends a level by code and walks through the results and the title
 * card to the cutscene. d_ clears progress with a new game, so e_ unlocks the levels again before
 * it plays the last entry to the ending, and f_ checks the community link against the query that
 * GameLoop builds.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** Cheat codes, the level list with the cutscenes after levels 3 and 5, new game, the ending, the community link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsLevelsTest {

    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Menus.toMainMenu();
    }

    @Test
    public void a_cheatModeUnlocksEveryLevel() throws Exception {
        // The first code is typed on the main menu. The unlock code is typed inside a level
        // started from entry 7, and unlockCount reaching 21 confirms it.
        Menus.code(emulator, "000*");
        assertTrue(GameCanvas.cheatEnabled);
        Menus.play(emulator, 7);
        Menus.code(emulator, "865625255*");
        assertTrue(Emulator.await(() -> GameUtil.unlockCount == 21, 10000));
        Menus.quitToMenu(emulator);
    }

    @Test
    public void b_levelThreeEndsWithACutsceneThatAdvancesByKeys() throws Exception {
        playToTheCutsceneAfter(43);
        // The cutscene text is the ScrollList lines joined by spaces, and here it equals text 67.
        assertTrue(Emulator.await(() -> ScrollList.lines != null, 15000));
        assertEquals(SpriteCache.texts[67], String.join(" ", ScrollList.lines));
        // Keys -1 and -2 leave the cutscene in state 9. Key -5 ends it, and the wait also requires
        // TileMap.collisionDirty to be false on level 4's title card.
        emulator.key(-1, 300);
        emulator.key(-2, 300);
        assertEquals(9, GameLoop.gameState);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 4 && !TileMap.collisionDirty, 30000));
        Menus.quitToMenu(emulator);
    }

    @Test
    public void c_theCutsceneAfterLevelFiveIsSkipped() throws Exception {
        playToTheCutsceneAfter(45);
        // Key -7 skips the cutscene, and level 6 follows. No quitToMenu comes after it, so d_
        // begins with one.
        emulator.key(-7, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 6, 30000));
    }

    @Test
    public void d_newGameAsksForConfirmationAndClearsProgress() throws Exception {
        Menus.quitToMenu(emulator);
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        // Entry 21 leads to soundNode. Entry 27 goes back to rankNode, and entry 28 starts level
        // 1.
        Menus.choose(emulator, 21);
        assertTrue(Menus.await(MenuController.soundNode));
        Menus.choose(emulator, 27);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 21);
        assertTrue(Menus.await(MenuController.soundNode));
        Menus.choose(emulator, 28);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 1, 30000));
        // After the new game, unlockCount is zero and progressChanged is false.
        assertEquals(0, GameUtil.unlockCount);
        assertFalse(GameUtil.progressChanged);
        Menus.quitToMenu(emulator);
    }

    @Test
    public void e_theLastLevelLeadsToTheEndingAndTheCredits() throws Exception {
        // Cheat mode is still on after the new game, but the unlocks were cleared, so they are
        // entered again.
        assertTrue(GameCanvas.cheatEnabled);
        Menus.play(emulator, 7);
        Menus.code(emulator, "865625255*");
        assertTrue(Emulator.await(() -> GameUtil.unlockCount == 21, 10000));
        Menus.quitToMenu(emulator);
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 20);
        assertTrue(Menus.await(MenuController.listNode));
        // Entry 61 is ended by the code. After the results, state 15 takes two presses, and then
        // state 16 shows text 63.
        Menus.play(emulator, 61);
        Menus.code(emulator, "56*");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 20000));
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 15, 15000));
        emulator.key(-5, 300);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 16, 30000));
        assertEquals(SpriteCache.texts[63], String.join(" ", ScrollList.lines));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void f_communityLinkCarriesTheChecksummedQuery() throws Exception {
        Menus.choose(emulator, 310);
        assertTrue(Menus.await(MenuController.saveSlot));
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> emulator.platformRequests.size() == 1, 10000));
        // The single request must equal buildQueryString's result and begin with the localhost
        // community prefix.
        assertEquals(GameLoop.buildQueryString(), emulator.platformRequests.get(0));
        assertTrue(emulator.platformRequests.get(0).startsWith("http://localhost/community?id="));
    }

    /** Plays the level of the list entry textId, ends it by cheat and goes through results and title card to its cutscene. */
    private void playToTheCutsceneAfter(int textId) throws Exception {
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 20);
        assertTrue(Menus.await(MenuController.listNode));
        Menus.play(emulator, textId);
        Menus.code(emulator, "56*");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 20000));
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        // State 14 is the next level's title card, and one press there leads to the cutscene,
        // state 9.
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14, 30000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 9, 15000));
    }
}
