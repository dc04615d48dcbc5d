/*
 * Moves down five times to the exit entry and checks its confirmation. Key -5 raises the question,
 * and key -7 declines it and leaves the canvas running. After the question is reopened, key -6
 * accepts, and the end of running is awaited because it does not happen within the key call.
 */
package game7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Exit asks first: "no" stays in the menu, "yes" ends the game. */
public class ExitTest {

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
    public void exitAsksThenEnds() throws Exception {
        for (int i = 0; i < 5; i++) {
            emu.key(-2, 200);
        }
        emu.key(-5, 300);
        assertTrue(GameCanvas.confirmed);
        emu.key(-7, 300);
        assertFalse(GameCanvas.confirmed);
        assertTrue(GMIDlet.canvas.running);
        emu.key(-5, 300);
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> !GMIDlet.canvas.running, 3000));
    }
}
