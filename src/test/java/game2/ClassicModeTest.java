package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The built-in classic mode: title, play, pause (resume, quit) and its cheats. */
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

    private static int mode() {
        return (Integer) G2.get(GameScreen.class, "mode");
    }

    private static boolean classic(String field) {
        return (Boolean) G2.get(G2.get(GameCanvas.class, "gameScreen"), field);
    }

    private static void awaitMode(int mode) throws InterruptedException {
        if (!Emulator.await(() -> mode() == mode, 15000)) {
            throw new AssertionError("mode " + mode + " not reached, at " + mode());
        }
        Thread.sleep(300);
    }

    @Test
    public void titlePlayPauseCheatsAndQuit() throws Exception {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 1);
        awaitMode(10);
        assertTrue(emu.colours() > 2);
        emu.key(G2.FIRE, 300, 300);
        awaitMode(20);
        // pause and resume
        emu.key(G2.RSOFT, 300, 300);
        assertTrue(classic("menuOpen"));
        emu.key(G2.FIRE, 300, 300);
        assertFalse(classic("menuOpen"));
        // ##30* turns the cheat on, ##68* clears the level
        G2.type(emu, 35, 35, 51, 48, 42);
        assertTrue(classic("cheatOn"));
        int level = (Integer) G2.get(GameScreen.class, "levelIndex");
        G2.type(emu, 35, 35, 54, 56, 42);
        assertTrue(Emulator.await(() -> (Integer) G2.get(GameScreen.class, "levelIndex") == level + 1, 15000));
        awaitMode(20);
        // quit from the pause menu returns to the main menu
        emu.key(G2.RSOFT, 300, 300);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertTrue(Emulator.await(() -> !G2.stage().solidBackground, 10000));
        assertEquals(3, G2.screen());
    }
}
