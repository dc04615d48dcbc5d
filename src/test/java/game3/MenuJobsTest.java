/*
 * Drives the game's root menu through one Driver that is shared by the whole class, created before
 * the first test and stopped after the last. Each test picks entries with d.choose, checks screen
 * text or static game state, and calls back() so the next test starts on the root menu again.
 * Tests run in name order, which puts zExitAsksAndEnds last, because it ends the program that
 * every other test uses.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The root menu's jobs; each test starts and ends on the root menu, exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Shared by all tests, so settings changed in one test, such as the language or a profile
     * name, are still in place for the next.
     */
    static Driver d;

    @BeforeClass
    public static void start() throws Exception {
        d = new Driver();
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    /**
     * Looked up on each call through Driver.canvas(), so it always reflects the current canvas.
     */
    static Menu root() {
        return Driver.canvas().rootMenu;
    }

    /**
     * Sends key -7 and waits up to two seconds for the root menu. On failure the message joins the
     * screen text with the current menu's back item, which shows where navigation stopped.
     */
    void back() throws InterruptedException {
        d.key(-7);
        assertTrue(d.text() + Driver.menu().backItem, Emulator.await(() -> Driver.menu() == root(), 2000));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        d.choose(13);
        assertTrue(d.text().contains("Choose a pet and look after it."));
        back();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        d.choose(14);
        assertTrue(d.text().contains("Version: 1.0.0"));
        back();
    }

    @Test
    public void highScoresListTheDefaultEntries() throws Exception {
        d.choose(3);
        assertTrue(d.text(), d.text().startsWith("1. Mickey Puppy: 150\n2. Minnie Kitten: 100\n"));
        back();
    }

    @Test
    public void optionsSwitchSoundLanguageAndCursorSpeed() throws Exception {
        d.choose(7);
        // Only the two low flag bits are compared, so key -4 must change the value held in those
        // bits.
        int sound = MainCanvas.flags & 3;
        d.key(-4);
        assertNotEquals(sound, MainCanvas.flags & 3);
        // Entry 10 switches to German, and text 4 becomes Spielen. Key -4 switches back to Play,
        // so later tests again see English texts.
        d.choose(10);
        assertEquals("de", MainCanvas.languageNames[MainCanvas.savedLanguage]);
        assertEquals("Spielen", MainCanvas.texts[4]);
        d.key(-4);
        assertEquals("Play", MainCanvas.texts[4]);
        d.choose(1100);
        assertEquals(12, GameScene.framesPerStep);
        back();
    }

    @Test
    public void profilesSelectRenameAndDelete() throws Exception {
        // Entries 57, 67 and 58 select profile 1 and return to the root menu. The path through 59
        // opens a menu with flag 0x20000, where keys -2 then -5 give the name B. Entry 61 then
        // clears the profile to a single -1 entry.
        d.choose(57);
        d.choose(67);
        d.choose(58);
        assertSame(root(), Driver.menu());
        assertEquals(1, MainCanvas.instance.selectedProfile);
        d.choose(57);
        d.choose(67);
        d.choose(59);
        assertTrue((Driver.menu().flags & 0x20000) != 0);
        d.key(-2);
        d.key(-5);
        assertEquals("B", MainCanvas.instance.profNames[1]);
        d.choose(67);
        d.choose(61);
        d.key(-5);
        assertEquals(-1, MainCanvas.instance.profileData[1][0]);
        assertEquals(1, MainCanvas.instance.profileData[1].length);
        // The two -7 keys leave the nested profile menus, and back() then waits for the root.
        d.key(-7);
        d.key(-7);
        back();
    }

    @Test
    public void cheatUnlocksEveryPet() throws Exception {
        // The codes go straight to the emulator rather than through choose, because they are typed
        // on the root menu itself. Stage 15 is expected afterwards.
        for (int key : new int[] { 35, 56, 53, 42 }) {
            d.emulator.key(key, 100, 100);
        }
        assertEquals(15, Driver.canvas().stage);
    }

    @Test
    public void zExitAsksAndEnds() throws Exception {
        // The confirmation is sent with lastKey. Success is action -1 rather than a menu change,
        // since the program ends.
        d.choose(79);
        d.lastKey(-5);
        assertTrue(Emulator.await(() -> MainCanvas.instance.action == -1, 2000));
    }
}
