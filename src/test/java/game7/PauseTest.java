/*
 * Drives a round and its pause menu by key presses on one emulator shared by the class, checking
 * GameCanvas statics after each step. Keys are handled on the game's thread, so state changes are
 * polled with await or pressUntil instead of being read at once.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The pause menu of a running round: sound, how to play, resume, and quit to the main menu. */
public class PauseTest {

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
    public void pauseResumeAndQuit() throws Exception {
        emu.key(-5, 300);
        emu.key(-2, 200);
        emu.key(-5, 300);
        // This allows up to five presses, since the round may need more than one before it reaches
        // this state.
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12294, 5));
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12296, 3000));
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertEquals(1, GameCanvas.bonusTimer2);
        emu.key(-2, 200);
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4105, 3000));
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12296, 3000));
        emu.key(-1, 200);
        emu.key(-1, 200);
        emu.key(-1, 200);
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12294, 3000));

        emu.key(-7, 300);
        emu.key(-1, 200);
        emu.key(-5, 300);
        // This is read straight after the select, before the next key leaves for 4099, which is
        // the state Start.toMenu ends at.
        assertTrue(GameCanvas.isRetryHeld);
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 3000));
    }
}
