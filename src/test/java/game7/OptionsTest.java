/*
 * Opens options with three downs and walks its rows with down, changing each row with left, right
 * or fire and checking the matching static. Volume is stepped down by left presses to 0, which
 * must leave the audio player null, and one right press brings sound back. Before each player
 * check, level is set to 1 and awaited back at 0. The last row switches the texts from English to
 * German, as text 360 shows.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The options page: sound, volume (0 is silent), vibration, speed and the language switch. */
public class OptionsTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Start.toMenu();
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void optionsChangeAndTheLanguageSwitches() throws Exception {
        for (int i = 0; i < 3; i++) {
            emu.key(-2, 200);
        }
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4112, 3000));
        emu.key(-5, 300);
        assertEquals(1, GameCanvas.bonusTimer2);
        emu.key(-2, 200);
        emu.key(-3, 300);
        // One left press gives 4 and four more reach 0, so the volume falls by one per press.
        assertEquals(4, GameCanvas.bonusStep);
        for (int i = 0; i < 4; i++) {
            emu.key(-3, 200);
        }
        assertEquals(0, GameCanvas.bonusStep);
        GameCanvas.level = 1;
        assertTrue(Emulator.await(() -> GameCanvas.level == 0, 2000));
        assertNull("volume 0 plays no sound", GameCanvas.audio.player);
        emu.key(-4, 300);
        GameCanvas.level = 1;
        assertTrue(Emulator.await(() -> GameCanvas.level == 0, 2000));
        assertNotNull(GameCanvas.audio.player);
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertEquals(0, GameCanvas.bonusCount);
        emu.key(-2, 200);
        emu.key(-4, 300);
        assertEquals(3, GameCanvas.bestScore2);
        assertEquals("Play", GameCanvas.textOf(360));
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertEquals(1, Cursor.selected);
        assertEquals("Spielen", GameCanvas.textOf(360));
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 3000));
    }
}
