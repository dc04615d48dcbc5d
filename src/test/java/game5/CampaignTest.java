/*
 * Plays a new game5 campaign through level 1, in name order, with one shared Driver. It covers the
 * intro rows, a platform stage lost once by a fall and then won, a board stage ended by codes, a
 * runner stage, and the level panel that leads into level 2. After each stage, progress is checked
 * through GameScreen's static save fields, and the emulator is stopped once after the last test.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new campaign played through level 1's three stages to the start of level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    private static Driver game;

    @BeforeClass
    public static void start() throws Exception {
        game = new Driver();
        game.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        game.emulator.stop();
    }

    @Test
    public void a_aNewCampaignShowsTheIntroRowsThenLoads() throws Exception {
        game.select(12);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.shows("Long ago the island was quiet.")));
        int rows = 0;
        // FIRE steps through the intro until the menu's flags become 5, capped at 10 presses;
        // exactly 7 are needed.
        while (game.menu().flags != 5 && rows < 10) {
            game.key(Driver.FIRE);
            rows++;
        }
        assertEquals(7, rows);
        assertTrue(game.shows("Hop from platform to platform to reach the exit."));
    }

    @Test
    public void b_thePlatformStageIsLostByFallingAndWonAtTheExit() throws Exception {
        assertTrue(game.status(), game.start(0));
        // The player object is kept so that the restart after the fall shows up as LevelManager
        // holding a different one.
        Cursor player = LevelManager.player;
        hop(Driver.RIGHT);
        hop(Driver.RIGHT); // into the gap: the player falls off the map and the stage starts again
        assertTrue(game.await(() -> LevelManager.player != player));
        hop(Driver.RIGHT);
        hop('3'); // up to the right, onto the raised platform
        hop(Driver.RIGHT); // onto the bonus
        // 314 is the score at this point, and the level total must later exceed it.
        assertEquals(314, GameLoop.score);
        assertFalse(GameLoop.finished);
        hop('9'); // down to the right, onto the exit
        assertTrue(game.await(() -> GameLoop.finished));
        game.key(Driver.FIRE);
        // Winning the first stage saves level 0, stage 1 as the place to continue.
        assertEquals(0, GameScreen.savedLevel);
        assertEquals(1, GameScreen.savedStage);
    }

    /**
     * Unlike Driver.key, this does not wait for the game to take the key; the 2000 argument is the
     * only pacing between hops.
     */
    private static void hop(int key) throws InterruptedException {
        game.emulator.key(key, 200, 2000);
    }

    @Test
    public void c_theBoardSlidesALineAndEndsWhenTheBarIsFull() throws Exception {
        // The result of this wait is not asserted; the waits that follow it are.
        game.await(() -> MainCanvas.gameState != null && GameLoop.transitionPending);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> MainCanvas.gameState.menuItems != null));
        game.emulator.key(Driver.DOWN, 200, 300); // the long tip scrolls
        assertEquals(1, MainCanvas.gameState.menuScroll);
        game.emulator.key(Driver.LEFT_SOFT, 200, 300); // and the left soft key skips it
        assertTrue(game.await(() -> MainCanvas.gameState.menuItems == null));
        // Once the tips close and GameLoop.inputEnabled is false, a LEFT press must still change
        // the bar.
        assertTrue(game.await(() -> !GameLoop.inputEnabled));
        int bar = Board.barValue;
        game.key(Driver.LEFT);
        assertNotEquals(bar, Board.barValue);
        game.code("000*");
        // 000* switches codes on, and 56* then fills the bar to its maximum, which ends the stage.
        game.code("56*");
        assertEquals(Board.barMax, Board.barValue);
        assertTrue(game.await(() -> GameLoop.finished));
        game.key(Driver.FIRE);
        assertEquals(2, GameScreen.savedStage);
    }

    @Test
    public void d_theRunnerIsPickedWithLeftAndRight() throws Exception {
        // screenState 1 with state2 3 is the runner pick, where LEFT sets modeFlag and RIGHT
        // clears it.
        assertTrue(game.await(() -> GameScreen.screenState == 1 && game.canvas().state2 == 3));
        game.key(Driver.LEFT);
        assertTrue(game.await(() -> GameScreen.modeFlag));
        game.key(Driver.RIGHT);
        assertTrue(game.await(() -> !GameScreen.modeFlag));
        game.key(Driver.FIRE);
        assertTrue(game.start(2));
        assertEquals(GameLoop.headerByte16, Stage.player.type);
    }

    @Test
    public void e_theRunnerChangesLanesDucksAndRunsToTheEnd() throws Exception {
        int y = Stage.cameraY;
        game.key(Driver.UP);
        // UP changes lane and shifts the camera up by 16.
        assertTrue(game.await(() -> Stage.cameraY == y - 16));
        game.emulator.key(Driver.FIRE, 150, 0);
        assertTrue(game.await(() -> Stage.player.state == 3));
        assertTrue(game.await(() -> Stage.player.state != 3));
        assertTrue(game.await(() -> GameLoop.score == 1555)); // ran into the enemy of lane 1
        // The run to the end needs more than Driver.await's 15 seconds, so this uses the 60-second
        // helper.
        assertTrue(Emulator(() -> GameLoop.finished, 60000));
        game.key(Driver.FIRE);
    }

    /**
     * Despite its name, this forwards to harness.Emulator.await with a timeout the caller chooses.
     */
    private static boolean Emulator(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        return harness.Emulator.await(condition, ms);
    }

    @Test
    public void f_theLevelPanelAndTheNextLevelsIntroLeadToLevelTwo() throws Exception {
        assertTrue(game.await(() -> GameScreen.screenState == 4 && GameLoop.panelSprite != null));
        // maxLines is 1 here, the same as the saved level, and it is 1 again once level 2 starts.
        assertEquals(1, MainCanvas.maxLines);
        assertTrue(GameScreen.cleared[0][0] && GameScreen.cleared[1][0] && GameScreen.cleared[2][0]);
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(0, GameScreen.savedStage);
        assertTrue(GameScreen.totalScore > 314);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.shows("The next part of the island waits.")));
        game.key(Driver.FIRE);
        game.key(Driver.FIRE);
        assertTrue(game.status(), game.start(0));
        assertEquals(1, MainCanvas.maxLines);
        assertFalse(GameLoop.finished);
    }
}
