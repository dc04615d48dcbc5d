package game7;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Cars let through a green light are graded by their wait and fill the player's meter; leaving cars move the rival. */
public class ScoringTest {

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
    public void passingCarsAreGraded() throws Exception {
        emu.key(-5, 300);
        emu.key(-2, 200);
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12293, 6));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        int meter = GameCanvas.bannerTimer;
        // Light 1 (southbound) goes green for straight on and right turns.
        emu.key(49, 200);
        emu.key(-5, 300);
        assertTrue("graded", Emulator.await(() -> GameCanvas.countA + GameCanvas.dialogY + GameCanvas.dialogWidth > 0, 20000));
        assertTrue(Emulator.await(() -> GameCanvas.bannerTimer > meter, 5000));
        assertTrue("rolled", Emulator.await(() -> GameCanvas.countB + GameCanvas.cursorX + GameCanvas.cursorX2 > 0, 20000));
    }
}
