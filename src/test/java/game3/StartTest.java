/*
 * Starts the game once, in a 240 by 320 resizable device with the record store kept in memory, so
 * every run is a first start. The test then walks the first-start screens by keys: it waits for a
 * menu with flag 0x10000, picks the second of two languages, accepts the menu with flag 0x20000,
 * and answers the sound question, then checks the root menu, the sound bits, the first profile
 * name and that more than three colours are drawn.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** First start through the wrapper: splash, language, name, sound question, root menu. */
public class StartTest {

    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = new Emulator("jad/game3.jad", "--rms", "memory", "--resizableDevice", "240", "320");
    }

    @AfterClass
    public static void stop() {
        emulator.stop();
    }

    /**
     * Returns null until the canvas instance exists, so the first await can poll before start-up
     * ends.
     */
    static Menu menu() {
        return MainCanvas.instance == null ? null : MainCanvas.instance.menu;
    }

    @Test
    public void firstStartReachesTheRootMenuByKeys() throws Exception {
        assertTrue(Emulator.await(() -> menu() != null && (menu().flags & 0x10000) != 0, 15000));
        assertEquals(240, MainCanvas.screenWidth);
        assertEquals(320, MainCanvas.screenHeight);
        assertEquals(2, MainCanvas.numLanguages);
        // Key -2 then key -5 choose the second language, German, which the next assertion and the
        // German sound question both confirm.
        emulator.key(-2, 300);
        emulator.key(-5, 500);
        assertEquals("de", MainCanvas.languageNames[MainCanvas.savedLanguage]);
        assertTrue(Emulator.await(() -> (menu().flags & 0x20000) != 0, 3000));
        emulator.key(-5, 500);
        assertEquals("Ton einschalten?", ((MenuItem) menu().items.elementAt(0)).label());
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> menu() == MainCanvas.instance.rootMenu, 3000));
        // Confirming the sound question leaves 2 in the two low flag bits.
        assertEquals(2, MainCanvas.flags & 3);
        assertNotNull(MainCanvas.instance.profNames[0]);
        assertTrue(emulator.colours() > 3);
    }
}
