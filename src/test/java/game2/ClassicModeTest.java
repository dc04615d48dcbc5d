package game2;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

public class ClassicModeTest {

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
    public void classicEntryStartsTheClassicScreen() throws Exception {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 1);
        assertTrue(Emulator.await(() -> G2.stage().effectSource && (Integer) G2.get(GameCanvas.class.cast(G2.get(GameCanvas.class, "instance")), "state") == 5, 10000));
        Thread.sleep(2000);
        assertTrue(emu.colours() > 2);
    }
}
