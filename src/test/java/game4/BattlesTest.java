/*
 * Plays game4's battle modes in one emulator, reached at the main menu through Menus.toMainMenu
 * and shared by all tests in name order, so later tests build on earlier ones. The endless level
 * that a_ saves is continued by b_ and reset by the c_ tests. d_ enters the codes that bring
 * unlockCount to 21 before it plays the duel stage. Each test moves through menus with
 * Menus.choose and Menus.play, waits on GameLoop.gameState values, and goes back with quitToMenu
 * or key -7, so the next test starts from the main menu.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import harness.Emulator;

/**
 * The endless cannon mode with continue and reset, the duel from its menu entry and from the story,
 * the cannon battle of the story, a stage from its menu entry, then the "more games" link.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattlesTest {

    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Menus.toMainMenu();
    }

    /** Fires until the cannon level reaches its end marker and the results show. */
    static void fireToTheEnd() throws Exception {
        // Presses are capped at 80 and stop as soon as state 4 ends. The wait for the results,
        // state 7, then allows 20 seconds.
        for (int i = 0; i < 80 && GameLoop.gameState == 4; i++)
            emulator.key(-5, 200, 200);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 20000));
    }

    /** Walks right into the duel, strikes while invincible if asked, then wins by the cheat. */
    static void duel(boolean strike) throws Exception {
        // Presses key -4 for 300 ms at a time, at most 20 times, while the walking state 2 lasts.
        // State 6 is then awaited as the duel.
        for (int i = 0; i < 20 && GameLoop.gameState == 2; i++)
            emulator.key(-4, 300, 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 6, 10000));
        if (strike) {
            // The same code is entered before and after the strike. Between the two, key -4 is
            // retried up to 20 times with a 400 ms wait each, until the player shows animation 6.
            // Variant 100 is then checked.
            Menus.code(emulator, "4636633*");
            boolean struck = false;
            for (int i = 0; i < 20 && !struck; i++) {
                emulator.key(-4, 100, 0);
                struck = Emulator.await(() -> Battle.player.currentAnim == 6, 400);
            }
            assertTrue(struck);
            assertEquals(100, Battle.player.variant);
            Menus.code(emulator, "4636633*");
        }
        // This code ends the duel. Callers then wait for whichever state follows in their mode.
        Menus.code(emulator, "6224463*");
    }

    @Test
    public void a_endlessModeIsPlayedToItsResults() throws Exception {
        // Here entry 8 leads to optionNode. In b_ and the c_ tests, after this test's save, the
        // same entry leads to altNode.
        Menus.choose(emulator, 8);
        assertTrue(Menus.await(MenuController.optionNode));
        Menus.play(emulator, 21);
        assertEquals(4, GameLoop.gameState);
        fireToTheEnd();
        assertTrue(HudPanel.goalValue > 0);
        // Two presses go on from the results. The wait then expects state 14 at level 2, and
        // lastSlot 2 shows where it was saved.
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 2, 30000));
        assertEquals(2, GameUtil.lastSlot);
        Menus.quitToMenu(emulator);
    }

    @Test
    public void b_endlessModeContinuesAtTheLastLevel() throws Exception {
        Menus.choose(emulator, 8);
        assertTrue(Menus.await(MenuController.altNode));
        Menus.play(emulator, 20);
        assertEquals(2, GameLoop.level);
        Menus.quitToMenu(emulator);
    }

    @Test
    public void c_endlessModeIsResetToLevelOne() throws Exception {
        Menus.choose(emulator, 8);
        assertTrue(Menus.await(MenuController.altNode));
        Menus.choose(emulator, 21);
        assertTrue(Menus.await(MenuController.helpNode));
        Menus.play(emulator, 28);
        assertEquals(1, GameLoop.level);
        assertEquals(0, GameUtil.cumulativeTotal);
        Menus.quitToMenu(emulator);
    }

    /**
     * This test shares the c_ prefix with the reset test and runs after it, because "Res" sorts
     * after "Is".
     */
    @Test
    public void c_endlessModeResetSavesOnceWhileItsPanelCloses() throws Exception {
        // as after an endless level: continue and reset are offered
        GameUtil.bonusEarned = true;
        Menus.choose(emulator, 8);
        assertTrue(Menus.await(MenuController.altNode));
        Menus.choose(emulator, 21);
        assertTrue(Menus.await(MenuController.helpNode));
        // The store's version counts its writes, so the difference must be exactly one between
        // choosing reset and leaving the panel.
        int saves = saves();
        Menus.play(emulator, 28);
        int written = saves() - saves;
        Menus.quitToMenu(emulator);
        assertEquals(1, written);
    }

    /** How often the save has been written. */
    static int saves() throws Exception {
        // The store is opened with create set to false, so this throws if no save exists yet.
        // Closing it in finally keeps open and close calls paired.
        RecordStore store = RecordStore.openRecordStore("h_potciii", false);
        try {
            return store.getVersion();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void d_duelStageFromTheMenuIsWonToItsResults() throws Exception {
        // These are the same unlock steps as the first test of CheatsLevelsTest. They are repeated
        // here because each class starts its own emulator.
        Menus.code(emulator, "000*");
        Menus.play(emulator, 7);
        Menus.code(emulator, "865625255*");
        assertTrue(Emulator.await(() -> GameUtil.unlockCount == 21, 10000));
        Menus.quitToMenu(emulator);
        Menus.choose(emulator, 9);
        assertTrue(Menus.await(MenuController.scoreNode));
        Menus.play(emulator, 30);
        duel(true);
        // After the duel's results, state 7, the duel code is entered once more before the two
        // presses go on.
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 30000));
        Menus.code(emulator, "6224463*");
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Menus.await(MenuController.scoreNode));
        // A won duel stage leaves a positive first stage score. Key -7 then goes from scoreNode
        // back to the main menu.
        assertTrue(GameUtil.stageScores[0] > 0);
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void e_duelInTheStoryReturnsToTheLevel() throws Exception {
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 20);
        assertTrue(Menus.await(MenuController.listNode));
        Menus.play(emulator, 42);
        // The duel is fought without the strike. In the story, a won duel returns to the walking
        // state 2 instead of showing results.
        duel(false);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 30000));
        Menus.code(emulator, "6224463*");
        Menus.quitToMenu(emulator);
    }

    @Test
    public void f_storyLevelSixIsACannonBattle() throws Exception {
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 20);
        assertTrue(Menus.await(MenuController.listNode));
        // List entry 46 starts in state 4 with modeType 0, the same state that the endless cannon
        // mode uses.
        Menus.play(emulator, 46);
        assertEquals(4, GameLoop.gameState);
        assertEquals(0, GameLoop.modeType);
        fireToTheEnd();
        // the results step the level back while they save it
        assertTrue(Emulator.await(() -> GameLoop.level == 7, 10000));
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14, 30000));
        // A press on the title card, state 14, brings state 9. Key -7 then skips it back to level
        // 7's title card.
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 9, 15000));
        emulator.key(-7, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 7, 30000));
        Menus.quitToMenu(emulator);
    }

    @Test
    public void g_aStageEndedByTheCheatBringsOneExit() throws Exception {
        Menus.choose(emulator, 10);
        assertTrue(Menus.await(MenuController.creditNode));
        Menus.play(emulator, 37);
        // The test waits for a first wave kill, so the waves are running before the code ends
        // them.
        assertTrue(Emulator.await(() -> GameLevel.waveKillCount > 0, 30000));
        int before = exits();
        Menus.code(emulator, "56*");
        // the exit is due 64 frames after the waves end; 20 frames later there is still one more
        assertTrue(Emulator.await(() -> GameLevel.levelPhase == 7 && GameLevel.waveTimer < -20, 15000));
        // The count before and after must differ by exactly one exit.
        assertEquals(before + 1, exits());
        Menus.quitToMenu(emulator);
    }

    /**
     * Follows the active entity list from its head and counts entities of type 76 whose active
     * flag is set.
     */
    static int exits() {
        int n = 0;
        for (Entity e = Entity.activeHead; e != null; e = e.next)
            if (e.type == 76 && e.active)
                n++;
        return n;
    }

    @Test
    public void g_stageFromTheMenuBringsWavesAndItsResultsShowTheSavedScore() throws Exception {
        Menus.choose(emulator, 10);
        assertTrue(Menus.await(MenuController.creditNode));
        Menus.play(emulator, 37);
        // modeType 4 sets this stage apart from the story's cannon battle, which uses modeType 0.
        assertEquals(4, GameLoop.modeType);
        assertTrue(Emulator.await(() -> GameLevel.waveKillCount > 0, 30000));
        // A one-second press of key -4 must raise the score above zero before the test waits for
        // the player's death.
        emulator.key(-4, 1000, 0);
        assertTrue(GameLevel.scoreValue > 0);
        // the waves' foes close in until the player dies
        assertTrue(Emulator.await(() -> GameLoop.gameState == 3, 120000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 30000));
        // The stage shown in the results must equal the best saved in slot 0 once the menu is back
        // at creditNode.
        int shown = HudPanel.stage;
        assertTrue(shown > 0);
        emulator.key(-5, 300);
        assertTrue(Menus.await(MenuController.creditNode));
        assertEquals(shown, GameUtil.slotBests[0]);
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void h_moreGamesLinkOpensThePortal() throws Exception {
        // Exactly one platform request is expected, holding the localhost games link.
        Menus.choose(emulator, 17);
        assertTrue(Menus.await(MenuController.scoreSlot));
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> emulator.platformRequests.size() == 1, 10000));
        assertEquals("http://localhost/games", emulator.platformRequests.get(0));
    }
}
