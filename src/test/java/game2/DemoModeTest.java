package game2;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The demo (trial) flavour: after the first stage the demo-over screen hands its link to the platform. */
public class DemoModeTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    @Test
    public void demoEndsAfterTheFirstStageWithItsLink() throws Exception {
        G2.toMainMenu(emu);
        // the demo flavour is switched on here, as a [demo] section in lang.txt would do
        BombermanCanvas.demoMode = true;
        BombermanCanvas.demoUrl = "http://demo.example/buy";
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        emu.key(G2.FIRE, 300, 300);
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);
        // every monster gone and no exit needed: the stage is clear
        for (int[] m : (int[][]) G2.play("monsters")) {
            m[1] = 0;
        }
        G2.setPlay("bonusFlag", true);
        G2.awaitAction(12);
        emu.key(G2.LSOFT, 300, 500);
        assertTrue(Emulator.await(() -> emu.platformRequests.contains("http://demo.example/buy"), 5000));
    }
}
