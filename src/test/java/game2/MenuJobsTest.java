/*
 * Drives one emulated phone through its main menu jobs in a fixed sequence. Each test starts and
 * ends on main menu screen 3, so the next test can begin there. The emulator is started once and
 * shared by all tests, and NAME_ASCENDING ordering makes the prefixes set the order, so da runs
 * after d and ea after e. Checks read private game fields through G2's reflection helpers and the
 * emulator's list of platform requests. f leaves exit requested, so it must stay last.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The menu jobs of one phone, in order on one start: links, settings, help, history, records, classic mode, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Created in startUp and stopped in tearDown, so whatever one test leaves, such as the
     * settings changed in c, is the starting state of the next.
     */
    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
        G2.toMainMenu(emu);
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    /** Handing a link over pauses the game; any key resumes it. */
    private static void resume() throws InterruptedException {
        emu.key(G2.FIRE, 200, 300);
        // The await result is ignored; if the game stays paused, the back key and screen wait that
        // follow fail instead.
        Emulator.await(() -> !(Boolean) G2.get(G2.stage(), "paused"), 5000);
    }

    /**
     * awaitScreen throws AssertionError if the given screen is not reached within 20 seconds.
     */
    private static void back(int screen) throws InterruptedException {
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(screen);
    }

    @Test
    public void a_portalLinkIsHandedToThePlatform() throws Exception {
        G2.pick(emu, "menuCursor", 3);
        G2.awaitScreen(5);
        emu.key(G2.LSOFT, 200, 400);
        assertTrue(Emulator.await(() -> emu.platformRequests.contains("http://portal.example/game2"), 5000));
        resume();
        back(3);
    }

    @Test
    public void b_communityLinkCarriesDeviceLanguageAndScore() throws Exception {
        G2.pick(emu, "menuCursor", 2);
        G2.awaitScreen(9);
        emu.key(G2.LSOFT, 200, 400);
        // The link from a is already at index 0, so this link is the second request; run without
        // a, the size would never reach 2.
        assertTrue(Emulator.await(() -> emu.platformRequests.size() == 2, 5000));
        String url = emu.platformRequests.get(1);
        // The device id must be 32 lowercase hex digits, the language en and the score hex.
        assertTrue(url, url.matches("http://community\\.example/score\\?GID=42&id=[0-9a-f]{32}&l=en&s=[0-9a-f]+"));
        resume();
        back(3);
    }

    @Test
    public void c_settingsAreSavedOnBackAndReadAgain() throws Exception {
        BombermanCanvas stage = G2.stage();
        G2.pick(emu, "menuCursor", 4);
        G2.awaitScreen(6);
        emu.key(G2.RIGHT, 200, 300);
        assertTrue((Boolean) G2.get(stage, "hardMode"));
        // Four rows down from Difficulty is the Language row; LEFT there switches the texts table
        // to German at once.
        G2.down(emu, 4);
        emu.key(G2.LEFT, 200, 300);
        assertEquals("Neues Spiel", BombermanCanvas.texts[1][0]);
        back(3);
        // Both values are overwritten in memory and the private loadGame is called by reflection,
        // so they can only come back from the store written when back left the settings screen.
        stage.hardMode = false;
        BombermanCanvas.languageIndex = 1;
        Method load = BombermanCanvas.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(stage);
        assertTrue(stage.hardMode);
        assertEquals(2, BombermanCanvas.languageIndex);
    }

    @Test
    public void d_helpShowsItsTopics() throws Exception {
        G2.pick(emu, "menuCursor", 5);
        G2.awaitScreen(7);
        assertEquals(9, ((String[]) G2.get(G2.stage(), "helpTitles")).length);
        back(3);
    }

    @Test
    public void da_backOnTheDifficultyScreenStaysInTheMainMenu() throws Exception {
        // On this start, a new game first shows difficulty screen 26; back from it must return to
        // the main menu, not go on.
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        back(3);
        assertEquals(3, G2.screen());
    }

    @Test
    public void e_historyAndRecordsFromTheGameModeMenu() throws Exception {
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        emu.key(G2.FIRE, 200, 300);
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 10);
        G2.awaitScreen(8);
        back(4);
        G2.pick(emu, "optionsCursor", 11);
        G2.awaitScreen(10);
        // items holds the lines of records screen 10; at least six are required.
        String[] lines = (String[]) G2.get(G2.stage(), "items");
        assertTrue(lines.length >= 6);
        back(4);
        back(3);
    }

    private static int mode() {
        return (Integer) G2.get(GameScreen.class, "mode");
    }

    private static boolean classic(String field) {
        // Flags of the classic play screen, read from the instance held in GameCanvas's static
        // gameScreen field.
        return (Boolean) G2.get(G2.get(GameCanvas.class, "gameScreen"), field);
    }

    private static void awaitMode(int mode) throws InterruptedException {
        if (!Emulator.await(() -> mode() == mode, 15000)) {
            throw new AssertionError("mode " + mode + " not reached, at " + mode());
        }
        Thread.sleep(300);
    }

    @Test
    public void ea_classicTitlePlayPauseCheatsAndQuit() throws Exception {
        G2.pick(emu, "menuCursor", 1);
        awaitMode(10);
        assertTrue(emu.colours() > 2);
        emu.key(G2.FIRE, 300, 300);
        awaitMode(20);
        // pause and resume
        emu.key(G2.RSOFT, 300, 300);
        assertTrue(classic("menuOpen"));
        emu.key(G2.FIRE, 300, 300);
        assertFalse(classic("menuOpen"));
        // ##30* turns the cheat on, ##68* clears the level
        G2.type(emu, 35, 35, 51, 48, 42);
        assertTrue(classic("cheatOn"));
        int level = (Integer) G2.get(GameScreen.class, "levelIndex");
        G2.type(emu, 35, 35, 54, 56, 42);
        // The clear cheat raises levelIndex by one; mode 20 is awaited again so the pause key
        // below reaches the next level's play.
        assertTrue(Emulator.await(() -> (Integer) G2.get(GameScreen.class, "levelIndex") == level + 1, 15000));
        awaitMode(20);
        // quit from the pause menu returns to the main menu
        emu.key(G2.RSOFT, 300, 300);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        // Quit is the row below resume; solidBackground going false marks the return before the
        // screen number is checked.
        assertTrue(Emulator.await(() -> !G2.stage().solidBackground, 10000));
        assertEquals(3, G2.screen());
    }

    @Test
    public void f_exitAsksFirst() throws Exception {
        // UP then FIRE on exit screen 13 picks yes; until then exitRequested must stay false.
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(13);
        assertFalse(G2.stage().exitRequested);
        emu.key(G2.UP, 200, 300);
        emu.key(G2.FIRE, 200, 300);
        assertTrue(Emulator.await(() -> G2.stage().exitRequested, 5000));
    }
}
