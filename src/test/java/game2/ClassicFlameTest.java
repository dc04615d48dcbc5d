package game2;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** Classic mode: a long flame draws the middle of its rays. */
public class ClassicFlameTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
        G2.toMainMenu(emu);
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    private static int mode() {
        return (Integer) G2.get(GameScreen.class, "mode");
    }

    /** The cell right of the start cell (kept clear by the level) burns as a ray middle, drawn in the blast's frames. */
    private static boolean middleDrawn() {
        byte[] cell = ((byte[][][]) G2.get(GameScreen.class, "cells"))[1][2];
        if (cell[0] != 4 || cell[2] != 2) {
            return false;
        }
        int[] rgb = new int[1];
        ((Image[]) G2.get(GameScreen.class, "levelImages"))[0].getRGB(rgb, 0, 1, 2 * 16 + 8, 16 + 8, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0x962828;
    }

    @Test
    public void longFlameDrawsItsRayMiddle() throws Exception {
        G2.pick(emu, "menuCursor", 1);
        assertTrue(Emulator.await(() -> mode() == 10, 15000));
        Thread.sleep(300);
        emu.key(G2.FIRE, 300, 300);
        assertTrue(Emulator.await(() -> mode() == 20, 15000));
        Thread.sleep(300);
        // ##30* gives the longest flame; a bomb on the start cell (1,1)
        G2.type(emu, 35, 35, 51, 48, 42);
        emu.key(G2.FIRE, 300, 0);
        assertTrue(Emulator.await(ClassicFlameTest::middleDrawn, 10000));
    }
}
