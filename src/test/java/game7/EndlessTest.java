package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Endless mode: a wave cleared leads to the next, green lights everywhere crash cars, the run ends in the high scores. */
public class EndlessTest {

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
    public void wavesCrashesGameOverAndHighScore() throws Exception {
        emu.key(-5, 300);
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12290, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12294, 5));
        assertEquals(1, GameCanvas.ammoReserve);

        GameCanvas.bannerTimer = GameCanvas.damage;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12295, 3000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12294, 3000));
        assertEquals(2, GameCanvas.ammoReserve);

        // Every light on green: crossing traffic meets in the box.
        for (int light = 1; light <= 4; light++) {
            GameCanvas.laneTotals[light - 1] = 1;
        }
        assertTrue("crash", Emulator.await(() -> GameCanvas.screenState == 4120, 30000));
        GameCanvas.bannerTimer = 1;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12297, 10000));
        int cleared = GameCanvas.escapeCount = 500;
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4113, 3000));
        assertEquals(cleared, GameCanvas.hitThresholds[0]);
        assertEquals("You", GameCanvas.textOf(31));
    }
}
