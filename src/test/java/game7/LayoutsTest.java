package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The first four career levels run on T-junctions: cars start and drive on the road, never in the arm a layout lacks. */
public class LayoutsTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Start.toMenu();
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    /** True when every car is on the road and none in the arm east (0), south (1), east (2) or west (3) of the box. */
    static boolean carsOnTheRoad(int layout) {
        for (int i = 0; i < GameCanvas.cursorIndex2; i++) {
            int[] c = GameCanvas.cells[i];
            int x = c[4] + 8, y = c[7] + 8;
            boolean column = x > 42 && x < 134, row = y > 64 && y < 156;
            if (c[0] != 0 && (!column && !row || layout % 2 == 0 && x > 150 && row || layout == 1 && y > 170 && column
                    || layout == 3 && x < 20 && row)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void tJunctionLayouts() throws Exception {
        emu.key(-5, 300);
        emu.key(-5, 300);
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12305, 6));
        for (int level = 1; level <= 4; level++) {
            GameCanvas.beatCounter = level;
            emu.key(-6, 300);
            assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
            assertEquals(level - 1, GameCanvas.levelIndex);
            for (int light = 1; light <= 4; light++) {
                GameCanvas.laneTotals[light - 1] = light % 2;
            }
            for (int t = 0; t < 25; t++) {
                assertTrue("layout " + (level - 1), carsOnTheRoad(level - 1));
                Thread.sleep(150);
            }
            GameCanvas.screenState = 12305;
        }
    }
}
