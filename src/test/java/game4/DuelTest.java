package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The duel from its menu entry and from the story, then the "more games" link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {

    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Menus.toMainMenu();
        Menus.code(emulator, "000*");
        Menus.play(emulator, 7);
        Menus.code(emulator, "865625255*");
        assertTrue(Emulator.await(() -> GameUtil.bonusUnlocked, 2000));
        Menus.quitToMenu(emulator);
    }

    /** Walks right into the duel, strikes while invincible if asked, then wins by the cheat. */
    static void duel(boolean strike) throws Exception {
        for (int i = 0; i < 20 && GameLoop.gameState == 2; i++)
            emulator.key(-4, 300, 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 6, 3000));
        if (strike) {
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
        Menus.code(emulator, "6224463*");
    }

    @Test
    public void a_duelStageFromTheMenuIsWonToItsResults() throws Exception {
        Menus.choose(emulator, 9);
        assertTrue(Menus.await(MenuController.scoreNode));
        Menus.play(emulator, 30);
        duel(true);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 10000));
        Menus.code(emulator, "6224463*");
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Menus.await(MenuController.scoreNode));
        assertTrue(GameUtil.stageScores[0] > 0);
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void b_duelInTheStoryReturnsToTheLevel() throws Exception {
        Menus.choose(emulator, 7);
        assertTrue(Menus.await(MenuController.rankNode));
        Menus.choose(emulator, 20);
        assertTrue(Menus.await(MenuController.listNode));
        Menus.play(emulator, 42);
        duel(false);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 10000));
        Menus.code(emulator, "6224463*");
        Menus.quitToMenu(emulator);
    }

    @Test
    public void c_moreGamesLinkOpensThePortal() throws Exception {
        Menus.choose(emulator, 17);
        assertTrue(Menus.await(MenuController.scoreSlot));
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> emulator.platformRequests.size() == 1, 3000));
        assertEquals("http://localhost/games", emulator.platformRequests.get(0));
    }
}
