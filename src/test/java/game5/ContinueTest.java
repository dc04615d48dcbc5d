/*
 * Checks game5's save and continue flow, in name order, on one Driver. A won stage is written to
 * the memory RecordStore and read back, the play menu resumes it, a code opens level select, and a
 * new game over a save asks first and then wipes the save.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress: the RecordStore save, the continue menu, level select, resume and new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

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

    /**
     * RIGHT_SOFT opens the pause menu; then action 5, FIRE and LEFT_SOFT confirm the quit back to
     * the main menu.
     */
    private static void quitToMenu() throws InterruptedException {
        game.key(Driver.RIGHT_SOFT);
        assertTrue(game.await(() -> game.menu() == game.canvas().menuPause));
        game.select(5);
        game.key(Driver.FIRE);
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.menu() == game.canvas().menuMain));
    }

    private static void play() throws InterruptedException {
        game.select(12);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.menu() == GameScreen.currentMenu));
    }

    @Test
    public void a_aFinishedStageIsSavedInTheRecordStoreAndReadBack() throws Exception {
        assertTrue(game.newCampaign());
        assertTrue(game.win());
        assertTrue(game.start(1));
        quitToMenu();
        assertEquals(0, GameScreen.savedLevel);
        assertEquals(1, GameScreen.savedStage);
        // The saved fields are wiped so that only reading the RecordStore through loadSettings can
        // restore them.
        GameScreen.savedLevel = -1;
        GameScreen.savedStage = -1;
        game.canvas().loadSettings(); // as at the start
        assertEquals(0, GameScreen.savedLevel);
        assertEquals(1, GameScreen.savedStage);
    }

    @Test
    public void b_resumePlaysTheSavedStage() throws Exception {
        play();
        // With a save present, the play menu opens on action 54, which resumes it.
        assertEquals(54, game.menu().selected.action);
        game.key(Driver.FIRE);
        assertTrue(game.start(1));
        // maxLines 0 shows that the resumed stage belongs to level 0.
        assertEquals(0, MainCanvas.maxLines);
        quitToMenu();
    }

    @Test
    public void c_levelSelectReplaysAClearedLevel() throws Exception {
        game.cheat("1983*"); // marks every level cleared
        assertTrue(GameScreen.cleared[1][13]);
        play();
        game.select(53);
        game.key(Driver.FIRE);
        game.select(47);
        game.key(Driver.FIRE);
        // Actions 53 and then 47 open the level list, which has 14 rows once every level is
        // cleared; two DOWNs pick the third row, and maxLines becomes 2.
        assertEquals(14, game.menu().items.size());
        game.key(Driver.DOWN);
        game.key(Driver.DOWN);
        game.key(Driver.FIRE);
        assertTrue(game.playing(1));
        assertEquals(2, MainCanvas.maxLines);
        assertEquals(0, GameLoop.gameMode);
        assertTrue(game.win());
        assertTrue(game.await(() -> game.menu() == GameScreen.currentMenu && MainCanvas.gameState == null));
    }

    @Test
    public void d_newGameAsksFirstWhenThereIsASave() throws Exception {
        game.select(60);
        game.key(Driver.FIRE);
        assertTrue(game.shows("Start a new game?"));
        // RIGHT_SOFT declines and stays on the same menu; FIRE again followed by LEFT_SOFT
        // accepts.
        game.key(Driver.RIGHT_SOFT);
        assertSame(GameScreen.currentMenu, game.menu());
        game.key(Driver.FIRE);
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.shows("Long ago the island was quiet.")));
        // Accepting clears the save, so the play menu loses its resume entry.
        assertEquals(-1, GameScreen.savedLevel);
        assertEquals(60, ((MenuItem) GameScreen.currentMenu.items.elementAt(0)).action); // no resume entry
    }
}
