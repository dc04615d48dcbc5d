/*
 * Opens each main-menu job by its action number, checks what the job shows or changes, and returns
 * with the right soft key. The tests share one game and run in name order. Each test but the last
 * ends back on the main menu, and open waits for that menu before selecting. The z_ test must run
 * last because confirming its link ends the game.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, each from the main menu and back to it; the portal link ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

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
     * Reads the data of the current menu's last item, cast to String; the about and total score
     * screens are checked through this final line.
     */
    private static String lastLine() {
        return (String) ((MenuItem) game.menu().items.lastElement()).data;
    }

    /**
     * action is a menu action number, not a position: numbers such as 13 and 18 are used on a main
     * menu of seven items. The wait covers a return from the previous job that has not yet
     * finished.
     */
    private static void open(int action) throws InterruptedException {
        game.await(() -> game.menu() == game.canvas().menuMain);
        game.select(action);
        game.key(Driver.FIRE);
    }

    /**
     * Fails the test if the right soft key does not bring the main menu back.
     */
    private static void back() throws InterruptedException {
        game.key(Driver.RIGHT_SOFT);
        assertTrue(game.await(() -> game.menu() == game.canvas().menuMain));
    }

    @Test
    public void a_optionsChangeTheVolumeAndBackSavesThem() throws Exception {
        open(7);
        assertSame(game.canvas().mitm_types, game.menu().selected);
        // Flag 3 holds the volume, and one right press steps it modulo 4, so a volume of 3 wraps
        // to 0.
        int volume = MainCanvas.getFlag(3);
        game.key(Driver.RIGHT);
        assertEquals((volume + 1) % 4, MainCanvas.getFlag(3));
        back();
        // Leaving the options saves them: the low two bits of the first byte of record 1 must
        // equal the new volume.
        RecordStore store = RecordStore.openRecordStore("i_shitshitoptions", false);
        assertEquals((volume + 1) % 4, store.getRecord(1)[0] & 3);
        store.closeRecordStore();
    }

    @Test
    public void b_theLanguageItemSwitchesTheTexts() throws Exception {
        open(7);
        game.key(Driver.DOWN);
        assertSame(game.canvas().mitm_language, game.menu().selected);
        game.key(Driver.RIGHT);
        // A right press sets langFlg to 1 and text 12 becomes Deutsch; a second press returns text
        // 12 to English, and back() then leaves the options.
        assertEquals(1, MainCanvas.langFlg);
        assertEquals("Deutsch", MainCanvas.texts[12]);
        game.key(Driver.RIGHT);
        assertEquals("English", MainCanvas.texts[12]);
        back();
    }

    @Test
    public void c_helpShowsTheHelpText() throws Exception {
        open(13);
        // Waits for the screen to change before checking, so the check does not read the main menu
        // that is still showing.
        assertTrue(game.await(() -> game.menu() != game.canvas().menuMain));
        assertTrue(game.shows("Hop across the platforms, match the stones and run the lanes."));
        back();
    }

    @Test
    public void d_aboutShowsTheVersion() throws Exception {
        open(14);
        assertTrue(game.await(() -> game.menu() != game.canvas().menuMain));
        assertEquals("Version: 1.0.0", lastLine());
        back();
    }

    @Test
    public void e_totalScoreShowsTheSumOfTheBestScores() throws Exception {
        open(3);
        assertTrue(game.await(() -> game.menu() != game.canvas().menuMain));
        // The last line of the total score screen is totalScore written as a decimal string.
        assertEquals(String.valueOf(GameScreen.totalScore), lastLine());
        back();
    }

    @Test
    public void f_quitAsksFirstAndNoKeepsTheGame() throws Exception {
        open(4);
        assertTrue(game.await(() -> game.shows("Quit the game?")));
        back();
        // Backing out of the question is the "no" answer, so state2 must not become -1 as it does
        // on a confirmed quit.
        assertNotEquals(-1, game.canvas().state2);
    }

    @Test
    public void z_thePortalLinkGoesToThePlatformAndEndsTheGame() throws Exception {
        open(18);
        assertTrue(game.await(() -> game.menu() != game.canvas().menuMain));
        // Confirming the link records a platform request in the emulator and then ends the game,
        // which is why this test comes last by name.
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.emulator.platformRequests.contains("http://localhost/games")));
        assertTrue(game.await(() -> game.canvas().state2 == -1));
    }
}
