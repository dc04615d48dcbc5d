package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

public class BattleModeTest {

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
    public void setupPlayAndMatchResult() throws Exception {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        emu.key(G2.FIRE, 200, 300);
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 9);
        G2.awaitScreen(11);
        BombermanCanvas stage = G2.stage();
        // skin, map, time, rounds
        emu.key(G2.RIGHT, 150, 300);
        assertEquals(1, stage.skinIndex);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.RIGHT, 150, 300);
        assertEquals(1, stage.mapIndex);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.LEFT, 1500, 300);
        assertEquals(1, stage.roundCount);
        emu.key(G2.FIRE, 200, 300);
        G2.awaitAction(1);
        assertEquals(3, G2.playInt("gameMode"));
        assertEquals(4, G2.playInt("entityCount"));
        assertEquals(52, G2.playInt("mouseX"));
        assertEquals(1, G2.actor(0)[25]);
        // the three CPU players lose: the last one standing wins the only round
        for (int i = 1; i < 4; i++) {
            G2.actor(i)[20] = 1;
            G2.actor(i)[1] = 3;
        }
        G2.awaitAction(7);
        assertEquals(0, G2.playInt("animStep"));
        assertEquals(1, G2.actor(0)[2]);
        emu.key(G2.FIRE, 200, 500);
        G2.awaitScreen(4);
    }
}
