package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The words the running game puts on a few of its screens: exit, difficulty and settings. */
public class ScreenWordsTest {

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

    private static String words(String field) {
        return String.join(" ", (String[]) G2.get(G2.stage(), field));
    }

    private static String shown(String field) {
        return (String) G2.get(G2.stage(), field);
    }

    @Test
    public void screensShowTheWordsOfWhatTheyDo() throws Exception {
        // exit asks first, with yes and no
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(13);
        assertEquals("Exit", shown("title"));
        assertEquals("Do you really want to exit?", words("messageLines"));
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(3);

        // the first new game asks for the difficulty: easy, hard, help
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        assertEquals("Choose your difficulty", words("messageLines"));
        String[] labels = BombermanCanvas.texts[3];
        assertArrayEquals(new String[] { "Easy", "Hard", "Help" }, new String[] { labels[2], labels[3], labels[4] });
        G2.down(emu, 2);
        emu.key(G2.FIRE, 200, 300);
        assertTrue((Boolean) G2.get(G2.stage(), "inSubmenu"));
        assertTrue(words("items"), words("items").startsWith("Easy: items work as soon as you take them. Hard:"));
        emu.key(G2.RSOFT, 200, 300);
        emu.key(G2.UP, 200, 300);
        emu.key(G2.FIRE, 200, 300);
        G2.awaitScreen(4);
        assertTrue(G2.stage().hardMode);
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(3);

        // settings: the rows and the values they show
        G2.pick(emu, "menuCursor", 4);
        G2.awaitScreen(6);
        assertEquals("Settings", shown("title"));
        assertEquals("Difficulty Vibration Volume Sound Language", words("items"));
        assertEquals("Change", GameCanvas.getSoftLabel(-6));
        // the values as the settings screen picks them: difficulty, then sound mode 1 or 2
        assertEquals("Hard", G2.stage().hardMode ? labels[3] : labels[2]);
        assertEquals(1, G2.stage().controlMode);
        assertEquals("Music", labels[25]);
        assertEquals("Effects", labels[26]);
    }
}
