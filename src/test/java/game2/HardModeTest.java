package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Story in hard mode: the pause menu's settings and the inventory. */
public class HardModeTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    private static Object screen2() {
        return G2.get(GameCanvas.class, "titleScreen");
    }

    private static boolean flag(String name) {
        return (Boolean) G2.get(screen2(), name);
    }

    @Test
    public void pauseMenuSettingsAndInventory() throws Exception {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        // the difficulty choice: hard
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        G2.awaitScreen(4);
        BombermanCanvas stage = G2.stage();
        assertTrue(stage.hardMode);
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);

        // pause menu: vibration, volume, control, resume
        emu.key(G2.RSOFT, 300, 300);
        assertTrue(flag("started"));
        boolean vibration = stage.sfxOn;
        emu.key(G2.FIRE, 300, 300);
        assertEquals(!vibration, stage.sfxOn);
        emu.key(G2.DOWN, 300, 300);
        int volume = stage.volumeLevel;
        emu.key(G2.FIRE, 300, 300);
        assertEquals(volume < 5 ? volume + 1 : 0, stage.volumeLevel);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertEquals(2, stage.controlMode);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertFalse(flag("started"));

        // inventory: left soft opens it; ##30* fills it; select uses the chosen item
        emu.key(G2.LSOFT, 300, 300);
        assertTrue(flag("hidden"));
        G2.type(emu, 35, 35, 51, 48, 42);
        int[] counts = (int[]) G2.get(screen2(), "killCounts");
        assertEquals(90, counts[10]);
        // the 3 x 4 grid: up wraps to the bottom row, then two to the right
        emu.key(G2.UP, 300, 300);
        emu.key(G2.RIGHT, 300, 300);
        emu.key(G2.RIGHT, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertEquals(89, counts[10]);
        emu.key(G2.RSOFT, 300, 300);
        assertFalse(flag("hidden"));

        // '0' uses the last pickup
        G2.set(screen2(), "lastHitIndex", 5);
        emu.key(48, 300, 300);
        assertEquals(89, counts[5]);
        assertEquals(-1, G2.get(screen2(), "lastHitIndex"));
    }
}
