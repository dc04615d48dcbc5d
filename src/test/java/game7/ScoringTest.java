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
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12293, 6));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        int meter = GameCanvas.bannerTimer;
        // Light 1 (southbound) steps through green, the turn arrow and red until a car has passed;
        // the other lights stay red, so nothing crosses its way.
        emu.key(49, 200);
        for (int i = 0; i < 9 && GameCanvas.countA + GameCanvas.dialogY + GameCanvas.dialogWidth == 0; i++) {
            emu.key(-5, 2500);
        }
        assertTrue("graded", GameCanvas.countA + GameCanvas.dialogY + GameCanvas.dialogWidth > 0);
        assertTrue(Emulator.await(() -> GameCanvas.bannerTimer > meter, 5000));
        assertTrue("rolled", Emulator.await(() -> GameCanvas.countB + GameCanvas.cursorX + GameCanvas.cursorX2 > 0, 20000));
    }
}
