package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The tutorial from the help menu: lesson texts step on, light switches count, lesson 1 played to its end opens lesson 2. */
public class TutorialTest {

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
    public void lessonsStepOnAndFollowEachOther() throws Exception {
        for (int i = 0; i < 4; i++) {
            emu.key(-2, 200);
        }
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4101, 3000));
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12292, 3000));
        assertEquals(1, GameCanvas.mode);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.comboCount2 == 6, 8));
        emu.key(-5, 300);
        assertEquals(7, GameCanvas.comboCount2);

        // Eight light switches in all, then green: the cars that leave count on to the lesson's end.
        assertTrue(Start.pressUntil(emu, -5, () -> GameCanvas.comboCount2 >= 14, 8));
        assertTrue(Start.pressUntil(emu, -5, () -> GameCanvas.laneTotals[0] == 1, 3));
        assertTrue(Emulator.await(() -> GameCanvas.comboCount2 == 20, 30000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.mode == 2 && GameCanvas.comboCount2 == 0, 3000));
        assertEquals(12292, GameCanvas.screenState);
    }
}
