/*
 * Plays story mode on one shared emulator start, with tests ordered by name so each begins where
 * the previous one left the game. startUp goes from the main menu through the difficulty screen to
 * the game mode menu and starts a new story with option 6, waiting for the round's actionCode to
 * reach 1. The tests press keys and type cheat sequences, then read or overwrite GameScreen2's
 * static fields through G2. c saves the story that d continues, and f and g return to game mode
 * menu 4, where the next test starts.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** Story mode on one start: play with the keys, cheats, pause and quit saving, continue, boss, death, the end, the demo. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryModeTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        emu.key(G2.FIRE, 200, 300);
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    @Test
    public void a_keysMoveThePlayerAndPlaceABomb() throws Exception {
        // Actor 0's index 5 is compared before and after holding RIGHT for 500 ms and must have
        // grown.
        int x = G2.actor(0)[5];
        emu.key(G2.RIGHT, 500, 200);
        assertTrue(G2.actor(0)[5] > x);
        emu.key(G2.FIRE, 200, 200);
        int[][] bombs = (int[][]) G2.play("entities");
        boolean placed = false;
        // The check passes if any entity slot has a nonzero first value after FIRE.
        for (int[] b : bombs) {
            placed |= b[0] != 0;
        }
        assertTrue(placed);
    }

    @Test
    public void b_cheatClearsTheStage() throws Exception {
        G2.awaitAction(1);
        G2.type(emu, 35, 35, 54, 56, 42);
        // Waiting for action 2 and then 1 again spans the change of stage; bonus must then read 1.
        G2.awaitAction(2);
        G2.awaitAction(1);
        assertEquals(1, G2.playInt("bonus"));
    }

    @Test
    public void ba_hardModeInventoryCursorMovesLeftFromTheFirstSlot() throws Exception {
        Object play = G2.get(GameCanvas.class, "titleScreen");
        // Hard mode is set directly for this test and cleared at its end, so later tests keep the
        // difficulty chosen in startUp.
        G2.stage().hardMode = true;
        emu.key(G2.LSOFT, 200, 300);
        assertTrue(Emulator.await(() -> (Boolean) G2.get(play, "hidden"), 5000));
        emu.key(G2.LEFT, 200, 300);
        // LEFT from the first slot must give menuCol 2.
        assertTrue(Emulator.await(() -> (Integer) G2.get(play, "menuCol") == 2, 5000));
        emu.key(G2.RSOFT, 200, 300);
        assertTrue(Emulator.await(() -> !(Boolean) G2.get(play, "hidden"), 5000));
        G2.stage().hardMode = false;
    }

    @Test
    public void c_pauseMenuQuitSavesTheStory() throws Exception {
        emu.key(G2.RSOFT, 200, 300);
        assertTrue((Boolean) G2.get(G2.get(GameCanvas.class, "titleScreen"), "started"));
        // pause menu: vibration, volume, control, resume, quit; up wraps to quit
        emu.key(G2.UP, 200, 300);
        emu.key(G2.FIRE, 200, 500);
        // the results panel asks whether to save: up picks yes, then two confirmations
        emu.key(G2.UP, 200, 300);
        emu.key(G2.FIRE, 200, 500);
        emu.key(G2.FIRE, 200, 500);
        G2.awaitScreen(4);
        // After the save, draws is expected to be 1.
        assertEquals(1, G2.stage().draws);
    }

    @Test
    public void d_continueStoryRestoresTheSavedStage() throws Exception {
        // bonus is zeroed first, so the 1 read after option 7 can only come from the story saved
        // in c.
        G2.setPlay("bonus", 0);
        G2.pick(emu, "optionsCursor", 7);
        G2.awaitAction(1);
        assertEquals(1, G2.playInt("bonus"));
    }

    @Test
    public void e_cheatLeadsToTheBossStage() throws Exception {
        // This longer cheat reaches the boss stage: bonus 9, bonusTurn set and 100 as the first
        // value of monster 0.
        G2.type(emu, 35, 35, 35, 50, 55, 42);
        G2.awaitAction(2);
        G2.awaitAction(1);
        assertEquals(9, G2.playInt("bonus"));
        assertTrue((Boolean) G2.play("bonusTurn"));
        assertEquals(100, ((int[][]) G2.play("monsters"))[0][0]);
    }

    @Test
    public void f_lastLifeLostLeadsToContinueAndRecords() throws Exception {
        G2.actor(0)[16] = 1;
        // the player stays on its own bomb
        emu.key(G2.FIRE, 200, 200);
        G2.awaitAction(10);
        // A record date above zero shows that losing stored a record.
        assertTrue(G2.stage().recordDates[0] > 0L);
        // continue "no" leaves to the game mode menu
        emu.key(G2.FIRE, 200, 500);
        G2.awaitScreen(4);
    }

    @Test
    public void g_theFiftiethStageEndsTheStory() throws Exception {
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);
        // Action 8 is the story's end; bonus then reads 0 and FIRE returns to game mode menu 4.
        G2.type(emu, 35, 35, 35, 54, 56, 48, 48, 42);
        G2.awaitAction(8);
        assertEquals(0, G2.playInt("bonus"));
        emu.key(G2.FIRE, 300, 500);
        G2.awaitScreen(4);
    }

    @Test
    public void h_theDemoEndsAfterItsFirstStageWithItsLink() throws Exception {
        // the demo flavour is switched on here, as a [demo] section in lang.txt would do
        BombermanCanvas.demoMode = true;
        BombermanCanvas.demoUrl = "http://demo.example/buy";
        // From game mode menu 4, the right soft key returns to main menu 3.
        emu.key(G2.RSOFT, 300, 300);
        G2.awaitScreen(3);
        G2.pick(emu, "menuCursor", 0);
        // Unlike startUp, no difficulty screen appears here; the choice made earlier leads
        // straight to screen 4.
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);
        // every monster gone and no exit needed: the stage is clear
        for (int[] m : (int[][]) G2.play("monsters")) {
            m[1] = 0;
        }
        G2.setPlay("bonusFlag", true);
        // Action 12 is the demo's end after its first stage, where the left soft key sends demoUrl
        // to the platform.
        G2.awaitAction(12);
        emu.key(G2.LSOFT, 300, 500);
        assertTrue(Emulator.await(() -> emu.platformRequests.contains("http://demo.example/buy"), 5000));
    }
}
