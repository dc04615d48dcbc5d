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
        // The light of the first car's direction steps through green, the turn arrow and red
        // until a car has passed; the other lights stay red, so nothing crosses its way.
        assertTrue(Emulator.await(() -> GameCanvas.cells[0][0] != 0, 5000));
        emu.key(new int[] { 49, 51, 57, 55 }[GameCanvas.cells[0][0] - 1], 200);
        for (int i = 0; i < 9 && GameCanvas.countA + GameCanvas.dialogY + GameCanvas.dialogWidth == 0; i++) {
            emu.key(-5, 2500);
        }
        assertTrue("graded", GameCanvas.countA + GameCanvas.dialogY + GameCanvas.dialogWidth > 0);
        assertTrue(Emulator.await(() -> GameCanvas.bannerTimer > meter, 5000));
        assertTrue("rolled", Emulator.await(() -> GameCanvas.countB + GameCanvas.cursorX + GameCanvas.cursorX2 > 0, 20000));
    }
}
